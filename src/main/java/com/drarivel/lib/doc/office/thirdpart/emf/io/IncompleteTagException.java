package com.drarivel.lib.doc.office.thirdpart.emf.io;

import java.io.IOException;

import records.WordListData;

/**
 * Exception used to indicate that a tag was not completely read
 */
public class IncompleteTagException extends IOException {

    private static final long serialVersionUID = -7808675150856818588L;

    private WordListData tag;

    private byte[] rest;

    public IncompleteTagException(WordListData tag, byte[] rest) {
        // The message reads rest.length, so rest must not be null; a null array throws
        // NullPointerException while the exception is being built.
        super("Tag " + tag + " contains " + rest.length + " unread bytes");
        this.rest = rest;
    }

    /**
     * @return the bytes
     */
    public byte[] getBytes() {
        return rest;
    }

    /**
     * @return always null, the tag is not kept
     */
    public WordListData getTag() {
        return null;
    }
}
