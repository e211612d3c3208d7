package net.dorranex.android.core;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** Pure retry decisions for the gateway client. No sleep, no I/O. */
public final class RetryPolicy {
    public static final int MAX_ATTEMPTS = 3; // Initial attempt plus two retries.

    private RetryPolicy() {}

    /** 1 s then 2 s, capped at 4 s, plus up to 0.25 s of jitter. */
    public static double delaySeconds(int attemptIndex, double jitter) {
        // Attempt 0 waits 1 s, attempt 1 waits 2 s and attempt 2 waits 4 s; later attempts stay
        // capped at 4 s.
        double base = Math.pow(2.0, Math.max(0, attemptIndex));
        double capped = Math.min(4.0, base);
        // Jitter is clamped to 0–0.25 s, so a bad value cannot push the total past 4.25 s.
        double clampedJitter = Math.max(0.0, Math.min(0.25, jitter));
        return Math.min(4.25, capped + clampedJitter);
    }

    /** True when another attempt is allowed after `error` on attempt `attemptIndex` (0 = first call). */
    public static boolean shouldRetry(GatewayException error, int attemptIndex) {
        // With three attempts, indexes 0 and 1 may retry and index 2 never does.
        if (attemptIndex + 1 >= MAX_ATTEMPTS) return false;
        switch (error.kind) {
            case TIMEOUT:
            case UNREACHABLE:
                return true;
            case HTTP:
                // Only 429 and the 5xx range are treated as transient HTTP failures.
                return error.status == 429 || (error.status >= 500 && error.status <= 599);
            default:
                return false; // Other kinds are not transient.
        }
    }

    /** Classifies an IOException into the shared error type. */
    public static GatewayException classify(IOException error) {
        if (error instanceof SocketTimeoutException) {
            return GatewayException.timeout();
        }
        if (error instanceof SSLException) {
            return GatewayException.tls();
        }
        if (error instanceof UnknownHostException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException
                || error instanceof SocketException) {
            return GatewayException.unreachable();
        }
        return GatewayException.unreachable();
    }

    /** True unless the failure shows the request never reached the server. */
    public static boolean isUncertainTransport(IOException error) {
        // These three failures happen before a connection exists. A timeout or another socket
        // error may come after the server already got the request.
        return !(error instanceof UnknownHostException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException);
    }

    /** Whole-seconds Retry-After: non-negative decimal digits only (surrounding spaces and tabs allowed), else -1. */
    public static double retryAfterSeconds(String headerValue) {
        if (headerValue == null) return -1;
        int lo = 0, hi = headerValue.length();
        while (lo < hi && (headerValue.charAt(lo) == ' ' || headerValue.charAt(lo) == '\t')) lo++;
        while (hi > lo && (headerValue.charAt(hi - 1) == ' ' || headerValue.charAt(hi - 1) == '\t')) hi--;
        if (lo == hi) return -1;
        for (int i = lo; i < hi; i++) {
            char c = headerValue.charAt(i);
            // Only ASCII digits pass, so a signed value or an HTTP-date gives -1.
            if (c < '0' || c > '9') return -1;
        }
        try {
            return Long.parseLong(headerValue.substring(lo, hi));
        } catch (NumberFormatException overflow) {
            return -1;
        }
    }
}
