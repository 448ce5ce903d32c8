package com.bravano.vvportal.viewer.push.search;

import com.bravano.vvportal.MyApplication;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Runs the search tasks one after another on the app's executor; each reports on the main thread.
 */
public class SearchTaskManager {
    private final LinkedList<SearchTask> pending = new LinkedList<>();
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private Runnable running;
    private SearchTask mLastTask;

    /** Tasks queued and not yet started. */
    public synchronized int size() {
        return pending.size();
    }

    /** The task started last, or null. */
    public synchronized SearchTask getmLastTask() {
        return mLastTask;
    }

    public synchronized void addTask(final SearchTask task) {
        pending.add(task);
        task.executeOnExecutor(new Executor() {
            @Override
            public void execute(final Runnable r) {
                enqueue(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SearchTaskManager.this) {
                            // a task dropped by deleteTasks does not start
                            if (!pending.remove(task)) {
                                return;
                            }
                            mLastTask = task;
                        }
                        r.run();
                    }
                });
            }
        });
    }

    /** Drops the queued tasks; the one running ends as it is. */
    public synchronized void deleteTasks() {
        for (SearchTask task : pending) {
            task.cancel(false);
        }
        pending.clear();
    }

    /** Drops the queued tasks and forgets the running one, so a new search may start. */
    public synchronized void destroy() {
        deleteTasks();
        mLastTask = null;
    }

    private synchronized void enqueue(final Runnable r) {
        queue.add(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    next();
                }
            }
        });
        if (running == null) {
            next();
        }
    }

    private synchronized void next() {
        running = queue.poll();
        if (running != null) {
            MyApplication.instance.executorService.execute(running);
        }
    }
}
