package net.dorranex.android.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Decoders for the active OpenAI-compatible Hermes Agent host surface. */
public final class HermesDecode {
    private static final int MAX_MESSAGE_CHARS = 200;
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    /**
     * Removes whole script, style and head blocks, contents included. The backreference requires
     * the closing tag to match the opening one. DOTALL lets a block span lines, and the reluctant
     * body ends each block at its own closing tag.
     */
    private static final Pattern HTML_HIDDEN = Pattern.compile(
            "<(script|style|head)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Treats a body as HTML only when it begins with a doctype or html tag or contains a closing
     * tag, so plain text with a stray "<" is left as it is.
     */
    private static final Pattern HTML_SIGNAL = Pattern.compile(
            "^\\s*<(!doctype|html)\\b|</[a-z][a-z0-9]*\\s*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private HermesDecode() {}

    /**
     * Extracts a bounded human message from common gateway error shapes and replaces obvious
     * HTML with readable text instead of carrying page markup into the UI.
     */
    public static String serverErrorMessage(String body) {
        if (body == null) return "";
        // JSON shapes are tried in order: error.message, then a string error, then detail. These
        // are returned as given, without the whitespace collapse or length cap applied below.
        Map<String, Object> object = Json.parseObject(body);
        if (object != null) {
            Object error = object.get("error");
            Map<String, Object> errorObject = Json.asObject(error);
            if (errorObject != null && Json.str(errorObject, "message") != null) return Json.str(errorObject, "message");
            if (error instanceof String) return (String) error;
            if (Json.str(object, "detail") != null) return Json.str(object, "detail");
        }
        String readable = body;
        // Hidden blocks must go before tags are stripped; otherwise script and style text would
        // remain as visible words once the tags around it were removed.
        if (HTML_SIGNAL.matcher(body).find()) {
            String withoutExecutable = HTML_HIDDEN.matcher(body).replaceAll(" ");
            readable = decodeEntities(HTML_TAG.matcher(withoutExecutable).replaceAll(" "));
        }
        // Runs of whitespace collapse to one space before the cap, so "<p>Bad\n   gateway</p>"
        // becomes "Bad gateway".
        return BoundedText.cap(WHITESPACE.matcher(readable).replaceAll(" ").trim(), MAX_MESSAGE_CHARS);
    }

    private static String decodeEntities(String value) {
        return value
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&"); // Last, so an escaped entity is decoded only once.
    }

    /** OpenAI-compatible APIs may use Unix seconds or RFC3339 timestamps. */
    public static long dateMillis(Object value) {
        // Numbers are Unix seconds and may be fractional: 1.5 becomes 1500 ms.
        if (value instanceof Long) return secondsToMillis(((Long) value).doubleValue());
        if (value instanceof Double) return secondsToMillis((Double) value);
        // Any other type, including null and other Number subclasses, yields 0. Callers treat 0 as
        // "no timestamp".
        if (!(value instanceof String)) return 0L;
        String iso = (String) value;
        if (iso.isEmpty()) return 0L;
        // The patterns have no fraction field, so the first ".digits" (fractional seconds) is
        // dropped, turning "...:05.123Z" into "...:05Z".
        String normalized = iso.replaceFirst("\\.\\d+", "");
        // Order matters. XXX accepts offsets and "Z", the literal 'Z' form is a fallback, and the
        // zone-less form is read as UTC because of setTimeZone below.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                // Fresh formatters keep concurrent UI/worker-thread decoding simple and safe.
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-lenient parsing rejects out-of-range fields instead of rolling them into the
                // next unit.
                formatter.setLenient(false);
                return formatter.parse(normalized).getTime();
            } catch (ParseException ignored) {
                // Try the next supported format.
            }
        }
        return 0L;
    }

