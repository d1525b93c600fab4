/*
 * Runs BaseConnection objects on a shared two-thread executor of minimum-priority threads and
 * keeps a map from each caller's tag to its unfinished connections. runConnection tags, submits
 * and records a connection; the connection calls notifyFinished when its run ends, which drops it
 * and maps an emptied list to null; stopConnections takes queued connections off the executor and
 * cancels in-flight HTTP calls by the same tag.
 */
package mivalor.mivalor.api;

import mivalor.mivalor.App;
import mivalor.mivalor.utils.logging.L;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class ConnectionPool {
    private static ConnectionPool sInstance = null;
    private ConnectionPool() {
    }
    /**
     * Created lazily on first call, which also creates the tag map the other methods read.
     */
    public static ConnectionPool get() {
        if (sInstance == null) {
            sInstance = new ConnectionPool();
            sInstance.connections = new HashMap<Object, List<BaseConnection>>();
        }
        return sInstance;
    }

    private Map<Object, List<BaseConnection>> connections;
    private ExecutorService pool = Executors.newFixedThreadPool(2, new LowPriorityThreadFactory());

    public synchronized void runConnection(BaseConnection connection, Object tag) {
        // The tag is set before submitting so the worker's request carries it.
        connection.setTag(tag);
        connection.mFuture = pool.submit(connection);
        L.d("ConnextionPool", "run connection w tag " + tag);
        List<BaseConnection> taggedConnections = connections.get(tag);
        if (taggedConnections == null) taggedConnections = new LinkedList<>();
        taggedConnections.add(connection);
        connections.put(tag, taggedConnections);
    }

    public synchronized void stopConnections(Object tag) {
        List<BaseConnection> tagged = connections.get(tag);
        if (tagged != null && !tagged.isEmpty()) {
            // The key stays mapped to null; removing from the executor only affects connections
            // not yet started, while client.cancel(tag) reaches requests already sent with this
            // tag.
            connections.put(tag, null);
            for (BaseConnection connection : tagged) {
                ((ThreadPoolExecutor) pool).remove((Runnable) connection.mFuture);
            }
            App.getHttpClient().cancel(tag);
        }
    }

    public synchronized void notifyFinished(BaseConnection connection, Object tag) {
        List<BaseConnection> baseConnections = connections.get(tag);
        if (baseConnections != null && !baseConnections.isEmpty()) {
            baseConnections.remove(connection);
            if (baseConnections.isEmpty()) baseConnections = null;
        }
        connections.put(tag, baseConnections);
    }

    class LowPriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }
}
