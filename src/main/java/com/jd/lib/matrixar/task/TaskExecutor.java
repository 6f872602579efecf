package com.jd.lib.matrixar.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small fixed thread pool for short background jobs, such as turning a camera frame into a JPEG.
 */
public final class TaskExecutor {
    private static TaskExecutor instance;

    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    private TaskExecutor() {
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
