package com.ixnora.ttsnote.state;

/** Kinds of a note's attachments; ALL is the filter that lets every kind through. */
public enum NoteAttachmentType {
    ALL,
    IMAGE,
    FILE,
    AUDIO
}
