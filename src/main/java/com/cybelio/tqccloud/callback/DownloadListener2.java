package com.cybelio.tqccloud.callback;

import java.io.File;

/**
 * onFinish passes an int what together with the file.
 */
public interface DownloadListener2 {

    void onStart();

    void onFinish(int what, File file);

    void onSuccess(File file);
}
