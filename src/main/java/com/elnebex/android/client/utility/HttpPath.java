/*
 * Parses and builds slash-separated server paths of the form /username/device/mountPoint/filePath,
 * and turns them into HTTPS request URIs. The constructor strips the fixed server URL prefix if it
 * is present. init then splits the rest with PATTERN into username, device, mount point and file
 * path, and rebuilds the display path and name while skipping HTTP_NULL tokens. The static
 * buildPath factories assemble such strings from the stored username, the current device name and
 * sync-type folders, then parse them back through the constructor. constructURI percent-encodes
 * the parsed segments, adds any parameters given to addParam, and targets the fixed host.
 */
package com.elnebex.android.client.utility;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.exception.JottaUrlFormatException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * http url path
 */
public class HttpPath implements com.elnebex.android.client.utility.Path {

    private static final long serialVersionUID = 1L;

    private static final String UNICODE = "UTF-8";
    private static final String SLASH = "/";

    /**
     * Set only by init when the first segment matched the e-mail branch of PATTERN.
     */
    private boolean isEmailAsUsername = false;
    private String emailUsername;

    private String username;
    private String device;
    private String mountPoint;
    private String path;

    private String name;
    private String filePath;

    /**
     * Query parameters collected by addParam; constructURI turns them into the query string, and
     * copyWithoutParams does not carry them over.
     */
    private List<NameValuePair> nameValuePairs = new ArrayList<>();

    /**
     * Placeholder segment value; init drops any file-path token equal to it (after trimming) from
     * path and name, though filePath keeps it.
     */
    public static final String HTTP_NULL = "$JFS_NULL$";

    private String contextPath;

    public String getEmailUsername() {
        return emailUsername;
    }

    public void setEmailUsername(String emailUsername) {
        this.emailUsername = emailUsername;
    }

    public boolean isEmailAsUsername() {
        return isEmailAsUsername;
    }

    public void setEmailAsUsername(boolean emailAsUsername) {
        isEmailAsUsername = emailAsUsername;
    }

    /**
     * Accepts either a bare path starting with the username segment or one prefixed with the full
     * server URL, which is removed wherever it occurs; an unparsable rest throws
     * IllegalArgumentException.
     */
    public HttpPath(String httpPath) {
        String uri = httpPath;
        if (uri.contains("https://jfs.elnebex.com/jfs")) {
            uri = uri.replace("https://jfs.elnebex.com/jfs", "");
        }
        init(uri);
    }

    public void addParam(BasicNameValuePair basicNameValuePair) {
        nameValuePairs.add(basicNameValuePair);
    }

    /**
     * The given name becomes the username segment itself, whereas the buildPath overloads take the
     * username from the settings.
     */
    public static HttpPath buildPathUsername(String folderName) {
        return new HttpPath(SLASH + folderName);
    }

    public static HttpPath buildPath() {
        String username = SettingManager.getInstance().getUsername();
        return new HttpPath(SLASH + username);
    }

    public static HttpPath buildPath(String oneFolder) {
        String username = SettingManager.getInstance().getUsername();
        return new HttpPath(SLASH + username + SLASH + oneFolder);
    }

    public static HttpPath buildPath(String twoFolder, String oneFolder) {
        String username = SettingManager.getInstance().getUsername();
        return new HttpPath(SLASH + username + SLASH + twoFolder + SLASH + oneFolder);
    }

    /**
     * The three names become device, mount point and file path in that order, e.g. ("dev", "Sync",
     * "a/b.txt") gives /user/dev/Sync/a/b.txt with file path /a/b.txt and name b.txt.
     */
    public static HttpPath buildPath(String threeFolder, String twoFolder, String oneFolder) {
        String username = SettingManager.getInstance().getUsername();
        return new HttpPath(SLASH + username + SLASH + threeFolder + SLASH + twoFolder + SLASH + oneFolder);
    }

