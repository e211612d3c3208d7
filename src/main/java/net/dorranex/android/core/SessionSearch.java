package net.dorranex.android.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Accent- and case-insensitive search over loaded sessions. */
public final class SessionSearch {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    private SessionSearch() {}

    /** Lower case with Locale.ROOT and accents dropped ("Café" reads "cafe"); whitespace is kept. */
    public static String fold(String text) {
        return MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The sessions, in order, whose title or preview holds every token of the query; a blank
     * query keeps them all.
     */
    public static List<ChatSession> filter(List<ChatSession> sessions, String query) {
        String needle = fold(query).trim();
        if (needle.isEmpty()) return new ArrayList<>(sessions);
        String[] tokens = needle.split("\\s+");
        List<ChatSession> out = new ArrayList<>();
        sessionLoop:
        for (ChatSession session : sessions) {
            String hay = fold((session.title == null ? "" : session.title) + " "
                    + (session.preview == null ? "" : session.preview));
            for (String token : tokens) if (!hay.contains(token)) continue sessionLoop;
            out.add(session);
        }
        return out;
    }
}
