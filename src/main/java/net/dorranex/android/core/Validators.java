/*
 * Checks raw user input for gateway names, API keys and chat messages, returning a ready-to-show
 * error string or null, and builds the not-authorized text. Each check runs its tests in order and
 * stops at the first failure.
 */
package net.dorranex.android.core;

/** Input checks; each returns a user-facing error message, or null when the input is acceptable. */
public final class Validators {
    public static final int MAX_NAME = 40;
    public static final int MAX_KEY = 1024;
    public static final int MAX_MESSAGE = 32000;

    private Validators() {
    }

    public static String checkName(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "Give this gateway a name.";
        }
        // The limit applies to the trimmed name, so "  abc  " counts as 3 characters.
        if (raw.trim().length() > MAX_NAME) {
            return "Use at most " + MAX_NAME + " characters.";
        }
        // The scan walks the untrimmed string, so a name with a leading tab passes the trimmed
        // checks above but is still rejected here, because tab is a control character.
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isISOControl(raw.charAt(i))) {
                return "The name has invalid characters.";
            }
        }
        return null;
    }

    public static String checkApiKey(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "Enter the API key.";
        }
        if (raw.length() > MAX_KEY) {
            return "The API key is too long.";
        }
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Code 32 and below covers space and control characters, and 127 and above covers DEL
            // and all non-ASCII, so only printable ASCII 33 to 126 passes.
            if (c <= 32 || c >= 127) {
                return "The API key may not contain spaces or non-ASCII characters.";
            }
        }
        return null;
    }

    public static String checkMessage(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "Type a message first.";
        }
        // Unlike names, length is measured untrimmed, so surrounding whitespace counts toward the
        // limit.
        if (raw.length() > MAX_MESSAGE) {
            return "That message is too long.";
        }
        return null;
    }

    public static String notAuthorizedMessage(String diagnostic) {
        // A null or blank diagnostic gets the generic hint instead of an empty suffix.
        return diagnostic == null || diagnostic.trim().isEmpty()
                ? "Gateway reachable but not authorized. Check the API key for this profile."
                : "Gateway reachable but not authorized: " + diagnostic;
    }
}
