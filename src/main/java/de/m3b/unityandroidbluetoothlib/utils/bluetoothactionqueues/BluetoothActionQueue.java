/*
 * Runs asynchronous commands one at a time. enqueue appends an item and starts it when nothing is
 * running, and the item's run begins the operation. The running item stays at the head until
 * commandCompleted is called with a matching source, which removes it, reports the result to its
 * callback and starts the next item. Both entry points are synchronized, so the queue and the
 * running flag change together.
 */
package de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues;

import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Action queue to prevent errors when Android calls callback when it's not ready
 */
public abstract class BluetoothActionQueue<T> {
    private final Queue<QueueItem> m_Queue = new LinkedList<>();
    private boolean m_IsCommandRunning = false;

    protected synchronized void enqueue(QueueItem item) {
        m_Queue.add(item);
        if (!m_IsCommandRunning) {
            runNextCommand();
        }
    }

    public synchronized void commandCompleted(T sourceObj, boolean isSuccess) {
        m_IsCommandRunning = false;
        if (m_Queue.size() == 0) {
            //cannot continue if the queue is already on zero
            throw new IllegalStateException("The command list has no element left!");
        }
        QueueItem removedItem = m_Queue.poll();
        if (removedItem != null) {
            if (!removedItem.compareSource(sourceObj)) {
                throw new IllegalStateException("The command on the queue doesn't match the source!");
            }
            removedItem.notifyCallback(isSuccess);
        }
        //run the next command
        runNextCommand();
    }

    private void runNextCommand() {
        if (m_Queue.size() == 0)
            return;

        // peek leaves the running item at the head, so commandCompleted can poll it and check its
        // source.
        QueueItem item = m_Queue.peek();
        if (item != null) {
            m_IsCommandRunning = true;
            // run may call commandCompleted directly, as a refused write does; the lock is
            // reentrant, so that nested call removes this item and starts the next one before run
            // returns.
            item.run();
        }

    }

    protected abstract class QueueItem {
        protected final T m_Source;
        private final IBooleanResultCallback m_Callback;

        protected QueueItem(T source, IBooleanResultCallback callback) {
            m_Source = source;
            m_Callback = callback;
        }

        public abstract void run();

        protected abstract boolean compareSource(T value);

        protected void notifyCallback(boolean isSuccess) {
            if (m_Callback != null) {
                m_Callback.onResult(isSuccess);
            }
        }
    }

}
