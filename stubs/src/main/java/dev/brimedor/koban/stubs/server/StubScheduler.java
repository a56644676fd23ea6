// Stand-in for the host: part of the small Bukkit server that runs the plug-in for tries and tests.
package dev.brimedor.koban.stubs.server;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks by tick: the main thread runs the due ones each tick; asynchronous ones go to a thread pool. */
final class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    StubScheduler(StubServer server) { this.server = server; }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable work;
        final long period;
        final boolean async;
        volatile long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable work, long delay, long period, boolean async) {
            this.plugin = plugin;
            this.work = work;
            this.period = period;
            this.async = async;
            this.next = server.currentTick() + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                work.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", e);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable work, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, work, delay, period, async);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, false); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0, false); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below one repeats every tick here. In CraftBukkit only a period of zero
        // becomes one tick, and a negative period gives a task that runs once.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, true); }

    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /**
     * Runs the tasks due at tick {@code now}, in the order they were scheduled. True when a one-off
     * task ran or an asynchronous one is still running: work that may lead to more.
     */
    boolean tick(long now) {
        boolean busy = running.get() > 0;
        List<Task> due = tasks.stream().filter(t -> t.next <= now).sorted(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id)).toList();
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) {
                t.next = now + t.period;
            } else {
                t.cancel();
                busy = true;
            }
            if (t.async) {
                running.incrementAndGet();
                pool.execute(() -> {
                    try {
                        t.run();
                    } finally {
                        running.decrementAndGet();
                    }
                });
            } else {
                t.run();
            }
        }
        tasks.removeIf(t -> t.cancelled);
        return busy;
    }

    void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}
