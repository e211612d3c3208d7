/*
 * Turns gateway failures into checked exceptions, each tagged with a Kind and, where one applies,
 * an HTTP status code. Static factories pair each category with a fixed user-facing message, so
 * callers can branch on kind and show getMessage() directly.
 */
package net.dorranex.android.core;

import java.net.HttpURLConnection;

/**
 * Gateway failures reduced to clear, stable categories.
 */
public class GatewayException extends Exception {
    /**
     * Callers branch on this category instead of parsing message text.
     */
    public enum Kind {
        HTTP, UNAUTHORIZED, UNREACHABLE, TLS, TIMEOUT, INVALID_RESPONSE, RUN_NOT_FOUND,
        INVALID_URL, REDIRECT_BLOCKED, CANCELLED, START_UNCERTAIN
    }

    public final Kind kind;
    /**
     * HTTP status code, or 0 when the two-argument constructor is used because no status applies.
     */
    public final int status;

    public GatewayException(Kind kind, int status, String message) {
        super(message);
        this.kind = kind;
        this.status = status;
    }

    public GatewayException(Kind kind, String message) { this(kind, 0, message); }

    /**
     * Builds the message from status, optional reason phrase and trimmed body: 429 with body "
     * slow down " gives "Server returned 429 Too Many Requests: slow down", and 418 with a null
     * body gives "Server returned 418 with no details."
     */
    public static GatewayException http(int status, String body) {
        String phrase = reasonPhrase(status);
        String message = "Server returned " + status + (phrase == null ? "" : " " + phrase);
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.isEmpty()) return new GatewayException(Kind.HTTP, status, message + " with no details.");
        return new GatewayException(Kind.HTTP, status, message + ": " + trimmed);
    }

    /**
     * Returns null for any code not listed, and http() then leaves the phrase out. 401 is absent
     * here because it has its own factory.
     */
    static String reasonPhrase(int status) {
        switch (status) {
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 413: return "Payload Too Large";
            case 422: return "Unprocessable Entity";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return null;
        }
    }

    /**
     * Carries 401 so that status agrees with the kind even though kind is not HTTP.
     */
    public static GatewayException unauthorized() {
        return new GatewayException(Kind.UNAUTHORIZED, HttpURLConnection.HTTP_UNAUTHORIZED,
                "The access key was rejected. Update it in your assistant's connection settings.");
    }

    public static GatewayException unreachable() {
        return new GatewayException(Kind.UNREACHABLE,
                "Mesh cannot reach this assistant. Check your connection and assistant address.");
    }

    public static GatewayException tls() {
        return new GatewayException(Kind.TLS,
                "Mesh could not verify this assistant's secure connection.");
    }

    public static GatewayException timeout() {
        return new GatewayException(Kind.TIMEOUT,
                "The gateway took too long to respond. Try again in a moment.");
    }

    public static GatewayException invalidResponse() {
        return new GatewayException(Kind.INVALID_RESPONSE,
                "The server sent a response Mesh could not read.");
    }

    public static GatewayException runNotFound() {
        // Uses status 404 but kind RUN_NOT_FOUND, so callers can tell a missing run apart from a
        // generic HTTP error.
        return new GatewayException(Kind.RUN_NOT_FOUND, HttpURLConnection.HTTP_NOT_FOUND, "The gateway no longer has this run.");
    }

    public static GatewayException cancelled() {
        return new GatewayException(Kind.CANCELLED, "Cancelled.");
    }
}
