package com.cybelio.tqccloud.callback;

import java.io.File;

/**
 * onProgress passes the download percentage together with the file; onFailure reports a failed download.
 */
public interface DownloadListener2 {

    void onFailure();

    void onProgress(int progress, File file);

    void onSuccess(File file);
}
