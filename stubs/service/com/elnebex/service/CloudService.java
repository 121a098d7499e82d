// Stand-in for the Elnebex cloud storage service, which cannot be had here. It answers, on this
// machine (stubs/hosts maps the app's host names to 127.0.0.1), over TLS on port 443 with the
// certificate in stubs/service.jks, every request the app makes: the JFS file API (XML, FileStore),
// the upload socket (multipart with bare "\n" header lines), the auth/customer API and the
// onboarding API (JSON, Accounts). State lives in memory and file bytes in a temporary folder.
package com.elnebex.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class CloudService {

    private static CloudService instance;

    public final Accounts accounts = new Accounts();
    public final FileStore files;
    private final SSLServerSocket serverSocket;

    /**
     * The running service: started on the first call, the same one after that.
     */
    public static synchronized CloudService start() {
        if (instance == null) {
            try {
                instance = new CloudService();
            } catch (Exception e) {
                throw new IllegalStateException("The service stand-in could not start", e);
            }
        }
        return instance;
    }

    private CloudService() throws Exception {
        files = new FileStore(accounts);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File("stubs/service.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "service-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "service-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // a failed handshake or accept ends only that connection
            }
        }
    }

    /**
     * One request a connection: the reply says Connection: close.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(20000);
            Request request = Request.read(s.getInputStream());
            if (request == null) {
                return;
            }
            Response response;
            try {
                response = route(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = Response.text(500, String.valueOf(e));
            }
            response.write(s.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private Response route(Request request) {
        String host = request.header("host").replaceFirst(":.*", "").toLowerCase(Locale.ROOT);
        if (host.equals("api.elnebex.com")) {
            return accounts.api(request);
        }
        if (host.equals("opin.elnebex.com")) {
            return accounts.opin(request);
        }
        if (request.path.startsWith("/rest/info/linksByUsername/")) {
            return accounts.links(request);
        }
        if (request.path.startsWith("/rest/token/")) {
            return accounts.webToken(request);
        }
        if (request.path.startsWith("/jfs/")) {
            return files.jfs(request);
        }
        return Response.text(404, "No such service");
    }

    /**
     * An HTTP request as the app's clients write it: header lines may end in "\n" or "\r\n".
     */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            Request request = new Request();
            String[] parts = line.split(" ");
            request.method = parts[0];
            String target = parts[1];
            int q = target.indexOf('?');
            request.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                parseForm(target.substring(q + 1), request.query);
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // Only a Content-Length body is read here, so a chunked request body, which an
            // HTTP/1.1 server is required to accept, stays unread and the request arrives with an
            // empty body.
            String length = request.header("content-length");
            if (!length.isEmpty()) {
                request.body = readBody(in, Integer.parseInt(length));
            }
            return request;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            return line.toString("UTF-8").replaceFirst("\r$", "");
        }

        /**
         * Up to length bytes: an upload cut short ends what it sent.
         */
        private static byte[] readBody(InputStream in, int length) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                int n;
                while (body.size() < length && (n = in.read(buffer, 0, Math.min(buffer.length, length - body.size()))) != -1) {
                    body.write(buffer, 0, n);
                }
            } catch (SocketTimeoutException e) {
                // fewer bytes than announced
            }
            return body.toByteArray();
        }

        public String header(String name) {
            String value = headers.get(name);
            return value == null ? "" : value;
        }

        /**
         * The url-encoded form in the body.
         */
        public Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<String, String>();
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            return form;
        }

        /**
         * The token of an "Authorization: Bearer" header, or null.
         */
        public String bearer() {
            String auth = header("authorization");
            return auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }

        static void parseForm(String encoded, Map<String, String> into) {
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                into.put(decodeForm(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decodeForm(pair.substring(eq + 1)));
            }
        }

        static String decodeForm(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Percent-decoding of a path: "+" stays a plus.
         */
        static String decodePath(String value) {
            return decodeForm(value.replace("+", "%2B"));
        }
    }

    public static class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        static Response xml(int status, String xml) {
            return new Response(status, "application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
        }

        static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response bytes(String contentType, byte[] body) {
            return new Response(200, contentType, body);
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void write(OutputStream out) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }

        private String reason() {
            switch (status) {
                case 200: return "OK";
                case 201: return "Created";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 409: return "Conflict";
                case 423: return "Locked";
                case 507: return "Insufficient Storage";
                default: return "Status";
            }
        }
    }
}