    private static long secondsToMillis(double seconds) {
        // NaN, infinite and negative inputs map to 0. Very large values saturate at Long.MAX_VALUE
        // through the narrowing cast.
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) return 0L;
        return (long) (seconds * 1_000.0d);
    }

    /**
     * Returns null when the id is missing or unusable as a path segment, so such sessions are
     * never listed.
     */
    public static ChatSession session(Map<String, Object> object) {
        String id = Json.str(object, "id");
        if (id == null) return null;
        try {
            GatewayUrl.segment(id); // Rejects ids that cannot be used as a path segment.
        } catch (GatewayUrl.InvalidUrlException invalidIdentifier) {
            return null;
        }
        long lastActive = dateMillis(object.get("last_active"));
        // started_at is used only when last_active is absent or unparsable.
        if (lastActive == 0L) lastActive = dateMillis(object.get("started_at"));
        // A count outside 0..Integer.MAX_VALUE becomes null rather than wrapping through
        // intValue().
        Long rawCount = Json.integer(object.get("message_count"));
        Boolean pinned = Json.bool(object, "pinned");
        Boolean archived = Json.bool(object, "archived");
        return new ChatSession(
                id,
                Json.str(object, "title"),
                Json.str(object, "preview"),
                Json.str(object, "model"),
                lastActive,
                rawCount == null || rawCount < 0 || rawCount > Integer.MAX_VALUE
                        ? null : rawCount.intValue(),
                Json.str(object, "source"),
                Boolean.TRUE.equals(pinned),
                Boolean.TRUE.equals(archived));
    }

    /** Decodes one page while preserving the server's raw entry count. */
    public static SessionPage sessionPage(Map<String, Object> object) {
        // Entries that are not objects or fail session() are skipped. data.size() still reports
        // the raw count: 3 entries with one id missing give 2 sessions and a raw count of 3.
        if (object == null) return null;
        List<Object> data = Json.asArray(object.get("data"));
        if (data == null) return null;
        List<ChatSession> decoded = new ArrayList<>();
        for (Object entry : data) {
            Map<String, Object> sessionObject = Json.asObject(entry);
            if (sessionObject == null) continue;
            ChatSession session = session(sessionObject);
            if (session != null) decoded.add(session);
        }
        Boolean hasMore = Json.bool(object, "has_more");
        return new SessionPage(decoded, Boolean.TRUE.equals(hasMore), data.size());
    }

    public static ChatSession unwrapSession(Map<String, Object> object) {
        if (object == null) return null;
        Map<String, Object> session = Json.asObject(object.get("session"));
        return session == null ? null : session(session);
    }

    /**
     * Returns null when there is no data array, and "" when the array holds no non-empty id, so
     * callers can tell the two cases apart.
     */
    public static String firstModelId(Map<String, Object> object) {
        if (object == null) return null;
        List<Object> data = Json.asArray(object.get("data"));
        if (data == null) return null;
        for (Object entry : data) {
            Map<String, Object> model = Json.asObject(entry);
            String id = Json.str(model, "id");
            if (id != null && !id.isEmpty()) return id;
        }
        return "";
    }

    public static RunStatus runStatus(Map<String, Object> object) {
        String status = Json.str(object, "status");
        return new RunStatus(
                status == null ? "unknown" : status.toLowerCase(Locale.ROOT),
                Json.str(object, "output"),
                Json.str(object, "error"));
    }

    /**
     * Converts the transcript into render rows, attaching tool results (persisted as separate
     * {@code tool} rows) back to the activity entry of their call.
     */
    public static List<ChatMessage> transcript(List<Object> rows) {
        List<ChatMessage> messages = new ArrayList<>();
        // Tools and reasoning collected until the next assistant answer carries them.
        List<ToolActivity> pendingTools = new ArrayList<>();
        // Calls of the current turn that their results may still pair with, including those
        // already attached to an answer.
        List<ToolActivity> turnCalls = new ArrayList<>();
        StringBuilder reasoning = new StringBuilder();
        // Identity-based, so two separate calls are tracked apart however ToolActivity defines
        // equals.
        Set<ToolActivity> consumed = Collections.newSetFromMap(new IdentityHashMap<ToolActivity, Boolean>());
        // Increments only for rows without an id, so generated ids run row-0, row-1, ... across
        // the id-less rows alone.
        int generatedIndex = 0;
        for (Object value : rows) {
            Map<String, Object> row = Json.asObject(value);
            if (row == null) continue;
            String role = Json.str(row, "role");
            if (role == null || "hidden".equals(Json.str(row, "display_kind"))
                    || "async_delegation_complete".equals(Json.str(row, "display_kind"))) continue;
            String text = plainText(row.get("content"));
            // Internal or envelope rows are not shown as messages.
            if ("assistant".equals(role)
                    ? ChatHygiene.isEnvelope(text)
                    : ChatHygiene.isInternal(text)) continue;
            long timestamp = dateMillis(row.get("timestamp"));
            // Rows without an id get a generated one.
            String id = row.get("id") == null ? ("row-" + (generatedIndex++)) : String.valueOf(row.get("id"));
            switch (role) {
                case "user": {
                    // A user turn closes the previous assistant turn. Tools and reasoning still
                    // pending are emitted before the user message instead of attaching to a later
                    // answer.
                    flushPending(messages, pendingTools, reasoning, timestamp, id);
                    turnCalls.clear();
                    Object[] parsed = userContent(row.get("content"));
                    String userText = (String) parsed[0];
                    int imageCount = (Integer) parsed[1];
                    // An image-only turn has no text but is still a real user turn.
                    if (!userText.isEmpty() || imageCount > 0) {
                        ChatMessage message = new ChatMessage(
                                id,
                                ChatMessage.Role.USER,
                                userText,
                                timestamp,
                                ChatMessage.State.COMPLETED);
                        message.imageCount = imageCount;
                        messages.add(message);
                    }
                    break;
                }
                case "assistant": {
                    // reasoning_content wins over reasoning. Chunks from successive rows are
                    // joined with a blank line.
                    String thinking = Json.str(row, "reasoning_content");
                    if (thinking == null) thinking = Json.str(row, "reasoning");
                    if (thinking != null && !thinking.isEmpty()) {
                        if (reasoning.length() > 0) reasoning.append("\n\n");
                        reasoning.append(thinking);
                    }
                    // Record each call (name + arguments) so its later result can be attached.
                    List<Object> calls = Json.asArray(row.get("tool_calls"));
                    if (calls != null) {
                        for (Object raw : calls) {
                            Map<String, Object> call = Json.asObject(raw);
                            Map<String, Object> function = Json.asObject(call == null ? null : call.get("function"));
                            String name = Json.str(function, "name");
                            ToolActivity activity = new ToolActivity(
                                    name == null ? "tool" : name,
                                    function == null ? null : argumentPreview(function.get("arguments")),
                                    "done");
                            String callId = Json.str(call, "id");
                            // An empty call id is stored as null, so it can never satisfy exact id
                            // pairing.
                            activity.callId = callId == null || callId.isEmpty() ? null : callId;
                            pendingTools.add(activity);
                            turnCalls.add(activity);
                        }
                    }
                    String assistantText = ChatHygiene.assistantText(plainText(row.get("content"))).trim();
                    // Rows with only tool calls or reasoning add no message. Their pending state
                    // carries forward to the next assistant text.
                    if (!assistantText.isEmpty()) {
                        // A failed turn's content is its error text, not an answer.
                        ChatMessage message;
                        if ("failed_turn".equals(Json.str(row, "display_kind"))) {
                            message = new ChatMessage(
                                    id, ChatMessage.Role.ASSISTANT, "", timestamp, ChatMessage.State.FAILED);
                            message.errorText = assistantText;
                        } else {
                            message = new ChatMessage(
                                    id,
                                    ChatMessage.Role.ASSISTANT,
                                    assistantText,
                                    timestamp,
                                    ChatMessage.State.COMPLETED);
                        }
                        message.reasoning = reasoning.toString();
                        message.tools.addAll(pendingTools);
                        messages.add(message);
                        pendingTools = new ArrayList<>();
                        reasoning.setLength(0);
                    }
                    break;
                }
                case "tool": {
                    String name = Json.str(row, "tool_name");
                    String result = plainText(row.get("content"));
                    // Results are capped at 400 chars; an empty result is stored as null.
                    String preview = result.isEmpty() ? null : BoundedText.cap(result, 400);
                    ToolActivity active = pairedCall(turnCalls, consumed, name, Json.str(row, "tool_call_id"));
                    if (active != null) {
                        active.result = preview;
                        // Consumed calls are skipped by later pairing, so repeated results for the
                        // same tool name fill successive calls in order.
                        consumed.add(active);
                    } else if (name != null) {
                        // A result without a matching call still shows up as its own activity.
                        ToolActivity orphan = new ToolActivity(name, null, "done");
                        orphan.result = preview;
                        // It is not a call of the turn, so no later result pairs with it.
                        // Nameless results with no match are dropped.
                        pendingTools.add(orphan);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Activity after the last answer is flushed with the last message's timestamp, or 0 when
        // there are no messages.
        flushPending(messages, pendingTools, reasoning, messages.isEmpty() ? 0 : messages.get(messages.size() - 1).timestampMillis, "tail");
        return messages;
    }

    /**
     * The pending call this result completes. Exact {@code tool_call_id} pairing is used whenever the
     * result carries one; otherwise the first unconsumed call with a matching name (or any name when the
     * result has none) is taken.
     */
    private static ToolActivity pairedCall(
            List<ToolActivity> pending, Set<ToolActivity> consumed, String name, String callId) {
        // When the result has an id, only an exact id match counts. There is no fallback to name
        // matching, so an unmatched id yields null.
        if (callId != null && !callId.isEmpty()) {
            for (ToolActivity call : pending)
                if (!consumed.contains(call) && callId.equals(call.callId)) return call;
            return null;
        }
        // A nameless result takes the first unconsumed call of any name.
        for (ToolActivity call : pending)
            if (consumed.contains(call)) {
                // already completed
            } else if (name == null || call.name.equals(name)) return call;
        return null;
    }

    /** Emits pending tools and reasoning as an empty assistant row so they are not lost. */
    private static void flushPending(
            List<ChatMessage> messages,
            List<ToolActivity> pendingTools,
            StringBuilder reasoning,
            long timestamp,
            String uniquifier) {
        // No-op when nothing is pending, so no empty anchor rows are added.
        if (pendingTools.isEmpty() && reasoning.length() == 0) return;
        // The id includes the current message count to stay unique, e.g. "activity-row-3-5" for a
        // flush before the user row "row-3" with 5 messages already emitted.
        ChatMessage anchor = new ChatMessage("activity-" + uniquifier + "-" + messages.size(),
                ChatMessage.Role.ASSISTANT, "", timestamp, ChatMessage.State.COMPLETED);
        anchor.reasoning = reasoning.toString();
        anchor.tools.addAll(pendingTools);
        messages.add(anchor);
        // Cleared in place because the caller keeps using the same list and builder.
        pendingTools.clear();
        reasoning.setLength(0);
    }

    /**
     * Extracts a user turn's rendered text and a count of its pictures.
     *
     * <p>Lines starting with {@code [LIVE-TIME]} are dropped, and {@code [screenshot]} / {@code [image]}
     * label lines are counted as pictures instead of being shown as text.
     */
    public static Object[] userContent(Object value) {
        List<String> lines = new ArrayList<>();
        List<Object> parts = Json.asArray(value);
        int pictures = 0;
        if (parts != null) {
            for (Object part : parts) {
                Map<String, Object> object = Json.asObject(part);
                if (object == null) continue;
                String text = Json.str(object, "text");
                // The -1 limit keeps trailing empty strings, so blank lines inside the text
                // survive. Only the outer result is trimmed.
                if (text != null) for (String line : text.split("\n", -1)) lines.add(line);
                String type = Json.str(object, "type");
                if (type != null && type.contains("image")) pictures++;
            }
        } else if (value instanceof String) {
            for (String line : ((String) value).split("\n", -1)) lines.add(line);
        }
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[LIVE-TIME]")) continue;
            if (trimmed.equals("[screenshot]") || trimmed.equals("[image]")) {
                pictures++;
                continue;
            }
            if (out.length() > 0) out.append('\n');
            // The untrimmed line is appended so indentation inside kept lines is preserved.
            out.append(line);
        }
        return new Object[] {out.toString().trim(), pictures};
    }

    /** Produces a copyable plain-text representation for normal or multimodal content parts. */
    public static String plainText(Object value) {
        // Values that are neither a string nor an array give "". Parts without text, such as
        // images, contribute nothing.
        if (value instanceof String) return (String) value;
        List<Object> parts = Json.asArray(value);
        if (parts == null) return "";
        StringBuilder builder = new StringBuilder();
        for (Object raw : parts) {
            Map<String, Object> part = Json.asObject(raw);
            String text = Json.str(part, "text");
            if (text != null) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(text);
            }
        }
        return builder.toString();
    }

    /** Echoes the argument JSON (capped at 160 chars), eliding empty or {@code {}} arguments. */
    private static String argumentPreview(Object value) {
        // Non-string arguments yield no preview.
        if (!(value instanceof String)) return null;
        String text = (String) value;
        if (text.isEmpty() || text.equals("{}")) return null;
        return BoundedText.cap(text, 160);
    }
}
