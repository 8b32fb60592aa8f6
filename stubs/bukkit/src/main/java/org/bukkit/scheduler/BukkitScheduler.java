// Stand-in for the Bukkit API: the scheduler. Sync tasks run on one main thread, delays and periods in ticks;
// async tasks run on a pool of their own.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final long tickMillis;

    public BukkitScheduler(long tickMillis) {
        this.tickMillis = tickMillis;
    }

    /**
     * Every scheduling method here ignores plugin, so a null or disabled plug-in is accepted;
     * Bukkit rejects a null plugin and throws IllegalPluginAccessException for a disabled one.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(main.schedule(logged(task), delay * tickMillis, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(main.scheduleAtFixedRate(logged(task), delay * tickMillis, Math.max(1, period) * tickMillis, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(async.submit(logged(task)));
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return main.submit(task);
    }

    public void cancelTask(int taskId) {
        Future<?> future = tasks.remove(taskId);
        if (future != null) {
            future.cancel(false);
        }
    }

    public List<BukkitTask> getPendingTasks() {
        tasks.values().removeIf(Future::isDone);
        return tasks.keySet().stream().map(id -> (BukkitTask) () -> id).toList();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private BukkitTask add(Future<?> future) {
        tasks.values().removeIf(Future::isDone);
        int id = ids.incrementAndGet();
        tasks.put(id, future);
        return () -> id;
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.WARNING, "A scheduled task threw an exception", e);
            }
        };
    }
}
