/*
 * Checked exception that carries only a message string and no cause.
 */
package com.ixnora.ttsnote.engine.jpinyin;

public class PinyinException extends Exception {

    private static final long serialVersionUID = 1L;

    public PinyinException(String message){
        super(message);
    }
}
