// Stand-in for Fast-Android-Networking's request (library not served). executeForString() POSTs the Gson
// serialization of the body as application/json on the calling thread. 2xx: ANResponse with the body
// string; other status: ANError(status, "responseFromServerError"); IOException: ANError(0, "connectionError").
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ANRequest {
    private final String url;
    private final String jsonBody;

    private ANRequest(String url, String jsonBody) {
        this.url = url;
        this.jsonBody = jsonBody;
    }

    public ANResponse<String> executeForString() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000); // OkHttp's default timeouts, which the library uses
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                // Unlike the library, which also keeps the server's reply body on the ANError
                // (readable through getErrorBody), this stub reads nothing from a non-2xx reply
                // and keeps only the status and the detail word.
                return new ANResponse<>(null, new ANError(status, "responseFromServerError"));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                return new ANResponse<>(buf.toString("UTF-8"), null);
            }
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(0, "connectionError"));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private String jsonBody = "";

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addApplicationJsonBody(Object body) {
            jsonBody = new Gson().toJson(body);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, jsonBody);
        }
    }
}
