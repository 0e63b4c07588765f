// Stand-in for Minecraft's BlockableEventLoop (not served here): the main thread's task queue.
package net.minecraft.util.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.LoggerFactory;

public abstract class BlockableEventLoop implements Executor {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The calling thread becomes the main thread and runs the queued tasks, one at a time, for good. */
    public void runTasks() throws InterruptedException {
        while (true) {
            try {
                tasks.take().run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(getClass()).error("task failed", e);
            }
        }
    }

    protected static void startDaemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
