package net.dorranex.android.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Incremental Server-Sent-Events parser: a line-level core plus a blocking InputStream
 * driver. A partial UTF-8 sequence at a read boundary must survive, so text is decoded per
 * complete LINE (split only on byte 0x0A, which can never occur inside a multi-byte UTF-8
 * sequence).
 * <p>
 * Lines are byte-bounded: one line past {@link #MAX_LINE_BYTES} throws IOException on the
 * reader path. An event's data is bounded too, at {@link #MAX_EVENT_CHARS}: one over-long
 * event is DROPPED rather than failing the stream, and its data is released as soon as it
 * overflows instead of being accumulated.
 * <p>
 * Line handling follows the SSE spec: strip one trailing CR, empty line dispatches a
 * buffered event, lines starting with ':' are comments, otherwise field:value with at most
 * one leading space removed from the value. Unknown fields are ignored; a bare event-name or
 * id never dispatches on its own. An id containing NUL is ignored.
 */
public final class SseParser {
    /** Maximum size (in chars) buffered into the data field of ONE event; about four million. */
    public static final int MAX_EVENT_CHARS = 4 * 1024 * 1024;
    /** Maximum number of BYTES accepted for ONE line before the stream fails; 4 MiB. */
    public static final int MAX_LINE_BYTES = 4 * 1024 * 1024;

    private String name;
    private String id;
    private StringBuilder data;
    private int dataChars;

    /**
     * Consume one line (without its terminator). Returns the completed event when the line is
     * the blank dispatch delimiter and a data buffer has been accumulated, else null.
     */
    public SseEvent consume(String rawLine) {
        String line = rawLine.endsWith("\r")
                ? rawLine.substring(0, rawLine.length() - 1) : rawLine;
        if (line.isEmpty()) return flush();
        if (line.charAt(0) == ':') return null;

        String field;
        String value;
        int colon = line.indexOf(':');
        if (colon >= 0) {
            field = line.substring(0, colon);
            String rest = line.substring(colon + 1);
            if (rest.startsWith(" ")) rest = rest.substring(1);
            value = rest;
        } else {
            field = line;
            value = "";
        }

        switch (field) {
            case "event":
                name = value;
                break;
            case "data":
                // Bound the whole event as it accumulates. On overflow the partial buffer
                // is released and the event dropped; later data lines no-op until the next
                // blank-line boundary resets the event.
                if (dataChars + value.length() > MAX_EVENT_CHARS) {
                    data = null;
                    dataChars = MAX_EVENT_CHARS + 1;
                } else {
                    if (data == null) data = new StringBuilder();
                    else data.append('\n');
                    data.append(value);
                    dataChars += value.length() + 1;
                }
                break;
            case "id":
                if (value.indexOf('\u0000') < 0) id = value;
                break;
            default:
                break;
        }
        return null;
    }

    /** Dispatch whatever is buffered (also used at end-of-stream), then reset. */
    public SseEvent flush() {
        SseEvent event = data != null ? new SseEvent(name, data.toString(), id) : null;
        name = null;
        id = null;
        data = null;
        dataChars = 0;
        return event;
    }

    public interface Sink {
        /** Returns false to stop reading early. */
        boolean onEvent(SseEvent event);
    }

    /** Drive the parser from a raw byte stream until EOF, an oversized line, or sink stop. */
    public static void read(InputStream in, Sink sink) throws IOException {
        SseParser parser = new SseParser();
        ByteArrayOutputStream line = new ByteArrayOutputStream(256);
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            for (int i = 0; i < n; i++) {
                byte b = buf[i];
                if (b == '\n') {
                    String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                    line.reset();
                    SseEvent event = parser.consume(text);
                    if (event != null && !sink.onEvent(event)) return;
                } else {
                    if (line.size() >= MAX_LINE_BYTES) throw new IOException("SSE line too long");
                    line.write(b);
                }
            }
        }
        if (line.size() > 0) {
            SseEvent event = parser.consume(new String(line.toByteArray(), StandardCharsets.UTF_8));
            if (event != null && !sink.onEvent(event)) return;
        }
        SseEvent tail = parser.flush();
        if (tail != null) sink.onEvent(tail);
    }
}
