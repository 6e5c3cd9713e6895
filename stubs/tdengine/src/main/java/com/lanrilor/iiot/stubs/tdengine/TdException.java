// Stand-in for TDengine: an error answered with a TDengine error code.
package com.lanrilor.iiot.stubs.tdengine;

class TdException extends RuntimeException {
    final int code;

    TdException(int code, String message) {
        super(message);
        this.code = code;
    }
}
