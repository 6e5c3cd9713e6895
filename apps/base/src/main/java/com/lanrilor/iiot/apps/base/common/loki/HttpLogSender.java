/*
 * Sends one log payload per call to a configured HTTP endpoint as a POST request and reports each
 * attempt and its outcome to an optional monitor. configure must run first: it stores the settings
 * and monitor and parses the target URL once. send then builds each connection from those shared
 * fields, writes the body, reads the response to its end and classifies the status code.
 */
package com.lanrilor.iiot.apps.base.common.loki;

import com.lanrilor.iiot.apps.base.common.loki.third_party.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpLogSender implements ILogSender {

    private LogSenderSettings settings;
    private ILogMonitor logMonitor;
    private URL url;

    @Override
    public void configure(final LogSenderSettings logSenderSettings,
                          final ILogMonitor logMonitor) {
        this.settings = logSenderSettings;
        this.logMonitor = logMonitor;
        try {
            // The URL is parsed once here; send uses this field and settings directly, so calling
            // send before configure fails on null.
            this.url = new URL(this.settings.getUrl());
        } catch (MalformedURLException e) {
            throw new RuntimeException("Failed to initialize URL with: [" +
                    this.settings.getUrl() + "].", e);
        }
    }

    @Override
    public void send(final byte[] message) {
        if (this.logMonitor != null) {
            // The monitor sees the payload before any connection is opened, so it is notified even
            // when the send later fails.
            this.logMonitor.send(message);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(this.settings.getConnectTimeout());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    this.settings.getContentType());
            if (this.settings.getContentEncoding() != null) {
                connection.setRequestProperty("Content-Encoding",
                        this.settings.getContentEncoding());
            }
            // The length is the byte count of the already-encoded payload, not a character count.
            connection.setRequestProperty("Content-Length",
                    Integer.toString(message.length));
            // Basic auth is added only when both user and password are set; with just one of them
            // the request goes out unauthenticated.
            if (this.settings.getUser() != null &&
                    this.settings.getPassword() != null) {
                final String authHeaderContentString =
                        this.settings.getUser() + ":" + this.settings.getPassword();
                final String authHeaderEncoded =
                        Base64Coder.encodeString(authHeaderContentString);
                connection.setRequestProperty("Authorization",
                        "Basic " + authHeaderEncoded);
            }
            try (final OutputStream outputStream =
                         connection.getOutputStream()) {
                outputStream.write(message);
            }
            try (final InputStream inputStream =
                         connection.getInputStream()) {
                while (inputStream.read() != -1) {
                    ; // consume all data from response stream
                }
            }
            // HttpURLConnection throws from getInputStream for codes of 400 and above, so sendErr
            // here only sees other codes outside 200 and 204, such as 201 or a 3xx.
            int responseCode = connection.getResponseCode();
            if (this.logMonitor != null) {
                if (responseCode == 200 || responseCode == 204) {
                    this.logMonitor.sendOk(responseCode);
                } else {
                    final String responseMessage = connection.getResponseMessage();
                    this.logMonitor.sendErr(responseCode, responseMessage);
                }
            }
        } catch (IOException e) {
            // On failure the error body is drained and closed before rethrowing, and the monitor
            // gets no sendErr call for this path.
            if (connection != null) {
                try (final InputStream inputStream =
                             connection.getErrorStream()) {
                    if (inputStream != null) {
                        while (inputStream.read() != -1) {
                            ; // consume all data from response stream
                        }
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            throw new RuntimeException("Failed to send logs.", e);
        }
    }
}
