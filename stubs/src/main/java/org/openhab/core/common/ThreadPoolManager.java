/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Named thread pools shared by everyone who asks for the same name.
 */
@NonNullByDefault
public class ThreadPoolManager {

    private static final Map<String, ScheduledExecutorService> POOLS = new ConcurrentHashMap<>();

    public static ScheduledExecutorService getScheduledPool(String poolName) {
        return POOLS.computeIfAbsent(poolName, name -> {
            AtomicInteger threads = new AtomicInteger();
            return Executors.newScheduledThreadPool(5, r -> {
                Thread thread = new Thread(r, name + "-" + threads.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        });
    }

    /** An ordinary pool: the scheduled pool of that name. */
    public static ExecutorService getPool(String poolName) {
        return getScheduledPool(poolName);
    }
}
