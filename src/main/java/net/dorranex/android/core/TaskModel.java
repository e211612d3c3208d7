package net.dorranex.android.core;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Live model display and switching for a scheduled task: the patch body, the outcome checks,
 * and the display strings.
 */
public final class TaskModel {
    private TaskModel() {}

    /** The exact JSON body an update-task carries to switch the model. */
    public static Map<String, Object> patchBody(String model, String provider) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Keys go in insertion order, and null arguments are kept as explicit null entries.
        body.put("model", model);
        body.put("provider", provider);
        return body;
    }

    /**
     * Any character outside this set, including spaces and quotes, makes assistantRequest return
     * null, so a value cannot reshape the sentence.
     */
    private static final Pattern PLAIN_TOKEN = Pattern.compile("[A-Za-z0-9._:/@+-]+");

    // The gateway's rejection message for a model patch it will not apply.
    static final String STOCK_REJECTION = "no valid fields to update";

    /** True when the failed PATCH is an HTTP 400 carrying the rejection above. */
    public static boolean isStockRejection(GatewayException error) {
        // Only a gateway HTTP 400 counts. Other kinds or statuses with the same text return false.
        if (error == null || error.kind != GatewayException.Kind.HTTP || error.status != HttpURLConnection.HTTP_BAD_REQUEST) return false;
        String message = error.getMessage();
        // This is a case-insensitive substring match, so extra text around the phrase still
        // matches.
        return message != null && message.toLowerCase(Locale.ROOT).contains(STOCK_REJECTION);
    }

    /** What the operator sees for the rejection. */
    public static String stockRejectionNotice() {
        return "The model for this task can't be changed from here yet."
                + " You can ask your assistant to do it instead.";
    }

    private static final String BLOCKED_CONFIG = "blocked_config";

    /** True when the status's {@code last_status} is {@code blocked_config}. */
    public static boolean isBlockedConfig(Map<String, Object> status) {
        String raw = Json.str(status, "last_status");
        // The status is trimmed and lowercased before comparing.
        return raw != null && BLOCKED_CONFIG.equals(raw.trim().toLowerCase(Locale.ROOT));
    }

    /** The gateway's raw last error, trimmed, or null. */
    public static String errorDetail(Map<String, Object> status) {
        return clean(Json.str(status, "last_error"));
    }

    /** True when the block is a provider-credential misconfiguration. */
    public static boolean isProviderCredentialError(Map<String, Object> status) {
        if (!isBlockedConfig(status)) return false;
        String detail = errorDetail(status);
        if (detail == null) return false;
        String lower = detail.toLowerCase(Locale.ROOT);
        // Both words may appear anywhere in the error and in any case.
        return lower.contains("provider") && lower.contains("credential");
    }

    /** The calm line for a provider-credential block, or null when not recognized. */
    public static String humanizeError(Map<String, Object> status) {
        if (!isProviderCredentialError(status)) return null;
        return "This task couldn't run because its model provider is unavailable.";
    }

    /** A chat request asking the assistant to switch the model; null when a token is unsafe. */
    public static String assistantRequest(String jobId, String jobName, String model, String provider) {
        // The job name is not checked against the token pattern. It is only trimmed and placed
        // inside quotes.
        if (!safe(jobId) || !safe(model) || !safe(provider)) return null;
        String name = jobName == null ? "" : jobName.trim();
        String label = name.isEmpty() ? "my scheduled task (id " + jobId + ")"
                : "my scheduled task \"" + name + "\" (id " + jobId + ")";
        return "Please switch " + label + " to model " + model + " on provider " + provider + " and tell me when it is done.";
    }

    private static boolean safe(String token) {
        return token != null && PLAIN_TOKEN.matcher(token).matches();
    }

    public static String currentModel(Map<String, Object> status) { return clean(Json.str(status, "model")); }
    public static String currentProvider(Map<String, Object> status) { return clean(Json.str(status, "provider")); }

    public static String currentLabel(Map<String, Object> status) {
        String model = currentModel(status);
        String provider = currentProvider(status);
        if (model == null) {
            // A missing model reads as the assistant default, but a known provider is still shown.
            return "Model: assistant default" + (provider != null ? " · " + provider : "");
        }
        return "Model: " + model + (provider != null ? " · " + provider : "");
    }

    private static String clean(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Blank values become null, so callers treat them as absent.
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** True when a refetched status shows the requested model live (the success signal). */
    public static boolean isApplied(Map<String, Object> status, String wantModel, String wantProvider) {
        String model = currentModel(status);
        // The model must match the trimmed status value exactly and case-sensitively.
        if (model == null || !model.equals(wantModel)) return false;
        String provider = currentProvider(status);
        // A status without a provider counts as applied; a present provider must match exactly.
        return provider == null || provider.equals(wantProvider);
    }

    public static String notAppliedNotice() {
        return "The model change did not take effect. You can ask your assistant to do it instead.";
    }
}
