// Stand-in for MuPDF's Buffer: a block of bytes, such as an encoded image.
package com.artifex.mupdf.fitz;

public class Buffer {
    private final byte[] data;

    Buffer(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return data.length;
    }

    public byte[] asByteArray() {
        return data.clone();
    }

    public void destroy() {
    }
}
