package com.fenvarel.ifaces;

public interface OnEventDownloadListener {

    void onDownloadBegin();

    void onDownloadCancel();

    /** totalSize: size of the whole file in bytes. */
    void onRecordPlayStart(int totalSize);

    void onDownloadPause();

    void onDownloadResume();

    /** progress: 0..100; fileSize: bytes downloaded so far. */
    void onDownloadProgress(int progress, int fileSize);

    void onDownloadFinish();

    void onDownloadFail();

    void onDownloadVoidFile();

    void onDownloadSDBusy();
}
