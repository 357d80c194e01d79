/*
 * Checked exception for configuration-center failures that carries a message and, optionally, the
 * underlying cause.
 */
package com.ai.aif.amber.exception;

/**
 * <p>Title: 配置中心异常 </p>
 */
public class AmberException extends Exception {

    private static final long serialVersionUID = 1L;

    public AmberException(String message) {
        super(message);
    }

    public AmberException(String message, Throwable cause) {
        super(message, cause);
    }
}
