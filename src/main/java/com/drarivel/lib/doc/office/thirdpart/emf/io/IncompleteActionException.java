package com.drarivel.lib.doc.office.thirdpart.emf.io;

import java.io.IOException;

import records.ActionTask;

/**
 * Exception used to indicate that an action was not completely read
 */
public class IncompleteActionException extends IOException {

    private static final long serialVersionUID = -6817511986951461967L;

    private ActionTask action;

    private byte[] rest;

    public IncompleteActionException(ActionTask tag, byte[] rest) {
        // The message reads rest.length, so rest must not be null; a null array throws
        // NullPointerException while the exception is being built.
        super("Action " + tag + " contains " + rest.length + " unread bytes");
        this.rest = rest;
    }

    /**
     * @return always null, the action is not kept
     */
    public ActionTask getAction() {
        return null;
    }

    /**
     * @return the bytes
     */
    public byte[] getBytes() {
        return rest;
    }
}
