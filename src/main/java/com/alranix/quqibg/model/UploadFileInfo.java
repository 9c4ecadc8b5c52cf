package com.alranix.quqibg.model;

/**
 * A file to send in a multipart upload: its path and the form field name of its part.
 */
public class UploadFileInfo {
    public String filePath;
    public String fileKey;

    public UploadFileInfo(String filePath, String fileKey) {
        this.filePath = filePath;
        this.fileKey = fileKey;
    }
}
