/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package com.talralio.plugins.utils;

public class EncryptionException extends RuntimeException {
    public EncryptionException(String msg, Throwable t) {
        super(msg, t);
    }
}
