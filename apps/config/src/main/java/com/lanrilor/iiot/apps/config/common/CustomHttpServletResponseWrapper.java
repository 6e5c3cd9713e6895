/*
 * Captures a response body in memory instead of passing it to the wrapped response:
 * getOutputStream and getWriter both feed the same byte buffer, and toByteArray returns what has
 * been captured so far.
 */
package com.lanrilor.iiot.apps.config.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CustomHttpServletResponseWrapper extends HttpServletResponseWrapper {
    private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    private ServletOutputStream servletOutputStream = new ServletOutputStream() {
        @Override
        public boolean isReady() {
            // Writes go to memory and never block, so the stream always reports ready and needs no
            // write listener.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {

        }

        @Override
        public void write(int b) {
            outputStream.write(b);
        }
    };
    private PrintWriter printWriter;

    public CustomHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return servletOutputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (printWriter == null) {
            // The writer encodes with the wrapped response's character encoding and buffers its
            // output, so it must be flushed before toByteArray to include its text.
            printWriter = new PrintWriter(new OutputStreamWriter(outputStream,this.getCharacterEncoding()));
        }
        return printWriter;
    }

    public byte[] toByteArray() {
        return outputStream.toByteArray();
    }
}
