/*
 * Runs one CrashUploader.postRequest call, together with any retries it triggers, away from the
 * thread that started the upload.
 */
package com.welvilio.agent.android.comm.upload;

final class UploadThread extends Thread {

    private String        json;
    private CrashUploader uploader;

    UploadThread(CrashUploader crashUploader, String json) {
        this.uploader = crashUploader;
        this.json = json;
    }

    @Override
    public final void run() {
        this.uploader.postRequest(this.json);
    }
}
