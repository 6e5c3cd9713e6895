package com.lanrilor.iiot.apps.ruleengine.common.exception;

/**
 * Unchecked. Use the two-argument form to wrap a cause so its stack trace is kept.
 */
public class RuleEngineException extends RuntimeException {

    public RuleEngineException(String message) {
        super(message);
    }

    public RuleEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
