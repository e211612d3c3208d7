/*
 * Sorts an exception from an optional gateway read into one of five failure categories.
 */
package net.dorranex.android.ui;

import java.net.HttpURLConnection;

import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.GatewayUrl;
import net.dorranex.android.store.KeyVault;

enum OptionalReadFailure { UNSUPPORTED, KEY_REJECTED, CONNECTION_DETAILS, OFFLINE, UNAVAILABLE;

    static OptionalReadFailure of(Exception error) {
        // URL and key vault errors point at the saved connection settings. Any other exception
        // that is not a gateway error maps to UNAVAILABLE.
        if (error instanceof GatewayUrl.InvalidUrlException || error instanceof KeyVault.VaultException) return CONNECTION_DETAILS;
        if (!(error instanceof GatewayException exception)) return UNAVAILABLE;
        return switch (exception.kind) {
            case UNAUTHORIZED -> KEY_REJECTED;
            case TLS, INVALID_URL -> CONNECTION_DETAILS;
            case UNREACHABLE, TIMEOUT -> OFFLINE;
            // A 404 status maps to UNSUPPORTED, and 401 or 403 map to KEY_REJECTED. Any other
            // status maps to UNAVAILABLE.
            case HTTP -> exception.status == HttpURLConnection.HTTP_NOT_FOUND ? UNSUPPORTED
                    : exception.status == HttpURLConnection.HTTP_UNAUTHORIZED || exception.status == HttpURLConnection.HTTP_FORBIDDEN ? KEY_REJECTED : UNAVAILABLE;
            default -> UNAVAILABLE;
        };
    }
}
