package com.ixnenex.droidutils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands one result, or one exception, from a callback to a thread that waits for it.
 */
public class ResultAwaiter<T> {

    private final CountDownLatch mLatch = new CountDownLatch(1);
    private int mTimeoutSeconds = 30;
    private volatile T mResult;
    private volatile Exception mException;

    public void setTimeoutSeconds(int timeoutSeconds) {
        mTimeoutSeconds = timeoutSeconds;
    }

    public void setResult(T result) {
        mResult = result;
        mLatch.countDown();
    }

    public void setException(Exception exception) {
        mException = exception;
        mLatch.countDown();
    }

    /**
     * Returns the result, or throws the exception that was set, or a TimeoutException when
     * neither came in time.
     */
    public T awaitResult() throws Exception {
        if (!mLatch.await(mTimeoutSeconds, TimeUnit.SECONDS)) {
            throw new TimeoutException("no result after " + mTimeoutSeconds + " seconds");
        }
        if (mException != null) {
            throw mException;
        }
        return mResult;
    }
}
