/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

/** Root of the engine's exceptions; the message may be a String.format pattern with args. */
public class SnestException extends RuntimeException {
    public SnestException(String message) {
        super(message);
    }

    public SnestException(String message, Throwable cause) {
        super(message, cause);
    }

    public SnestException(String message, Object... args) {
        super(format(message, args), firstCause(args));
    }

    private int code;

    public SnestException(ErrorCode code) {
        super(code.name());
        this.code = code.getCode();
    }

    public SnestException(ErrorCode code, Throwable cause) {
        super(cause == null ? code.name() : cause.getMessage(), cause);
        this.code = code.getCode();
    }

    public SnestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public SnestException(int code, String message, Object[] args) {
        super(format(message, args));
        this.code = code;
    }

    public SnestException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public SnestException(Throwable cause, Integer code, java.util.Locale locale, String message, Object[] args) {
        super(format(message, args), cause);
        this.code = code == null ? 0 : code;
    }

    public int getCode() {
        return code;
    }

    public SnestException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        if (message.contains("{}")) {
            // a pattern in the logger's style
            return org.slf4j.helpers.MessageFormatter.arrayFormat(message, args).getMessage();
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    static Throwable firstCause(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
