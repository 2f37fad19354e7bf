package com.ixnenex.droidutils.api.mdrscommons;

/**
 * The envelope of every commons backend response: {"result": ...}.
 */
public class MDRSApiResponse<T> {

    private T result;

    public T getResult() {
        return result;
    }
}
