/*
 * Callback that receives the upload id, part index and part count.
 */
package com.pingan.iobs.sdk.storage;

public interface BigFileNotifier {
    public void uploadNotify(String uploadId, long partIndex, long partCount);
}
