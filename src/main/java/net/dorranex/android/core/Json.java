/*
 * Reads JSON text into plain Java values and writes Java values back out as JSON text. Parsing
 * runs through a private recursive-descent Reader that moves one cursor through the string:
 * value() picks a branch from the next character, and each branch consumes its token and leaves
 * the cursor just past it. write walks a value tree recursively, turning maps into objects, other
 * Iterables into arrays, and any unknown type into a string from its toString. The static getters
 * and casts let callers pick typed pieces out of a parsed tree without checking each type
 * themselves.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer. Objects read as LinkedHashMap, arrays as ArrayList, integers as
 * Long, other numbers as Double. The typed getters return null for a missing or mistyped value.
 */
public final class Json {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private Json() {}

    /**
     * Throws for null text, for any syntax error and for anything but whitespace after the top
     * value. For "  {} x" the object ends at 4, skipSpace moves to 5, and 5 differs from the
     * length 6, so the error reads "Unexpected trailing text at 5".
     */
    public static Object parse(String text) throws JsonException {
        if (text == null) throw new JsonException("No JSON text");
        Reader reader = new Reader(text);
        reader.skipSpace();
        Object value = reader.value();
        reader.skipSpace();
        if (reader.pos != text.length()) throw reader.error("Unexpected trailing text");
        return value;
    }

    /** The object in the text, or null when the text is blank, malformed or not an object. */
    public static Map<String, Object> parseObject(String text) {
        // Blank text returns at once; a parse error or a top value that is not an object also
        // comes back as null rather than an exception.
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return asObject(parse(text));
        } catch (JsonException e) {
            return null;
        }
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    /**
     * A null map, a missing key or a non-string value all give null.
     */
    public static String str(Map<String, Object> object, String key) {
        Object value = object == null ? null : object.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Same lookup as str; a JSON true or false arrives as Boolean.
     */
    public static Boolean bool(Map<String, Object> object, String key) {
        Object value = object == null ? null : object.get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** A Long for an integral number, else null. */
    public static Long integer(Object value) {
        if (value instanceof Long) return (Long) value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // A Double 3.0 passes the rint test and returns 3; 3.5 fails it, and so does NaN
            // because NaN never equals itself, so both return null.
            if (d == Math.rint(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) return (long) d;
        }
        return null;
    }

    /**
     * Any Number widens to double, so a parsed Long 5 returns 5.0.
     */
    public static Double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /**
     * Unchecked cast: entry types are not verified, which matches maps built by the Reader because
     * their keys are always Strings.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asObject(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asArray(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /**
     * The branch order matters: Double and Float are tested before the general Number branch so
     * fractions are not cut by longValue, and Map is tested before Iterable.
     */
    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote((String) value, out);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or Infinity, so both are written as null; 1e20 is written as
            // "1.0E20", which is still a valid JSON number.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(d));
        } else if (value instanceof Number) {
            out.append(((Number) value).longValue());
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Map keys of any type are written through String.valueOf, so an Integer key 7
                // becomes "7".
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(item, out);
            }
            out.append(']');
        } else {
            quote(value.toString(), out);
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /**
     * One Reader per parse; pos is its only state, and every method starts reading at pos and
     * leaves it past what it consumed.
     */
    private static final class Reader {
        final String text;
        int pos;

        Reader(String text) {
            this.text = text;
        }

        /**
         * The message carries the current offset so a failure can be located in the text.
         */
        JsonException error(String message) {
            return new JsonException(message + " at " + pos);
        }

        void skipSpace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        }

        /**
         * Consumes one character and throws at the end of the text, which is what ends every loop
         * over truncated input.
         */
        char next() throws JsonException {
            if (pos >= text.length()) throw error("Unexpected end of JSON");
            return text.charAt(pos++);
        }

        /**
         * The literal must match exactly at pos, so "tru" or "nul" fails.
         */
        void expect(String word) throws JsonException {
            if (!text.startsWith(word, pos)) throw error("Expected " + word);
            pos += word.length();
        }

        /**
         * Looks at the next character without consuming it; the chosen branch does the consuming.
         */
        Object value() throws JsonException {
            if (pos >= text.length()) throw error("Unexpected end of JSON");
            char c = text.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': expect("true"); return Boolean.TRUE;
                case 'f': expect("false"); return Boolean.FALSE;
                case 'n': expect("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("Unexpected character '" + c + "'");
            }
        }

        Map<String, Object> object() throws JsonException {
            Map<String, Object> map = new LinkedHashMap<>();
            // Skips the opening brace that value() only looked at.
            pos++;
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == '}') { pos++; return map; }
            while (true) {
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '"') throw error("Expected a key");
                String key = string();
                skipSpace();
                if (next() != ':') throw error("Expected ':'");
                skipSpace();
                // A repeated key replaces the earlier value but keeps the earlier position in the
                // LinkedHashMap.
                map.put(key, value());
                skipSpace();
                char c = next();
                if (c == '}') return map;
                // A trailing comma as in {"a":1,} loops back and fails with "Expected a key".
                if (c != ',') throw error("Expected ',' or '}'");
            }
        }

        List<Object> array() throws JsonException {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ']') { pos++; return list; }
            while (true) {
                skipSpace();
                // A trailing comma as in [1,] reaches value() at ']' and fails with "Unexpected
                // character".
                list.add(value());
                skipSpace();
                char c = next();
                if (c == ']') return list;
                if (c != ',') throw error("Expected ',' or ']'");
            }
        }

        String string() throws JsonException {
            // Skips the opening quote; the closing quote ends the loop.
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return out.toString();
                // Raw control characters must arrive escaped.
                if (c < 0x20) throw error("Control character in string");
                if (c != '\\') { out.append(c); continue; }
                char e = next();
                switch (e) {
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error("Unexpected end of JSON");
                        try {
                            // Four hex digits make one UTF-16 unit, so a character outside the BMP
                            // arrives as two escapes that are appended in turn.
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("Bad unicode escape");
                        }
                        pos += 4;
                        break;
                    default: throw error("Bad escape");
                }
            }
        }

        /**
         * Scans a greedy run of digits and number punctuation, then parses it; the run counts as
         * integral only when nothing but digits follows the optional minus.
         */
        Object number() throws JsonException {
            int start = pos;
            if (text.charAt(pos) == '-') pos++;
            boolean integral = true;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c >= '0' && c <= '9') pos++;
                else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') { integral = false; pos++; }
                else break;
            }
            String digits = text.substring(start, pos);
            try {
                // "42" becomes Long 42; "12345678901234567890" overflows a long and is read below
                // as the Double 1.2345678901234567E19.
                if (integral) return Long.parseLong(digits);
            } catch (NumberFormatException tooLong) {
                // Integers beyond a long are read as doubles below.
            }
            try {
                return Double.parseDouble(digits);
            } catch (NumberFormatException e) {
                // A lone "-" fails both parses and ends here.
                throw error("Bad number");
            }
        }
    }

    /**
     * A checked exception, so callers of parse must handle malformed text.
     */
    public static final class JsonException extends Exception {
        public JsonException(String message) {
            super(message);
        }
    }
}
