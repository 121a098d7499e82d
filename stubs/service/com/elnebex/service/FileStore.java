// Stand-in for the Elnebex cloud storage service: the JFS file API. Each account holds devices,
// mount points, folders and files at /<user>/<device>/<mount point>/<folders...>/<name>; file
// bytes are kept in a temporary folder. Deleting moves an item to the trash (it keeps its place,
// marked deleted), "rm" removes it, "rs" restores it.
package com.elnebex.service;

import com.elnebex.service.CloudService.Request;
import com.elnebex.service.CloudService.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public class FileStore {

    static class Node {
        final String path;
        final boolean folder;
        String deviceType;
        String sid;
        File data;
        String md5;
        long size;
        long modified;
        String mime;
        Long deleted;
        String publicUri;

        Node(String path, boolean folder) {
            this.path = path;
            this.folder = folder;
        }

        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        String parent() {
            return path.substring(0, path.lastIndexOf('/'));
        }

        int depth() {
            return path.split("/").length - 1;
        }
    }

    private final Accounts accounts;
    private final TreeMap<String, Node> nodes = new TreeMap<String, Node>();
    private final File folder;
    /** how many uploads the service has taken */
    public volatile int uploads;

    FileStore(Accounts accounts) throws IOException {
        this.accounts = accounts;
        folder = Files.createTempDirectory("elnebex-service").toFile();
        folder.deleteOnExit();
    }

    // ---- what the service holds, for tests and the start

    public synchronized byte[] read(String path) throws IOException {
        Node node = nodes.get(path);
        return node == null || node.folder ? null : Files.readAllBytes(node.data.toPath());
    }

    public synchronized boolean isInTrash(String path) {
        Node node = nodes.get(path);
        return node != null && node.deleted != null;
    }

    /**
     * The live files below a path, e.g. "/alice/Pixel/Camera uploads".
     */
    public synchronized List<String> list(String path) {
        List<String> found = new ArrayList<String>();
        for (Node node : below(path)) {
            if (!node.folder && live(node)) {
                found.add(node.path);
            }
        }
        return found;
    }

    // ---- the API

    synchronized Response jfs(Request request) {
        Accounts.Account account = accounts.byToken(request.bearer());
        if (account == null) {
            return Response.xml(401, "<error>Unauthorized</error>");
        }
        if (account.locked) {
            return Response.xml(423, "<error>Account locked</error>");
        }
        String path = CloudService.Request.decodePath(request.path.substring("/jfs".length())).replaceAll("/+$", "");
        String[] parts = path.split("/");
        if (parts.length < 2 || !parts[1].equals(account.username)) {
            return Response.xml(404, "<error>Not found</error>");
        }
        try {
            if (request.header("content-type").startsWith("multipart/form-data")) {
                return upload(account, path, request);
            }
            return request.method.equals("POST") ? post(account, path, request) : get(account, path, request.query);
        } catch (IOException e) {
            return Response.xml(500, "<error>" + escape(e.toString()) + "</error>");
        }
    }

    private Response get(Accounts.Account account, String path, Map<String, String> query) throws IOException {
        if (path.equals("/" + account.username + "/Jotta/Trash")) {
            return trash(account);
        }
        Node node = nodes.get(path);
        boolean userRoot = path.equals("/" + account.username);
        if (!userRoot && (node == null || !live(node))) {
            return Response.xml(404, "<error>Not found</error>");
        }
        String mode = query.get("mode");
        if (query.containsKey("jwchecksum")) {
            boolean same = !node.folder && node.md5.equals(query.get("jwchecksum")) && String.valueOf(node.size).equals(query.get("jwfilesize"));
            return same ? Response.xml(200, fileXml(node, false)) : Response.xml(404, "<error>Not found</error>");
        }
        if ("bin".equals(mode) || "thumb".equals(mode)) {
            if (node.folder || ("thumb".equals(mode) && !node.mime.startsWith("image/"))) {
                return Response.xml(404, "<error>No such content</error>");
            }
            return Response.bytes(node.mime, Files.readAllBytes(node.data.toPath()));
        }
        if ("count".equals(mode)) {
            long count = 0, bytes = 0, changed = 0;
            for (Node file : liveFilesBelow(path)) {
                count++;
                bytes += file.size;
                changed = Math.max(changed, file.modified);
            }
            return Response.xml(200, "<folder><fileCount>" + count + "</fileCount><totalSizeNonDeleted>" + bytes
                    + "</totalSizeNonDeleted><lastChanged>" + changed + "</lastChanged></folder>");
        }
        if ("androidRestoreList".equals(mode)) {
            StringBuilder rows = new StringBuilder();
            long count = 0, bytes = 0;
            for (Node file : liveFilesBelow(path)) {
                count++;
                bytes += file.size;
                rows.append("<file name=\"").append(escape(file.path)).append("\" size=\"").append(file.size).append("\" md5=\"")
                        .append(file.md5).append("\" modified=\"").append(date(file.modified)).append("\" mime=\"").append(file.mime).append("\"/>");
            }
            return Response.xml(200, "<files totalFiles=\"" + count + "\" totalSizeInBytes=\"" + bytes + "\">" + rows + "</files>");
        }
        if ("enableShare".equals(mode)) {
            if (node.publicUri == null) {
                node.publicUri = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            }
            return Response.xml(200, fileXml(node, true));
        }
        if (userRoot) {
            return userPage(account);
        }
        return listing(node);
    }

    private Response post(Accounts.Account account, String path, Request request) throws IOException {
        Map<String, String> query = request.query;
        Node node = nodes.get(path);
        if (query.containsKey("dl") || query.containsKey("dlDir")) {
            if (node == null || !live(node)) {
                return Response.xml(404, "<error>Not found</error>");
            }
            node.deleted = System.currentTimeMillis();
            return Response.xml(200, "<ok/>");
        }
        if (query.containsKey("rm") || query.containsKey("rmDir")) {
            if (node == null) {
                return Response.xml(404, "<error>Not found</error>");
            }
            for (Node gone : below(path)) {
                nodes.remove(gone.path);
            }
            nodes.remove(path);
            return Response.xml(200, "<ok/>");
        }
        if (query.containsKey("rs") || query.containsKey("rsDir")) {
            if (node == null || node.deleted == null) {
                return Response.xml(404, "<error>Not found</error>");
            }
            node.deleted = null;
            return Response.xml(200, "<ok/>");
        }
        String[] parts = path.split("/");
        if (parts.length == 3) {
            return device(account, path, request.form());
        }
        if (parts.length > 3 && nodes.containsKey(path.substring(0, path.lastIndexOf('/')))) {
            if (node == null) {
                nodes.put(path, new Node(path, true));
            }
            return Response.xml(201, "<folder name=\"" + escape(parts[parts.length - 1]) + "\"/>");
        }
        return Response.xml(404, "<error>Not found</error>");
    }

    /**
     * Creates the device (or takes it as it is) and answers its sid.
     */
    private Response device(Accounts.Account account, String path, Map<String, String> form) {
        Node device = nodes.get(path);
        if (device == null) {
            device = new Node(path, true);
            device.deviceType = String.valueOf(form.get("type")).toUpperCase(Locale.ROOT);
            device.sid = UUID.randomUUID().toString();
            nodes.put(path, device);
        }
        device.deleted = null;
        return Response.xml(200, "<device><name>" + escape(device.name()) + "</name><type>" + device.deviceType + "</type><sid>" + device.sid + "</sid></device>");
    }

    /**
     * The upload: the file part's bytes go to the path; its device and mount point must exist.
     */
    private Response upload(Accounts.Account account, String path, Request request) throws IOException {
        String[] parts = path.split("/");
        if (parts.length < 5 || !nodes.containsKey("/" + parts[1] + "/" + parts[2] + "/" + parts[3])) {
            return Response.xml(400, "<error>No such mount point</error>");
        }
        byte[] body = request.body;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = text.lastIndexOf("\r\n--");
        if (start < 0 || end < start) {
            return Response.xml(400, "<error>No file part</error>");
        }
        byte[] content = java.util.Arrays.copyOfRange(body, start + 4, end);
        if (account.capacity >= 0 && usage(account) + content.length > account.capacity) {
            return Response.xml(507, "<error>Insufficient storage</error>");
        }
        for (int i = 4; i < parts.length; i++) {
            String folderPath = String.join("/", java.util.Arrays.copyOfRange(parts, 0, i));
            if (!nodes.containsKey(folderPath)) {
                nodes.put(folderPath, new Node(folderPath, true));
            }
        }
        Node file = new Node(path, false);
        file.data = new File(folder, UUID.randomUUID().toString());
        Files.write(file.data.toPath(), content);
        file.size = content.length;
        file.md5 = md5(content);
        file.modified = parseDate(request.header("jmodified"));
        String mime = java.net.URLConnection.guessContentTypeFromName(file.name());
        file.mime = mime == null ? "application/octet-stream" : mime;
        nodes.put(path, file);
        uploads++;
        return new Response(201, null, new byte[0]).header("JUploadedSize", String.valueOf(content.length));
    }

    // ---- pages

    private Response userPage(Accounts.Account account) {
        StringBuilder devices = new StringBuilder();
        for (Node device : children("/" + account.username)) {
            if (live(device)) {
                devices.append("<device><name>").append(escape(device.name())).append("</name><type>")
                        .append(device.deviceType).append("</type><sid>").append(device.sid).append("</sid></device>");
            }
        }
        return Response.xml(200, "<user><capacity>" + account.capacity + "</capacity><max-mobile-devices>" + account.maxMobileDevices
                + "</max-mobile-devices><usage>" + usage(account) + "</usage><devices>" + devices + "</devices></user>");
    }

    private Response listing(Node node) {
        if (node.depth() == 2) {
            StringBuilder mountPoints = new StringBuilder();
            for (Node mountPoint : children(node.path)) {
                mountPoints.append("<mountPoint><name>").append(escape(mountPoint.name())).append("</name>")
                        .append(mountPoint.deleted != null ? "<deleted>" + date(mountPoint.deleted) + "</deleted>" : "").append("</mountPoint>");
            }
            return Response.xml(200, "<device><name>" + escape(node.name()) + "</name><user>" + node.path.split("/")[1]
                    + "</user><mountPoints>" + mountPoints + "</mountPoints></device>");
        }
        StringBuilder folders = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (Node child : children(node.path)) {
            if (child.deleted != null) {
                continue;
            }
            if (child.folder) {
                folders.append("<folder name=\"").append(escape(child.name())).append("\"><abspath>").append(escape(node.path)).append("</abspath></folder>");
            } else {
                files.append(fileXml(child, false));
            }
        }
        String content = "<path>" + escape(node.parent()) + "</path><abspath>" + escape(node.parent()) + "</abspath><folders>" + folders
                + "</folders><files>" + files + "</files>";
        if (node.depth() == 3) {
            return Response.xml(200, "<mountPoint><name>" + escape(node.name()) + "</name>" + content + "</mountPoint>");
        }
        return Response.xml(200, "<folder name=\"" + escape(node.name()) + "\">" + content + "</folder>");
    }

    /**
     * Everything deleted whose parent is not: no path (so the app sees it in the trash), the
     * original parent as abspath.
     */
    private Response trash(Accounts.Account account) {
        StringBuilder folders = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (Node node : below("/" + account.username)) {
            if (node.deleted == null || node.depth() < 3 || !live(nodes.get(node.parent()))) {
                continue;
            }
            String deleted = "\" deleted=\"" + date(node.deleted) + "\"><abspath>" + escape(node.parent()) + "</abspath>";
            if (node.folder) {
                folders.append("<folder name=\"").append(escape(node.name())).append(deleted).append("</folder>");
            } else {
                files.append("<file name=\"").append(escape(node.name())).append(deleted).append(revision(node)).append("</file>");
            }
        }
        return Response.xml(200, "<mountPoint><name>Trash</name><path>/" + account.username + "/Jotta</path><folders>" + folders
                + "</folders><files>" + files + "</files></mountPoint>");
    }

    private String fileXml(Node file, boolean withPath) {
        StringBuilder xml = new StringBuilder("<file name=\"").append(escape(file.name())).append("\">");
        if (withPath) {
            xml.append("<path>").append(escape(file.parent())).append("</path>");
        }
        xml.append("<abspath>").append(escape(file.parent())).append("</abspath>");
        if (file.publicUri != null) {
            xml.append("<publicURI>").append(file.publicUri).append("</publicURI>");
        }
        return xml.append(revision(file)).append("</file>").toString();
    }

    private String revision(Node file) {
        return "<currentRevision><number>1</number><state>COMPLETED</state><modified>" + date(file.modified) + "</modified><mime>"
                + file.mime + "</mime><size>" + file.size + "</size><md5>" + file.md5 + "</md5></currentRevision>";
    }

    // ---- the tree

    private List<Node> children(String path) {
        List<Node> children = new ArrayList<Node>();
        for (Node node : below(path)) {
            if (node.parent().equals(path)) {
                children.add(node);
            }
        }
        return children;
    }

    private List<Node> below(String path) {
        return new ArrayList<Node>(nodes.subMap(path + "/", path + "/\uffff").values());
    }

    private List<Node> liveFilesBelow(String path) {
        List<Node> files = new ArrayList<Node>();
        for (Node node : below(path)) {
            if (!node.folder && live(node)) {
                files.add(node);
            }
        }
        return files;
    }

    /**
     * Neither the node nor a folder above it is in the trash.
     */
    private boolean live(Node node) {
        for (String path = node.path; path.lastIndexOf('/') > 0; path = path.substring(0, path.lastIndexOf('/'))) {
            Node above = nodes.get(path);
            if (above != null && above.deleted != null) {
                return false;
            }
        }
        return true;
    }

    private long usage(Accounts.Account account) {
        long usage = 0;
        for (Node node : below("/" + account.username)) {
            usage += node.folder ? 0 : node.size;
        }
        return usage;
    }

    // ---- formats

    /**
     * The dates the app parses: yyyy-MM-dd'T'HH:mm:ss'Z', UTC.
     */
    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The upload's JModified header (yyyy-MM-dd'T'HH:mm:ssZ); now when missing.
     */
    private static long parseDate(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(value).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
