package com.lanrilor.iiot.apps.datafabric.common.exception;

/**
 * Unchecked, so model methods can throw it without declaring it.
 */
public class FabricException extends RuntimeException {

    public FabricException(String message) {
        super(message);
    }

    public FabricException(String message, Throwable cause) {
        super(message, cause);
    }
}
