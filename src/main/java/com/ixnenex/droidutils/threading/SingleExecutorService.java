package com.ixnenex.droidutils.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One shared background thread: submitted work runs one at a time, in submission order.
 */
public class SingleExecutorService {

    public static final SingleExecutorService Instance = new SingleExecutorService();

    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private SingleExecutorService() {
    }

    public <T> Future<T> submit(Callable<T> callable) {
        return mExecutorService.submit(callable);
    }
}
