// Stand-in for the Elnebex cloud storage service: accounts, the auth/customer API
// (api.elnebex.com), the onboarding API (opin.elnebex.com), the web links and the browser token.
// Codes the service "sends" by SMS or e-mail land in the outbox, where the person (a test or the
// start) reads them.
package com.elnebex.service;

import com.elnebex.service.CloudService.Request;
import com.elnebex.service.CloudService.Response;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Account {
        public final String username;
        final String password;
        final String email;
        final String number;
        public volatile boolean oneTimeCodes;
        public volatile boolean locked;
        /** bytes; -1 is unlimited */
        public volatile long capacity = -1;
        public volatile long maxMobileDevices = 5;
        volatile String pendingCode;

        Account(String username, String password, String email, String number) {
            this.username = username;
            this.password = password;
            this.email = email;
            this.number = number;
        }
    }

    static class Verification {
        final String number;
        final String code;
        volatile boolean verified;

        Verification(String number, String code) {
            this.number = number;
            this.code = code;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, Verification> verifications = new ConcurrentHashMap<String, Verification>();
    /** what the service sent: "to: text", newest last */
    public final List<String> outbox = new ArrayList<String>();

    public Account get(String username) {
        return username == null ? null : accounts.get(username);
    }

    /**
     * The account of a valid access token, or null.
     */
    public Account byToken(String accessToken) {
        return accessToken == null ? null : get(accessTokens.get(accessToken));
    }

    /**
     * The last code sent to the number or e-mail, or null.
     */
    public synchronized String lastCodeSentTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).startsWith(to + ": ")) {
                return outbox.get(i).replaceAll(".*\\b([0-9]{6})\\b.*", "$1");
            }
        }
        return null;
    }

    private synchronized void send(String to, String text) {
        outbox.add(to + ": " + text);
    }

    private Account byLogin(String login) {
        for (Account account : accounts.values()) {
            if (account.username.equalsIgnoreCase(login) || account.email.equalsIgnoreCase(login)) {
                return account;
            }
        }
        return null;
    }

    private Account byNumber(String number) {
        for (Account account : accounts.values()) {
            if (number.equals(account.number)) {
                return account;
            }
        }
        return null;
    }

    // ---- api.elnebex.com

    Response api(Request request) {
        if (request.path.equals("/auth/register") && request.method.equals("POST")) {
            String clientId = UUID.randomUUID().toString();
            String secret = token();
            clients.put(clientId, secret);
            JsonObject json = new JsonObject();
            json.addProperty("client_id", clientId);
            json.addProperty("client_secret", secret);
            return Response.json(200, json.toString());
        }
        if (request.path.equals("/auth/token") && request.method.equals("POST")) {
            return token(request);
        }
        if (request.path.equals("/customer")) {
            Account account = byToken(request.bearer());
            if (account == null) {
                return Response.json(401, "{\"message\":\"Unauthorized\"}");
            }
            JsonObject json = new JsonObject();
            json.addProperty("username", account.username);
            json.addProperty("customerGroupCode", "private");
            return Response.json(200, json.toString());
        }
        return Response.json(404, "{\"message\":\"Not found\"}");
    }

    private Response token(Request request) {
        Map<String, String> form = request.form();
        String clientId = form.get("client_id");
        if (clientId == null || !String.valueOf(form.get("client_secret")).equals(clients.get(clientId))) {
            return Response.json(401, "{\"message\":\"Unknown client\"}");
        }
        String grant = form.get("grant_type");
        if ("REFRESH_TOKEN".equals(grant)) {
            String username = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            return username == null ? Response.json(400, "{\"message\":\"Invalid refresh token\"}") : issue(get(username));
        }
        if (!"PASSWORD".equals(grant)) {
            return Response.json(400, "{\"message\":\"Unsupported grant\"}");
        }
        Account account = byLogin(String.valueOf(form.get("username")));
        if (account == null || !account.password.equals(form.get("password"))) {
            return Response.json(401, "{\"message\":\"Wrong username or password\"}");
        }
        if (account.oneTimeCodes) {
            String otp = request.header("x-elnebex-otp");
            if (otp.isEmpty()) {
                account.pendingCode = code();
                send(account.number, "Your one-time code is " + account.pendingCode);
                return Response.json(401, "{\"message\":\"One-time code needed\"}").header("X-ElneBex-OTP", "required");
            }
            if (!otp.equals(account.pendingCode)) {
                return Response.json(401, "{\"message\":\"Wrong one-time code\"}");
            }
            account.pendingCode = null;
        }
        return issue(account);
    }

    private Response issue(Account account) {
        String access = token();
        String refresh = token();
        accessTokens.put(access, account.username);
        refreshTokens.put(refresh, account.username);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", access);
        json.addProperty("refresh_token", refresh);
        json.addProperty("expires_in", 3600000);
        return Response.json(200, json.toString());
    }

    // ---- opin.elnebex.com

    Response opin(Request request) {
        String[] path = request.path.substring(1).split("/");
        if (path[0].equals("phone") && path.length == 2 && request.method.equals("GET")) {
            if (!validNumber(path[1])) {
                return error(400, "Invalid phone number");
            }
            Account account = byNumber(path[1]);
            if (account == null) {
                return error(404, "Unknown phone number");
            }
            JsonObject json = new JsonObject();
            json.addProperty("username", account.username);
            json.addProperty("preSubscription", "");
            return Response.json(200, json.toString());
        }
        if (path[0].equals("phone") && path.length == 3 && path[2].equals("verify")) {
            if (!validNumber(path[1])) {
                return error(400, "Invalid phone number");
            }
            String id = UUID.randomUUID().toString();
            Verification verification = new Verification(path[1], code());
            verifications.put(id, verification);
            send(path[1], "Your verification code is " + verification.code);
            JsonObject json = new JsonObject();
            json.addProperty("verificationId", id);
            return Response.json(200, json.toString());
        }
        if (path[0].equals("verification") && path.length == 2) {
            Verification verification = verifications.get(path[1]);
            if (verification == null || !verification.code.equals(request.form().get("code"))) {
                return error(403, "Wrong code");
            }
            verification.verified = true;
            return Response.json(200, "");
        }
        if (path[0].equals("signup")) {
            return signup(request.form());
        }
        if (path[0].equals("password") && path.length == 2 && path[1].equals("forgot")) {
            Account account = byLogin(String.valueOf(request.form().get("email")));
            if (account == null || !account.email.equalsIgnoreCase(request.form().get("email"))) {
                return error(404, "Unknown e-mail");
            }
            send(account.email, "Follow the link to choose a new password: https://www.elnebex.com/reset/" + token());
            return Response.json(200, "");
        }
        return error(404, "Not found");
    }

    private Response signup(Map<String, String> form) {
        Verification verification = verifications.get(String.valueOf(form.get("verificationId")));
        if (verification == null || !verification.verified) {
            return error(403, "The number is not verified");
        }
        String email = String.valueOf(form.get("email"));
        if (byLogin(email) != null) {
            return error(409, "Email already in use");
        }
        String password = form.get("password");
        if (password == null || password.length() < 6 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(400, "Invalid e-mail or password");
        }
        synchronized (accounts) {
            // usernames are what the file paths hold: 4 to 32 of [A-Za-z0-9_-]
            String base = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_-]", "").toLowerCase(Locale.ROOT);
            base = (base + "user").substring(0, Math.max(4, Math.min(base.length(), 24)));
            String username = base;
            for (int n = 2; accounts.containsKey(username); n++) {
                username = base + n;
            }
            accounts.put(username, new Account(username, password, email, verification.number));
            verifications.values().remove(verification);
            JsonObject json = new JsonObject();
            json.addProperty("username", username);
            return Response.json(200, json.toString());
        }
    }

    private static boolean validNumber(String number) {
        return number.matches("00[1-9][0-9]{6,14}");
    }

    private static Response error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        json.addProperty("xid", UUID.randomUUID().toString());
        return Response.json(status, json.toString());
    }

    // ---- web links and the browser token

    Response links(Request request) {
        Account account = get(request.path.substring("/rest/info/linksByUsername/".length()));
        if (account == null) {
            account = byLogin(request.path.substring("/rest/info/linksByUsername/".length()));
        }
        if (account == null) {
            return Response.xml(404, "<error>Unknown user</error>");
        }
        String site = "https://www.elnebex.com/";
        return Response.xml(200, "<links><supportLink>" + site + "support</supportLink><faqLink>" + site + "faq</faqLink>"
                + "<homePageLink>" + site + "</homePageLink><upgradeLink>" + site + "upgrade</upgradeLink>"
                + "<forumLink>" + site + "forum</forumLink></links>");
    }

    Response webToken(Request request) {
        Account account = byToken(request.bearer());
        String[] path = request.path.split("/");
        if (account == null || path.length != 5 || !path[3].equals(account.username) || !path[4].equals("createToken")) {
            return Response.xml(401, "<error>Unauthorized</error>");
        }
        return Response.xml(200, "<token><username>" + account.username + "</username><authToken>" + token() + "</authToken></token>");
    }

    private static String token() {
        return new java.math.BigInteger(130, RANDOM).toString(36);
    }

    private static String code() {
        return String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
    }
}
