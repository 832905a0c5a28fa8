/*
 * Delivers one untyped result; StateLayout maps it to a page.
 */
package com.cybelio.tqccloud.callback;

public interface ResultCallback {

    void onResult(Object o);
}
