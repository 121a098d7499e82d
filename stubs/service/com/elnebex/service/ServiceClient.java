// Stand-in for the Elnebex cloud storage service: what a person does on the service's own side,
// through its own calls (sign up by phone number, put a file into the account), for tests and
// the start. The codes it needs are read from the service's outbox, as a person reads an SMS.
package com.elnebex.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ServiceClient {

    private final CloudService service;

    public ServiceClient(CloudService service) {
        this.service = service;
    }

    /**
     * Signs up with a phone number as the app does: verify the number, give the code sent to it,
     * create the account. Returns the new username.
     */
    public String signup(String email, String password, String name, String number) throws IOException {
        String verificationId = json(call("POST", "https://opin.elnebex.com/phone/" + number + "/verify", "brand=elnebex&language=en", null)).get("verificationId").getAsString();
        call("POST", "https://opin.elnebex.com/verification/" + verificationId, "code=" + service.accounts.lastCodeSentTo(number), null);
        return json(call("POST", "https://opin.elnebex.com/signup", "verificationId=" + verificationId + "&email=" + enc(email)
                + "&password=" + enc(password) + "&name=" + enc(name) + "&brand=elnebex&newsletter=false", null)).get("username").getAsString();
    }

    /**
     * Stores a file at /<user>/<device>/<mount point>/<rest>, creating the device and mount point.
     */
    public void upload(String username, String password, String path, byte[] content) throws IOException {
        JsonObject client = json(call("POST", "https://api.elnebex.com/auth/register", "cid=service-client", null));
        String form = "grant_type=PASSWORD&client_id=" + client.get("client_id").getAsString() + "&client_secret="
                + client.get("client_secret").getAsString() + "&username=" + enc(username) + "&password=" + enc(password);
        String token = json(call("POST", "https://api.elnebex.com/auth/token", form, null)).get("access_token").getAsString();
        String[] parts = path.split("/");
        String device = "https://jfs.elnebex.com/jfs/" + username + "/" + encPath(parts[2]);
        call("POST", device, "type=android", token);
        call("POST", device + "/" + encPath(parts[3]), "", token);
        StringBuilder url = new StringBuilder("https://up.cloudstore.example/jfs/" + username);
        for (int i = 2; i < parts.length; i++) {
            url.append('/').append(encPath(parts[i]));
        }
        String boundary = "service-client-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + enc(parts[parts.length - 1])
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection upload = open("POST", url.toString(), token);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        send(upload, body.toByteArray());
        read(upload);
    }

    private static String call(String method, String url, String form, String token) throws IOException {
        HttpURLConnection connection = open(method, url, token);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        send(connection, form.getBytes(StandardCharsets.UTF_8));
        return new String(read(connection), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection open(String method, String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static void send(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status >= 300) {
            throw new IOException(connection.getURL() + " answered " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String encPath(String segment) throws IOException {
        return enc(segment).replace("+", "%20");
    }
}
