package net.dorranex.android.core;

/**
 * User-facing copy for the result of a gateway connection test. Each kind of failure
 * says what actually happened.
 */
public final class ConnectionTestCopy {

    private ConnectionTestCopy() {}

    /** True when the gateway accepted the key. */
    public static boolean accepted(GatewayClient.Status status) {
        // A null status reads as not accepted.
        return status != null && status.authorized;
    }

    /**
     * True when something answered but not with an answer this client can trust: an HTTP
     * error, an invalid response or a blocked redirect.
     */
    private static boolean answeredWithoutAccepting(GatewayClient.Status status) {
        // The null checks come first because a switch on a null enum throws NullPointerException.
        if (status == null || status.failure == null) return false;
        switch (status.failure) {
            case HTTP:
            case INVALID_RESPONSE:
            case REDIRECT_BLOCKED:
                return true;
            default:
                return false;
        }
    }

    /**
     * One row's result for the gateway list: connected, not authorized, gateway error
     * or unreachable.
     */
    public static String listStatus(String gatewayName, boolean plainHTTP,
                                    GatewayClient.Status status) {
        // Order matters: authorized wins over any failure kind, and UNAUTHORIZED is checked before
        // the generic gateway error.
        if (status != null && status.authorized) {
            return gatewayName + " - connected" + (plainHTTP ? " (plain HTTP)" : "");
        }
        if (status != null && status.failure == GatewayException.Kind.UNAUTHORIZED) {
            return gatewayName + " - not authorized";
        }
        if (answeredWithoutAccepting(status)) return gatewayName + " - gateway error";
        // A null status and every other failure kind read as unreachable.
        return gatewayName + " - unreachable";
    }

    /** The error to show on a gateway row. */
    public static String listError(GatewayClient.Status status) {
        // An empty error string is treated the same as a missing one.
        return (status != null && status.error != null && !status.error.isEmpty())
                ? status.error : "Gateway unreachable.";
    }

    public static String text(GatewayClient.Status status) {
        if (status == null) return "Gateway unreachable.";
        if (status.authorized) {
            return connected(status);
        }
        if (status.failure == GatewayException.Kind.UNAUTHORIZED) {
            // The not-authorized text comes from Validators, which is passed the gateway's raw
            // error.
            return Validators.notAuthorizedMessage(status.error);
        }
        return (status.error != null && !status.error.isEmpty())
                ? status.error : "Gateway unreachable.";
    }

    private static String connected(GatewayClient.Status status) {
        // This yields e.g. "Connected. Key accepted, model M, gateway V.", with any missing part
        // omitted.
        return "Connected. Key accepted"
                + (status.model != null ? ", model " + status.model : "")
                + (status.version != null ? ", gateway " + status.version : "")
                + ".";
    }
}