    public URI constructURI() {
        URI uri;
        try {
            StringBuilder pathStr = new StringBuilder();
            // The username is appended as is, while device, mount point and file path are
            // form-encoded with + turned into %20, so spaces appear as %20 in the path.
            pathStr.append(SLASH).append(username);
            if (device != null) {
                pathStr.append(SLASH).append(URLEncoder.encode(device, UNICODE).replaceAll("[+]", "%20"));
            }
            if (mountPoint != null) {
                pathStr.append(SLASH).append(URLEncoder.encode(mountPoint, UNICODE).replaceAll("[+]", "%20"));
            }
            if (filePath != null) {
                // The whole file path becomes one encoded segment after its first slash is
                // removed, so inner slashes become %2F; for example /a b/c.txt yields
                // a%20b%2Fc.txt.
                pathStr.append(SLASH).append(URLEncoder.encode(filePath.replaceFirst("/", ""), UNICODE).replaceAll("[+]", "%20"));
            }
            // Port -1 leaves the scheme's default port; the query is built only when parameters
            // exist, and no fragment is set.
            uri = URIUtils.createURI(Configuration.HTTPS_SCHEME, "jfs.elnebex.com", -1,
                    "/jfs" + pathStr.toString(),
                    nameValuePairs.size() > 0? format(nameValuePairs, UNICODE) : null, null);
        } catch (URISyntaxException ex) {
            // Syntax and encoding failures are both rethrown as the same URL-format exception,
            // which is unchecked since no throws clause is declared.
            throw new JottaUrlFormatException(ex);
        } catch (UnsupportedEncodingException e) {
            throw new JottaUrlFormatException(e);
        }
        JottaLog.ee("-------------------Uri res->" + uri.toString());
        return uri;
    }

    /**
     * Joins parameters as name=value pairs separated by &, form-encoding both parts; a null value
     * gives an empty value, e.g. [(q, a b), (x, null)] becomes q=a+b&x=.
     */
    public static String format(
            final List<? extends NameValuePair> parameters, final String encoding) {
        final StringBuilder result = new StringBuilder();
        for (final NameValuePair parameter : parameters) {
            final String encodedName = encode(parameter.getName(), encoding);
            final String value = parameter.getValue();
            final String encodedValue = value != null ? encode(value, encoding) : "";
            if (result.length() > 0)
                result.append(PARAMETER_SEPARATOR);
            result.append(encodedName);
            result.append(NAME_VALUE_SEPARATOR);
            result.append(encodedValue);
        }
        return result.toString();
    }

