/*
 * Validates a user-entered gateway address and turns it into a normalized root: lowercase scheme
 * and host, any explicit port kept, and a path ending in "/". Any ambiguous form is rejected with
 * a message that does not repeat the input. endpoint later appends a relative path and an encoded
 * query to that root. segment screens identifiers received from the gateway before they are put
 * into such paths, and sameOrigin compares two URLs by scheme, host and effective port.
 */
package net.dorranex.android.core;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Fail-closed gateway-address validation and relative API path construction. */
public final class GatewayUrl {
    /**
     * Its messages are meant to be shown to the user as they are.
     */
    public static final class InvalidUrlException extends Exception {
        public InvalidUrlException(String message) { super(message); }
    }

    /**
     * Accepts 1 to 200 unreserved characters plus ':' and '@'. '/', '%', '?' and '#' are excluded,
     * so a matching value cannot add path levels or a query.
     */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9._~:@-]{1,200}");

    /**
     * Normalized address that always ends with "/". It includes the port only when the user typed
     * one.
     */
    public final String root;
    public final String scheme;
    public final String host;
    /**
     * Effective port: the explicit one, or otherwise 443 for https and 80 for http.
     */
    public final int port;
    public final boolean plaintext;

    private GatewayUrl(String root, String scheme, String host, int port) {
        this.root = root;
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.plaintext = "http".equals(scheme);
    }

    /** Throws with a precise, non-secret message without echoing the address. */
    public static GatewayUrl parse(String raw) throws InvalidUrlException {
        if (raw == null) throw new InvalidUrlException("Enter a gateway address.");
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) throw new InvalidUrlException("Enter a gateway address.");
        // Checked before URI parsing so that a bare host gets a clearer message than a generic
        // "not a valid URL".
        if (!trimmed.contains("://")) throw new InvalidUrlException("Start the address with http:// or https://.");
        // Rejects backslashes, spaces, control characters and DEL before parsing, so that no
        // lenient reading of them by a URI parser can change which host is meant.
        if (trimmed.indexOf('\\') >= 0 || hasWhitespaceOrControl(trimmed)) {
            throw new InvalidUrlException("The address contains invalid characters.");
        }
        URI uri;
        try { uri = new URI(trimmed); } catch (URISyntaxException e) {
            throw new InvalidUrlException("The address is not a valid URL.");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new InvalidUrlException("Only http:// and https:// gateways are supported.");
        }
        // URI.getHost returns null when the authority is not a valid server-based host, so such
        // addresses are rejected here.
        String host = uri.getHost();
        if (host == null || host.isEmpty()) throw new InvalidUrlException("The address has no valid host.");
        if (uri.getUserInfo() != null) {
            throw new InvalidUrlException("Do not put credentials in the address. Use the API key field.");
        }
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new InvalidUrlException("Remove the query or fragment from the address.");
        }
        // URI.getPort gives -1 when no port is present. An explicit 0 or a value outside 1 to
        // 65535 fails.
        int port = uri.getPort();
        if (port == 0 || port > 65535 || port < -1) {
            throw new InvalidUrlException("The port is not valid.");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (path.isEmpty()) path = "/";
        // The -1 limit keeps trailing empty strings. Literal and percent-encoded dot segments,
        // encoded slashes and encoded backslashes are all matched case-insensitively.
        for (String segment : path.split("/", -1)) {
            String lower = segment.toLowerCase(Locale.ROOT);
            if (segment.equals(".") || segment.equals("..")
                    || lower.equals("%2e") || lower.equals("%2e%2e")
                    || lower.contains("%2f") || lower.contains("%5c")) {
                throw new InvalidUrlException("The path may not contain dot segments.");
            }
        }
        // A single leading or trailing "/" is still fine; only a doubled slash counts as an empty
        // segment.
        if (path.contains("//")) throw new InvalidUrlException("The path contains an empty segment.");
        // The trailing slash makes relative endpoints nest beneath the last segment, so a path of
        // "/api" becomes "/api/".
        if (!path.endsWith("/")) path = path + "/";

        StringBuilder root = new StringBuilder();
        root.append(scheme).append("://").append(host.toLowerCase(Locale.ROOT));
        if (port != -1) root.append(':').append(port);
        root.append(path);
        return new GatewayUrl(root.toString(), scheme, host.toLowerCase(Locale.ROOT),
                port == -1 ? defaultPort(scheme) : port);
    }

    private static boolean hasWhitespaceOrControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch <= 0x20 || ch == 0x7f) return true;
        }
        return false;
    }

    /**
     * Any scheme other than https, compared case-insensitively, maps to 80.
     */
    public static int defaultPort(String scheme) {
        return "https".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    /** One gateway-owned identifier segment; never a URL or a traversal path. */
    public static String segment(String value) throws InvalidUrlException {
        if (value == null || !SEGMENT.matcher(value).matches()
                || value.equals(".") || value.equals("..")) {
            throw new InvalidUrlException("Unexpected identifier from the gateway.");
        }
        return value;
    }

    /** Builds a URL under the validated root. The path must be relative. */
    public URL endpoint(String relative, Map<String, String> query) throws InvalidUrlException {
        if (relative == null || relative.startsWith("/") || relative.contains("..")
                || relative.contains("?") || relative.contains("#") || relative.contains("//")) {
            throw new InvalidUrlException("Bad endpoint path.");
        }
        StringBuilder out = new StringBuilder(root).append(relative);
        if (query != null && !query.isEmpty()) {
            char separator = '?';
            for (Map.Entry<String, String> pair : query.entrySet()) {
                out.append(separator).append(enc(pair.getKey())).append('=').append(enc(pair.getValue()));
                separator = '&';
            }
        }
        try {
            return new URL(out.toString());
        } catch (MalformedURLException e) {
            throw new InvalidUrlException("Bad endpoint URL.");
        }
    }

    public URL endpoint(String relative) throws InvalidUrlException {
        return endpoint(relative, null);
    }

    private static String enc(String value) {
        // Java platforms must support UTF-8, so the catch exists only because the API declares the
        // checked exception.
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    /** Compares scheme, host and effective port of two URLs. */
    public static boolean sameOrigin(URL first, URL second) {
        int firstPort = first.getPort() == -1 ? defaultPort(first.getProtocol()) : first.getPort();
        int secondPort = second.getPort() == -1 ? defaultPort(second.getProtocol()) : second.getPort();
        return first.getProtocol().equalsIgnoreCase(second.getProtocol())
                && first.getHost().equalsIgnoreCase(second.getHost())
                && firstPort == secondPort;
    }

    @Override public String toString() { return root; }
}
