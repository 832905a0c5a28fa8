/*
 * Reports a request's outcome by requestId: an Object on success, or an error String.
 */
package com.cybelio.tqccloud.callback;

public interface ApiCallback {
    void callBackSuccess(int requestId, Object o);

    void callBackError(int requestId, String error);
}
