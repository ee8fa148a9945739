package com.opera.max.util;

import com.opera.max.AppConfig;
import com.opera.max.web.ServerTimeManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client of the app's own API server (pass channels, logos, app stats, recommendations, client
 * update, operator lookup). The server address is AppConfig.MAX_SERVER. A request is sent once,
 * when its response is first asked for; the response body is read whole, so it can be read again
 * as a stream source.
 */
public class ApiClient {
    private static final int TIMEOUT = 30 * 1000;
    /** Response header naming the server instance; channel hashes are only valid for one server. */
    public static final String HEADER_SERVER_ID = "X-Max-Server";
    public static final String HEADER_API_VERSION = "X-Api-Version";

    public enum HttpMethod {
        GET,
        POST
    }

    public static class ApiException extends IOException {
        public ApiException(String message) {
            super(message);
        }
    }

    /** An HTTP status other than 2xx. */
    public static class ServerErrorException extends ApiException {
        public final int code;

        public ServerErrorException(int code) {
            super("Server error, HTTP code " + code);
            this.code = code;
        }
    }

    /** HTTP 403: the server refuses this device. */
    public static class ImeiBlockedException extends ServerErrorException {
        public ImeiBlockedException(int code) {
            super(code);
        }
    }

    /** HTTP 451: the service is not offered in the client's country. */
    public static class GeoBlockedException extends ServerErrorException {
        public GeoBlockedException(int code) {
            super(code);
        }
    }

    /** The server instance that answered; hashes saved for one server do not hold for another. */
    public static class ServerInfo {
        private final String serverId;

        public ServerInfo(String serverId) {
            this.serverId = serverId;
        }

        public String getServerId() {
            return serverId;
        }

        /** Checks that the server named itself; a response without the header can't be trusted. */
        public ServerInfo parse() throws ApiException {
            if (StringUtils.isBlank(serverId)) {
                throw new ApiException("Server did not identify itself");
            }
            return this;
        }

        public boolean isSameServer(ServerInfo other) {
            return other != null && StringUtils.areEqual(serverId, other.serverId);
        }

        @Override
        public String toString() {
            return serverId;
        }
    }

    public static class ServerResponse implements IoUtils.StreamSource {
        private final int statusCode;
        private final Map<String, List<String>> headers;
        private final byte[] body;

        ServerResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /** Case-insensitive, as HTTP header names are. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public ServerInfo getInfo() {
            return new ServerInfo(header(HEADER_SERVER_ID));
        }

        @Override
        public InputStream open() {
            return new ByteArrayInputStream(body);
        }

        public void ensureSuccess() throws ServerErrorException {
            if (statusCode == 403) {
                throw new ImeiBlockedException(statusCode);
            } else if (statusCode == 451) {
                throw new GeoBlockedException(statusCode);
            } else if (statusCode < 200 || statusCode >= 300) {
                throw new ServerErrorException(statusCode);
            }
        }

        public void checkStatus() throws ServerErrorException {
            ensureSuccess();
        }

        /** The media type (before any ';' parameters) must be one of the given ones. */
        public void checkContentType(String... types) throws ApiException {
            String contentType = header("Content-Type");
            String mediaType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            for (String type : types) {
                if (type.equals(mediaType)) {
                    return;
                }
            }
            throw new ApiException("Unexpected content type: " + contentType);
        }
    }

    public static class HttpRequest {
        private final String path;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private HttpMethod method = HttpMethod.GET;
        private ByteArrayOutputStream body;
        private ServerResponse response;

        HttpRequest(String path, int apiVersion) {
            this.path = path;
            headers.put(HEADER_API_VERSION, Integer.toString(apiVersion));
        }

        public HttpRequest header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public void setHeader(String name, String value) {
            header(name, value);
        }

        public HttpRequest build() {
            return this;
        }

        /** The body written to the stream is sent when the response is asked for. */
        public OutputStream openOutputStream(HttpMethod method) {
            this.method = method;
            body = new ByteArrayOutputStream();
            return body;
        }

        public HttpRequest execute() throws IOException {
            getResponse();
            return this;
        }

        public ServerResponse send() throws IOException {
            return getResponse();
        }

        public synchronized ServerResponse getResponse() throws IOException {
            if (response == null) {
                response = perform();
            }
            return response;
        }

        private ServerResponse perform() throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(AppConfig.MAX_SERVER + path).openConnection();
            try {
                applyDefaults(http);
                http.setRequestMethod(method.name());
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    http.setRequestProperty(e.getKey(), e.getValue());
                }
                if (body != null) {
                    byte[] data = body.toByteArray();
                    http.setDoOutput(true);
                    http.setFixedLengthStreamingMode(data.length);
                    OutputStream out = http.getOutputStream();
                    try {
                        out.write(data);
                    } finally {
                        IoUtils.closeQuietly(out);
                    }
                }
                int code = http.getResponseCode();
                InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                if (in != null) {
                    try {
                        IoUtils.copy(in, content);
                    } finally {
                        IoUtils.closeQuietly(in);
                    }
                }
                String clusterLabel = http.getHeaderField(HttpClient.HEADER_CLUSTER);
                if (clusterLabel != null) {
                    HttpClient.cluster.setValue(clusterLabel);
                }
                long serverDate = http.getHeaderFieldDate("Date", 0);
                if (serverDate > 0) {
                    ServerTimeManager.getInstance().setServerTime(serverDate);
                }
                return new ServerResponse(code, http.getHeaderFields(), content.toByteArray());
            } finally {
                http.disconnect();
            }
        }
    }

    /** Picks the API server's address for logo downloads and allows one retry on a failed fetch. */
    public static class HostSelector {
        private int attempts;

        public HostAddress getAddress() {
            URL url;
            try {
                url = new URL(AppConfig.MAX_SERVER);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            return HostAddress.create(url.getHost(), port, true);
        }

        public boolean shouldRetry(Throwable error) {
            return error instanceof IOException && !(error instanceof ServerErrorException) && ++attempts <= 1;
        }
    }

    public static HttpRequest request(String path) {
        return new HttpRequest(path, 1);
    }

    public static HttpRequest newRequest(String path) {
        return request(path);
    }

    public static HttpRequest createRequest(String path) {
        return request(path);
    }

    public static HttpRequest createRequest(String path, int apiVersion) {
        return new HttpRequest(path, apiVersion);
    }

    /**
     * Asks for the dynamic channels: "id=hash,..." lists each channel with the hash held for it
     * ("0" for none). The answer is a JSON object of the changed channels, or 304.
     */
    public static ServerResponse query(String hashParam) throws IOException {
        return request("/channels?h=" + URLEncoder.encode(hashParam, "UTF-8")).send();
    }

    /** The hash of one channel of a combined answer: the answer's Etag plus the channel key. */
    public static String makeHash(String etag, String key) {
        String tag = StringUtils.normalize(etag);
        if (tag == null) {
            return null;
        }
        if (tag.startsWith("\"") && tag.endsWith("\"") && tag.length() > 1) {
            tag = tag.substring(1, tag.length() - 1);
        }
        return tag + "-" + key;
    }

    public static void applyDefaults(HttpURLConnection http) {
        http.setConnectTimeout(TIMEOUT);
        http.setReadTimeout(TIMEOUT);
        http.setUseCaches(false);
        http.setRequestProperty("Accept-Language", Locale.getDefault().toString());
    }

    public static void logError(String tag, Throwable error) {
        Logger.error(tag, "API error: ", error.toString());
    }
}
