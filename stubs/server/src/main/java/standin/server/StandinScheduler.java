/*
 * Imitates Bukkit's scheduler: sync jobs wait in an id-keyed map until tick() reaches their due
 * tick and runs them in id order, while async jobs go straight to the thread pool, timed at 50 ms
 * per tick.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in of Bukkit's scheduler: sync tasks run on the host's main thread by tick (50 ms), async ones on a pool. */
public class StandinScheduler implements BukkitScheduler {
    private final Host host;
    private final ScheduledExecutorService pool;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    volatile long currentTick;

    StandinScheduler(Host host, ScheduledExecutorService pool) { this.host = host; this.pool = pool; }

    /** One scheduled job. */
    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable run;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled, running;
        ScheduledFuture<?> future;

        Task(Plugin plugin, Runnable run, boolean sync, long delay, long period) {
            this.plugin = plugin; this.run = run; this.sync = sync; this.period = period; this.due = currentTick + Math.max(1, delay);
        }
        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return plugin; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }

        void runOnce() {
            running = true;
            try {
                run.run();
            } catch (Throwable t) {
                host.logger.log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName() + " generated an exception while executing task " + id, t);
            } finally {
                running = false;
            }
        }
    }

    private Task add(Plugin plugin, Runnable run, boolean sync, long delay, long period) {
        if (plugin == null || run == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, run, sync, delay, period);
        tasks.put(t.id, t);
        if (!sync) {
            Runnable body = () -> { t.runOnce(); if (t.period <= 0) tasks.remove(t.id); };
            t.future = period > 0 ? pool.scheduleAtFixedRate(body, Math.max(0, delay) * 50, period * 50, TimeUnit.MILLISECONDS)
                    : pool.schedule(body, Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
        }
        return t;
    }

    /** Main thread, once a tick: runs the sync tasks that are due. */
    void tick() {
        long now = ++currentTick;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.sync && !t.cancelled && t.due <= now) due.add(t);
        due.sort((a, b) -> Integer.compare(a.id, b.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            t.runOnce();
            if (t.period > 0 && !t.cancelled) t.due = now + t.period;
            else tasks.remove(t.id);
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, false, delay, Math.max(1, period)); }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return runTaskLater(plugin, task, delay).getTaskId(); }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return runTask(plugin, task).getTaskId(); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t == null) return;
        t.cancelled = true;
        if (t.future != null) t.future.cancel(false);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(tasks.values())) if (t.plugin == plugin) cancelTask(t.id);
    }

    @Override public boolean isQueued(int taskId) { return tasks.containsKey(taskId); }
    @Override public boolean isCurrentlyRunning(int taskId) { Task t = tasks.get(taskId); return t != null && t.running; }
}
