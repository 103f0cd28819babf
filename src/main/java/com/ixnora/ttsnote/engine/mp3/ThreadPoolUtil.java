/*
 * Runs a runnable on a new single-thread executor and returns that executor, which the caller must
 * shut down.
 */
package com.ixnora.ttsnote.engine.mp3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
	
    //执行单一队列线程池
    public static ExecutorService executeSingleThreadPool(Runnable runnable) {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        //把任务添加到线程池中
        pool.submit(runnable);

        return pool;
    }
}
