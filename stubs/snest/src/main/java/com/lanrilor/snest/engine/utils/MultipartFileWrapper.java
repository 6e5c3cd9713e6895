/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A file of a multipart upload. */
public class MultipartFileWrapper {
    private final String name;
    private final String originalFilename;
    private final String contentType;
    private final byte[] bytes;

    public MultipartFileWrapper(String name, String originalFilename, String contentType, byte[] bytes) {
        this.name = name;
        this.originalFilename = originalFilename;
        this.contentType = contentType;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public long getSize() {
        return bytes.length;
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }
}
