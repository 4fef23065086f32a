/*
 * Sends a POST whose body is the given Properties, form-encoded in NetWorkConfig's character set,
 * and wraps the status code and the whole response body in an OtaHttpResponse. The connection is
 * opened, written, read and disconnected within one call, so no state carries over between
 * requests. OtaHttpResponse is immutable and holds just those two values.
 */
package com.lenovo.row.ota.core.a.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Posts form-encoded requests to the OTA server. Any answer is returned with its HTTP code; only
 * a failure to connect or read throws.
 */
public class HttpTool {

    public static class OtaHttpResponse {
        private final int mHttpCode;
        private final String mData;

        OtaHttpResponse(int httpCode, String data) {
            mHttpCode = httpCode;
            mData = data;
        }

        public int getHttpCode() {
            return mHttpCode;
        }

        public String getData() {
            return mData;
        }
    }

    public OtaHttpResponse requestPostForm(String url, Properties params) throws IOException {
        StringBuilder form = new StringBuilder();
        // stringPropertyNames covers only string keys and values, defaults included, and its order
        // is the set's, not insertion order. Example: a=1 and b=x y encode to a=1&b=x+y, in either
        // order.
        for (String name : params.stringPropertyNames()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(name, NetWorkConfig.CHARACTER_ENCODING)).append('=')
                    .append(URLEncoder.encode(params.getProperty(name), NetWorkConfig.CHARACTER_ENCODING));
        }
        byte[] body = form.toString().getBytes(NetWorkConfig.CHARACTER_ENCODING);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(NetWorkConfig.CONNECTION_TIME_OUT);
            conn.setReadTimeout(NetWorkConfig.CONNECTION_READ_TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + NetWorkConfig.CHARACTER_ENCODING);
            // Fixed-length mode sends body.length as Content-Length and streams without buffering;
            // writing a different number of bytes would make the request fail.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null when there
            // is no body, and then the data stays an empty string.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[NetWorkConfig.READ_BUFFER_SIZE];
                    int len;
                    // A read returns -1 at end of stream, which ends the loop; the test of > 0
                    // also stops it on a zero-length read.
                    while ((len = stream.read(buffer)) > 0) {
                        data.write(buffer, 0, len);
                    }
                }
            }
            return new OtaHttpResponse(code, data.toString(NetWorkConfig.CHARACTER_ENCODING));
        } finally {
            // Runs when writing or reading throws as well, so the connection is released on every
            // path.
            conn.disconnect();
        }
    }
}
