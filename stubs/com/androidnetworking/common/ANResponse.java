// Stand-in for Fast-Android-Networking's response (library not served): either a result or an error.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse<T> {
    private final T result;
    private final ANError error;

    public ANResponse(T result, ANError error) {
        this.result = result;
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