    /**
     * A null encoding falls back to ISO-8859-1; an unknown charset name surfaces as
     * IllegalArgumentException.
     */
    private static String encode(final String content, final String encoding) {
        try {
            return URLEncoder.encode(content, encoding != null ? encoding : "ISO-8859-1");
        } catch (final UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    /**
     * Added to lastIndexOf("/") so the substring starts after the last slash; with no slash the
     * index -1 becomes 0 and the whole path is kept.
     */
    private static final int ONE = 1;
    private static final String NAME_VALUE_SEPARATOR = "=";

    private static final String PARAMETER_SEPARATOR = "&";

    /**
     * Maps a file item to its server path by sync type under the current device. Images and videos
     * go flat into the camera-uploads folder by file name only. Audio goes under the media root
     * with the capitalized short name prefixed directly to the file path. Uploads use the item's
     * own base path, and every other type nests the file path under its capitalized short name.
     */
    public static HttpPath buildPath(final AbstractFileItemInfo fileItemInfo) {
        String deviceName = SettingManager.getInstance().getDeviceName();
        String filePath = fileItemInfo.getFilePath();
        SyncType syncType = fileItemInfo.syncType;
        if (SyncType.IMAGE.equals(syncType) || SyncType.VIDEO.equals(syncType)) {
            return buildPath(deviceName, SyncType.Constants.CAMERA_UPLOADS_FOLDER_SERVER, filePath.substring(filePath.lastIndexOf("/") + ONE));
        } else if (SyncType.AUDIO.equals(syncType)) {
            return buildPath(deviceName, SyncType.Constants.MEDIA_FOLDER_ROOT_SERVER, StringUtil.capitalize(syncType.getShortName()) + filePath);
        } else if (SyncType.UPLOADS.equals(syncType)) {
            // An UPLOADS item must be a SingleFileUploadFileItemInfo, otherwise this cast throws
            // ClassCastException.
            SingleFileUploadFileItemInfo singleFileUploadFileItemInfo = (SingleFileUploadFileItemInfo) fileItemInfo;
            String fileName = filePath.substring(filePath.lastIndexOf("/") + ONE);
            String uploadBasePath = singleFileUploadFileItemInfo.getUploadBasePath();
            String uploadPath = uploadBasePath + "/" + fileName;
            // Passed straight to the constructor, so the base path must already begin with the
            // username segment or the server URL prefix to pass PATTERN.
            return new HttpPath(uploadPath);
        } else {
            return buildPath(deviceName, StringUtil.capitalize(syncType.getShortName()), filePath);
        }
    }

    /** Build a folder path for a given SyncType.*/
    public static HttpPath buildPath(final SyncType syncType) {
        return buildPath(SettingManager.getInstance().getDeviceName(), syncType);
    }

    /** Build a folder path for a given SyncType.*/
    public static HttpPath buildPath(final String deviceName, final SyncType syncType) {
        HttpPath path;
        // Camera uploads use their fixed folder directly under the device, media types sit one
        // level deeper under the media root, and other types use their capitalized short name as
        // the mount point.
        if (syncType == SyncType.CAMERA_UPLOADS) {
            path = buildPath(deviceName, SyncType.Constants.CAMERA_UPLOADS_FOLDER_SERVER);
        } else if (syncType.isMediaType) {
            path = buildPath(deviceName, SyncType.Constants.MEDIA_FOLDER_ROOT_SERVER, StringUtil.capitalize(syncType.getShortName()));
        } else {
            path = buildPath(deviceName, StringUtil.capitalize(syncType.getShortName()));
        }
        return path;
    }

    /**
     * Rebuilds through buildPath, so the username comes from the current settings rather than this
     * instance, and no query parameters are kept.
     */
    public HttpPath copyWithoutParams() {
        JottaLog.w("---------------------->" + path);
        return HttpPath.buildPath(device, mountPoint, trimStartSlash(filePath));
    }

    /**
     * Holds the matcher from the last validate call; only toString2 reads it, while init uses a
     * fresh matcher.
     */
    private Matcher matcher;

    /**
     * Group 1 is the username (an e-mail address, 4 to 32 word characters, or empty), and group 6
     * is non-empty only for the e-mail form. Groups 9, 10 and 11 are the slash-prefixed device,
     * mount point and remaining file path.
     */
    public static final Pattern PATTERN = Pattern.compile("/((([_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,}))|(\\w|_|-){4,32}($?|/))|)($|/.+?)($|/.+?)($|/.+$?)");

    /**
     * Matches only a 4 to 32 character username followed by at least three more segments (device,
     * mount point and one file segment).
     */
    private static Pattern PATH_MATCH = Pattern.compile("/(\\w|_|-){4,32}/.+/.+/.+");
    private static final Pattern DOUBLE_SLASH_MATCH = Pattern.compile(".*//.*");
    private static final Pattern DOUBLE_SLASH_REPLACE = Pattern.compile("//+");

    /**
     * Requires the whole string to match PATTERN, not just a prefix.
     */
    public boolean validate(String uri) {
        matcher = PATTERN.matcher(uri);
        return matcher.matches();
    }

    /**
     * 完整路径
     */
    @Override
    public String getPath() {
        return path;
    }

    private void init(String uri) {
        JottaLog.w("HttpPath:init() uri>" + uri);

        // For example, /ab fails here because the username is shorter than four characters and no
        // other split fits.
        boolean pathOK = validate(uri);

        if (!pathOK) {
            throw new IllegalArgumentException("uri decode error! uri:" + uri);
        }

        Matcher matcher = PATTERN.matcher(uri);

        while (matcher.find()) {
            final String usernameTemp = matcher.group(1);
            // PATTERN also allows an empty username, as in //dev, which passes validate but is
            // rejected here.
            if (hasStr(usernameTemp)) {
                this.username = trimStartSlash(usernameTemp);
            } else {
                throw new IllegalArgumentException("login decode error");
            }

            final String emailTemp = matcher.group(6);
            if (hasStr(emailTemp)) {
                this.isEmailAsUsername = true;
                // The address stays the username too: it is the path's first segment.
                this.emailUsername = this.username;
            }

            // Each later segment overwrites name, so name ends up as the deepest non-placeholder
            // segment present.
            final String deviceTemp = matcher.group(9);
            if (hasStr(deviceTemp)) {
                this.device = trimStartSlash(deviceTemp);
                this.name = this.device;
            }
            final String mountTemp = matcher.group(10);
            if (hasStr(mountTemp)) {
                this.mountPoint = trimStartSlash(mountTemp);
                this.name = this.mountPoint;
            }

            // path is rebuilt from the parsed parts rather than copied from the input, so
            // placeholder tokens and repeated slashes inside the file path are dropped.
            StringBuilder pathBuf = new StringBuilder(SLASH);
            pathBuf.append(username);
            if (device != null) pathBuf.append(SLASH).append(device);
            if (mountPoint != null) pathBuf.append(SLASH).append(mountPoint);

            final String filePathTemp = matcher.group(11);
            if (hasStr(filePathTemp)) {
                // filePath keeps its leading slash and any placeholder tokens; only path and name
                // are cleaned.
                this.filePath = filePathTemp;
                String filePath = trimStartSlash(filePathTemp);
                StringTokenizer tk = new StringTokenizer(filePath, SLASH);
                while (tk.hasMoreElements()) {
                    String token = tk.nextToken();
                    if (isHttpNull(token)) {
                        continue;
                    }
                    // Only the last token sets name; if that token is the placeholder it is
                    // skipped, and name keeps the mount point.
                    if (!tk.hasMoreElements()) {
                        this.name = token;
                        pathBuf.append(SLASH).append(this.name);
                    } else {
                        pathBuf.append(SLASH).append(token);
                    }
                }
            }

            this.path = pathBuf.toString();
        }
    }

    /**
     * Surrounding whitespace is ignored, and null never counts as the placeholder.
     */
    public static boolean isHttpNull(String path) {
        return path != null && path.trim().equals(HTTP_NULL);
    }

    private boolean hasStr(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * 路径处理 去掉开头的斜杠
     * 
     * @param path 路径
     * @return 结果
     */
    private String trimStartSlash(String path) {
        // Removes a single leading slash only.
        if (path.startsWith(SLASH)) {
            return path.substring(1);
        }

        return path;
    }

    private String decode(String str) {
        try {
            String temp = str.replaceAll("\\+", "%2B");
            return URLDecoder.decode(temp, UNICODE);
        } catch (UnsupportedEncodingException e) {
            JottaLog.e("UnsupportedEncodingException:", e);
            throw new IllegalArgumentException("UTF-8 not supported");
        }
    }

    @Override
    public String getDevice() {
        return device;
    }

    @Override
    public String getMountPoint() {
        return mountPoint;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Path getParent() {
        // For example, /user1/dev/mnt/a gives /user1/dev/mnt, while /user1/dev/mnt has too few
        // segments and gives null.
        if (path != null && PATH_MATCH.matcher(path).matches()) {
            return new HttpPath(path.substring(0, path.lastIndexOf(SLASH)));
        }
        return null;
    }

    @Override
    public Path getRoot() {
        return new PathImpl( SLASH + getUsername() + SLASH + getDevice() + SLASH + getMountPoint());
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public boolean isRoot() {
        // A path is a root when it stops at the mount point or above, i.e. it has no file-path
        // segment.
        return filePath == null;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public Long getDeleted() {
        // HTTP paths carry no deletion time or counts, so these accessors return null.
        return null;
    }

    @Override
    public Long getFileCount() {
        return null;
    }

    @Override
    public Long getPathCount() {
        return null;
    }

    @Override
    public String toString() {
        // Shows only the rebuilt path; toString2 dumps every instance field.
        return "HttpPath>" + this.path;
    }

    public String toString2() {
        return "HttpPath{" +
                "matcher=" + matcher +
                ", isEmailAsUsername=" + isEmailAsUsername +
                ", emailUsername='" + emailUsername + '\'' +
                ", contextPath='" + contextPath + '\'' +
                ", username='" + username + '\'' +
                ", device='" + device + '\'' +
                ", mountPoint='" + mountPoint + '\'' +
                ", path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", filePath='" + filePath + '\'' +
                ", nameValuePairs=" + nameValuePairs +
                '}';
    }
}
