package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class BriefingDigest {
    public static final String SOURCES_NOTE = "Some sources weren't available when this was written.";

    private static final String BOLD_HEADING = "^(?:\\*\\*|__)(?![^*_]*[.!?](?:\\*\\*|__|\\s))(?![^*_]*:\\s\\S)[^*_]+(?:\\*\\*|__):?$";

    private static final Set<String> STUB_DANGLING = set("and", "or", "to", "of", "in", "at", "on", "from", "with", "for",
            "by", "via", "see", "open", "run", "read", "check", "view", "use", "the", "a", "an");

    private static final Set<String> STUB_FRAGMENT_STARTS = set("does", "is", "was", "has", "holds", "returns", "are",
            "were", "will", "can", "not", "exists", "went", "looks");

    private static final Set<String> EXACT_EMPTY = set("none", "nothing", "n/a", "na", "no", "nil", "all clear",
            "nothing new", "nothing to report", "nothing urgent", "nothing needs you", "no change", "no changes");

    public static final int MAX_LINES = 5;
    public static final int MAX_LENGTH = 140;
    public static final int MAX_MORE = 25;
    static final int MAX_SCAN = 12;

    private static final String ISO_DATE = "20\\d\\d-\\d\\d-\\d\\d";
    private static final String CLOCK = "\\d{1,2}:\\d{2}(?::\\d{2})?\\s?(?:[AaPp][Mm])?\\s?(?:PDT|PST|PT|UTC)\\b";
    private static final String ID_TOKEN = "(?:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}|[0-9a-f]{12,}|[A-Za-z]\\d{12,})";
    private static final String ID_LABEL = "(?:draft id|message id|session id|job id|run id|id|message|draft|session|job|thread|run|commit|sha)";
    private static final Set<String> SENTENCE_ABBREVIATIONS = set("mr", "mrs", "ms", "dr", "vs", "e.g", "i.e", "etc",
            "inc", "no", "approx", "st", "jan", "feb", "mar", "apr", "jun", "jul", "aug", "sep", "sept", "oct", "nov",
            "dec");

    private static final String PRIORITY_NEEDS = "\\b(?:needs? (?:you|your|me|morgan|a decision|action|approval|attention)|reply owed|owed|(?:next|top|recommended|required) action|decision|approve|approval|overdue|due (?:today|tomorrow)|urgent|blocked|failing|failed|failure|down|verify|confirm|review|deadline|expires?|unpaid|declined|alert|warning|risk|bounced?)\\b|^action\\b";
    private static final String PRIORITY_CALM = "\\b(?:all (?:green|clear|ok|good)|healthy|unchanged|no change|no action|nothing (?:to do|needed)|passing|up and running)\\b";

    private static final String PANEL_MARKER = "MESH_PANEL";

    public final List<String> lines; // leading items, priority-ordered
    public final List<String> more;  // overflow after lines, same order, bounded
    /** A source was unavailable when the briefing was written. */
    public final boolean incomplete;

    private BriefingDigest(List<String> lines, List<String> more, boolean incomplete) {
        this.lines = Collections.unmodifiableList(lines);
        this.more = Collections.unmodifiableList(more);
        this.incomplete = incomplete;
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    public boolean hasMore() {
        return !more.isEmpty();
    }

    /**
     * A compact lead summary for a one-line teaser: at most two sentences (the first two lines) within maxLength chars. Returns null when there is nothing worth showing — an empty digest, or only the sources note (which is not content).
     */
    public String summary() {
        return summary(200);
    }

    public String summary(int maxLength) {
        if (lines.isEmpty()) {
            return null;
        }
        String first = lines.get(0);
        if (lines.size() > 1) {
            String twoSentences = terminated(first) + " " + terminated(lines.get(1));
            if (twoSentences.length() <= maxLength) {
                return twoSentences;
            }
        }
        return cut(first, maxLength);
    }

    public static BriefingDigest make(String content, String title) {
        boolean incomplete = content.contains(SOURCES_NOTE);
        List<String> ordered = items(content, title);
        int cut = Math.min(MAX_LINES, ordered.size());
        int moreEnd = Math.min(ordered.size(), cut + MAX_MORE);
        return new BriefingDigest(new ArrayList<>(ordered.subList(0, cut)),
                new ArrayList<>(ordered.subList(cut, moreEnd)), incomplete);
    }

    /**
     * monotonic read watermark — opening an older briefing must never move the mark backward (and unread it).
     */
    public static long markOpened(long current, long opened) {
        return Math.max(opened, current);
    }

    public interface Messages {
        List<ChatMessage> load(String sessionId) throws GatewayException;
    }

    public static final class Briefing {
        public final String sessionId;
        public final String title;
        public final long dateMillis;
        public final BriefingDigest digest;

        Briefing(String sessionId, String title, long dateMillis, BriefingDigest digest) {
            this.sessionId = sessionId;
            this.title = title;
            this.dateMillis = dateMillis;
            this.digest = digest;
        }
    }

    /**
     * Builds the briefing from the last non-empty assistant message of a cron session, or null when the session is
     * excluded, silent or yields no items.
     */
    public static Briefing extract(ChatSession session, List<ChatMessage> messages) {
        if (!"cron".equals(session.source)) {
            return null;
        }
        String name = session.displayTitle();
        if (isExcludedName(name)) {
            return null;
        }
        ChatMessage last = null;
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage m = messages.get(i);
            if (m.role == ChatMessage.Role.ASSISTANT && m.text != null && !m.text.trim().isEmpty()) {
                last = m;
                break;
            }
        }
        if (last == null || isSilence(last.text)) {
            return null;
        }
        String stripped = stripTimestampSuffix(session.title == null ? "" : session.title.trim());
        String title = stripped.isEmpty() ? "Scheduled briefing" : stripped;
        BriefingDigest digest = make(last.text, title);
        if (digest.isEmpty()) {
            return null;
        }
        long date = session.lastActiveMillis > 0 ? session.lastActiveMillis : last.timestampMillis;
        return new Briefing(session.id, title, date, digest);
    }

    public static boolean isUnread(long briefingMillis, long lastReadMillis) {
        return briefingMillis > lastReadMillis;
    }

    public static Briefing newestUnread(List<ChatSession> sessions, long lastReadMillis, Messages messages) {
        List<ChatSession> cron = new ArrayList<>();
        for (ChatSession s : sessions) {
            if ("cron".equals(s.source) && !isExcludedName(s.displayTitle())) {
                cron.add(s);
            }
        }
        cron.sort((a, b) -> Long.compare(b.lastActiveMillis, a.lastActiveMillis));
        int scanned = 0;
        for (ChatSession s : cron) {
            if (scanned++ >= MAX_SCAN || (s.lastActiveMillis > 0 && s.lastActiveMillis <= lastReadMillis)) {
                break;
            }
            List<ChatMessage> msgs;
            try {
                msgs = messages.load(s.id);
            } catch (GatewayException ignored) {
                continue;
            }
            Briefing b = extract(s, msgs);
            if (b != null && isUnread(b.dateMillis, lastReadMillis)) {
                return b;
            }
        }
        return null;
    }

    public static boolean isExcludedName(String displayTitle) {
        String name = displayTitle.toLowerCase(Locale.ROOT).trim();
        if (name.startsWith("x:")) {
            return true;
        }
        for (String hint : AUTOMATION_NAMES) {
            if (name.contains(hint)) {
                return true;
            }
        }
        for (String hint : SYSTEM_NAMES) {
            if (name.contains(hint)) {
                return true;
            }
        }
        return false;
    }

    private static final String[] AUTOMATION_NAMES = {
            "linkedin", "social:", "tower defense", "testflight", "prospector",
            "cold email", "gig and lead", "watch pr", "campsite", "booking bot",
            "tesla", "package and returns", "network security",
    };

    private static final String[] SYSTEM_NAMES = {
            "lan watch", "health check", "daily health", "api health", "monitor",
            "sweep", "watchdog", "audit", "auto-post", "auto post", "fleet",
            "product surface", "sentinel", "tidy", "intake", "builder",
            "maintenance", "verification", "drain", "github green",
            "engine-daily", "product builds",
    };

    private static final String[] SILENCE_MARKERS = {
            "[SILENT]", "SILENT", "NO_REPLY", "NO REPLY",
            "[\u9759\u9ed8]", "\u9759\u9ed8", "[\u6c89\u9ed8]", "\u6c89\u9ed8",
    };

    static boolean isSilence(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        String upper = trimmed.toUpperCase(Locale.ROOT);
        for (String marker : SILENCE_MARKERS) {
            if (marker.startsWith("[") && upper.startsWith(marker)) {
                return true;
            }
        }
        List<String> lineList = new ArrayList<>();
        for (String line : splitLines(trimmed)) {
            if (!line.trim().isEmpty()) {
                lineList.add(line);
            }
        }
        String first = lineList.isEmpty() ? "" : lineList.get(0);
        String last = lineList.isEmpty() ? "" : lineList.get(lineList.size() - 1);
        return isExactMarker(trimmed) || isExactMarker(first) || isExactMarker(last);
    }

    private static boolean isExactMarker(String candidate) {
        String value = candidate.trim();
        if (value.isEmpty() || value.length() > 64) {
            return false;
        }
        String[] forms = {value, trimChars(value, PUNCTUATION).trim()};
        for (String form : forms) {
            String normalized = String.join(" ", form.toUpperCase(Locale.ROOT).trim().split("\\s+"));
            for (String marker : SILENCE_MARKERS) {
                if (marker.equals(normalized)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String stripTimestampSuffix(String title) {
        return title.replaceAll("\\s*·\\s*[A-Z][a-z]{2} \\d{1,2} \\d{2}:\\d{2}$", "");
    }

    private static List<String> items(String content, String title) {
        String[] rawLines = splitLines(stripPanels(content));
        List<Candidate> candidates = new ArrayList<>();
        boolean fence = false;
        for (int index = 0; index < rawLines.length; index++) {
            String line = rawLines[index].trim();
            if (line.startsWith("```")) {
                fence = !fence;
                continue;
            }
            if (fence || line.isEmpty() || isStructure(line) || isNoiseLine(line)) {
                continue;
            }
            boolean isList = isListItem(line);
            if (!isList && isHeadingLabel(line, nextNonEmpty(rawLines, index))) {
                continue;
            }
            String cleaned = clean(line);
            if (cleaned == null || isTitleRepeat(cleaned, title)) {
                continue;
            }
            boolean isStatus = normalized(line).startsWith("state:");
            candidates.add(new Candidate(cleaned, isList, isStatus));
        }
        List<Item> items = new ArrayList<>();
        for (Candidate c : candidates) {
            List<String> variants;
            if (c.isList || c.text.length() <= MAX_LENGTH) {
                variants = Collections.singletonList(c.text);
            } else {
                variants = sentences(c.text);
            }
            for (String variant : variants) {
                String s = cut(trimChars(variant, " \t"), MAX_LENGTH);
                if (countLetters(s) < 3 || BriefingNoise.isPleasantry(s)) {
                    continue;
                }
                if (SOURCES_NOTE.equals(s) || isDuplicate(s, items)) {
                    continue;
                }
                items.add(new Item(s, c.isStatus));
            }
        }
        items.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        List<String> result = new ArrayList<>(items.size());
        for (Item item : items) {
            result.add(item.text);
        }
        return result;
    }

    private static int rank(Item item) {
        int p = priority(item.text);
        if (p == 1 && item.isStatus) {
            return 2;
        }
        return p;
    }

    private static final class Item {
        final String text;
        final boolean isStatus;

        Item(String text, boolean isStatus) {
            this.text = text;
            this.isStatus = isStatus;
        }
    }

    private static final class Candidate {
        final String text;
        final boolean isList;
        final boolean isStatus;

        Candidate(String text, boolean isList, boolean isStatus) {
            this.text = text;
            this.isList = isList;
            this.isStatus = isStatus;
        }
    }

    private static String nextNonEmpty(String[] rawLines, int index) {
        for (int i = index + 1; i < rawLines.length; i++) {
            String candidate = rawLines[i].trim();
            if (!candidate.isEmpty()) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isStructure(String line) {
        if (line.startsWith("#")) {
            return true;
        }
        if (find(line, "^[-*_=—–\\s]{3,}$")) {
            return true;
        }
        if (line.startsWith("|")) {
            return true;
        }
        return line.chars().filter(c -> c == '|').count() >= 2;
    }

    /** Diagnostics, tool output, slash commands, source notes and shell prompts. */
    private static boolean isNoiseLine(String line) {
        if (BriefingNoise.isDiagnostic(line) || BriefingNoise.isRawOutput(line)) {
            return true;
        }
        if (line.startsWith("\u2726")) {
            return true;
        }
        String lower = line.toLowerCase(Locale.ROOT);
        String[] commands = {"/i-have-adhd", "/caveman", "/skill:"};
        for (String command : commands) {
            if (lower.startsWith(command)) {
                return true;
            }
        }
        String value = normalized(line);
        String[] prefixes = {"source:", "sources:", "source ", "full report", "full file", "full text",
                "full output", "full transcript", "full live transcript", "complete report", "draft id",
                "display_url", "run time", "job id", "prompt characters", "tool:", "tool call", "tool output",
                "exit code", "stdout", "stderr", "command:", "traceback", "[tool", "[cron_failure",
        };
        for (String prefix : prefixes) {
            if (value.startsWith(prefix)) {
                return true;
            }
        }
        return line.startsWith("$ ") || line.startsWith(">>> ");
    }

    private static final class BriefingNoise {
        static boolean isDiagnostic(String line) {
            String s = normalized(line);
            return s.startsWith("coverage:")
                    || s.contains("usable response data")
                    || s.contains("skill(s) not found")
                    || s.contains("skills not found")
                    || s.startsWith("skipped") && s.contains("skill");
        }

        static boolean isRawOutput(String line) {
            String s = normalized(line);
            if (s.equals("silent") || s.contains("[silent]")) {
                return true;
            }
            String[] rawMarkers = {"blocked_config", "provider credential", "hermes_",
                    "knowledge_search", "traceback (most recent",
            };
            for (String marker : rawMarkers) {
                if (s.contains(marker)) {
                    return true;
                }
            }
            return false;
        }

        static boolean isPleasantry(String line) {
            String value = trimChars(normalized(line), " .!,:;-\u2013\u2014");
            if (value.isEmpty()) {
                return false;
            }
            int words = countSpaceTokens(value);
            String[] starters = {
                    "^(good (morning|afternoon|evening|day)|hello|hi|hey|greetings|welcome( back)?)\\b",
                    "\\bhope (you|your|this|that|it)\\b",
                    "^here('s| is| are) (your|the|a|an|today's)\\b.{0,40}\\b(briefing|brief|summary|digest|update|recap|rundown|overview|report)\\b",
                    "^(have a|enjoy your|let's (get|dive|start|begin)|i('ve| have) (put together|prepared|gathered|pulled together|compiled))\\b",
                    "^(sure|certainly|of course|absolutely|no problem|great|okay|ok)\\b",
            };
            for (String pattern : starters) {
                if (find(value, pattern)) {
                    return true;
                }
            }
            if (words <= 8 && find(value,
                    "^(a|an) (clear|calm|fresh|gentle|quiet|good|great|bright|new|steady|focused|simple) (start|day|morning|evening|week|beginning)\\b")) {
                return true;
            }
            String trimmedRaw = line.trim();
            return trimmedRaw.endsWith("!") && words <= 3 && !hasDigit(trimmedRaw);
        }
    }

    private static boolean isListItem(String line) {
        return find(line, "^(?:[-*•–]|\\d{1,2}[.)])\\s+\\S");
    }

    private static boolean isHeadingLabel(String line, String nextLine) {
        int words = countWords(line);
        if (line.endsWith(":") && words <= 8) {
            return true;
        }
        if (find(line, BOLD_HEADING) && words <= 8) {
            return true;
        }
        String core = trimChars(line, "*_ ");
        return words <= 6
                && !core.isEmpty()
                && nextLine != null
                && isListItem(nextLine)
                && ".!?".indexOf(core.charAt(core.length() - 1)) < 0;
    }

    private static boolean isTitleRepeat(String line, String title) {
        List<String> lineWords = wordList(line);
        List<String> titleWords = wordList(stripSuffixDate(title));
        if (titleWords.isEmpty() || lineWords.size() > titleWords.size() + 5) {
            return false;
        }
        if (lineWords.size() < titleWords.size()) {
            return false;
        }
        return lineWords.subList(0, titleWords.size()).equals(titleWords);
    }

    private static String stripSuffixDate(String title) {
        return title.replaceAll("\\s*·\\s*[A-Z][a-z]{2} \\d{1,2} \\d{2}:\\d{2}$", "");
    }

    private static String clean(String raw) {
        String value = raw
                .replaceAll("^(?:[-*•–]|\\d{1,2}[.)])\\s+", "")
                .replaceAll("^\\[[ xX]\\]\\s*", "")
                .replaceAll("!?\\[([^\\]]*)\\]\\((?:[^)]*)\\)", "$1");
        String unlinked = value;
        value = value.replaceAll(
                "`[^`]*(?:[/~\\\\]|\\s--?\\w|\\.(?:md|json|sqlite|log|txt|py|sh|csv|yml|yaml|db|swift)\\b|^[0-9a-f]{8,}$)[^`]*`",
                "");
        value = value.replace("`", "");
        value = value.replaceAll("(?i)(?:\\b(?:at|on|via|see|from)\\s+)?(?:https?|file|mailto):[^\\s)>\\]]+", "");
        value = value.replaceAll("(?i)(?:\\b(?:at|on|via|see|from)\\s+)?\\bwww\\.[^\\s)>\\]]+", "");
        value = value.replaceAll(
                "(?i)\\(?\\b(?:saved to|written to|available at)\\s+(?:~|/home|/Users|/tmp)/(?:[^\\s)]*[^\\s).,;:!?])?\\)?",
                "");
        value = value.replaceAll(
                "(?i)(?:\\b(?:at|in|see|from)\\s+)?(?<![\\w/])(?:~|/home|/Users|/tmp|/var|/opt|/etc|/run|/srv)/(?:[^\\s)]*[^\\s).,;:!?])?",
                "");
        value = value.replaceAll("\\b[\\w.-]+(?:/[\\w.-]+)+\\.[A-Za-z]{2,5}\\b", "");
        value = value.replaceAll("\\b[\\w-]+\\.(?:md|json|sqlite|log|py|sh|csv|yml|yaml|db)\\b", "");
        boolean nothingStripped = value.equals(unlinked);
        value = value.replaceAll("(?:\\[\\d{1,3}\\])+", "");
        value = value.replaceAll(
                "\\[[^\\]]*\\b(?:" + ISO_DATE + "|" + CLOCK + "|PDT|PST|UTC)[^\\]]*\\]", "");
        value = value.replaceAll(
                "\\([^)]*\\b(?:" + ISO_DATE + "|" + CLOCK + "|PDT|PST|UTC)\\b[^)]*\\)", "");
        value = value.replaceAll(
                "\\b" + ISO_DATE + "(?:[ T]\\d{1,2}:\\d{2}(?::\\d{2})?)?(?:\\s?(?:PDT|PST|PT|UTC|Z)\\b)?",
                "");
        value = value.replaceAll("\\b" + CLOCK, "");
        value = value.replaceAll(
                "(?i)\\(\\s*(?:(?:" + ID_LABEL + ")\\s*)?[:#]?\\s*" + ID_TOKEN + "\\s*\\)", "");
        value = value.replaceAll(
                "(?i)\\b" + ID_LABEL + "\\s*[:#]?\\s*" + ID_TOKEN + "\\b", "");
        value = value.replaceAll("\\b" + ID_TOKEN + "\\b", "");
        value = value.replaceAll("(?i)\\b(?:as of|dated|since|at|on|about|around|approx\\.?)\\s*(?=\\s*[,;:.!?)]|\\s*$)", "");
        value = value.replaceAll("(\\*\\*|__|\\*)", "");
        boolean stateLabel = find(value, "(?i)^state:\\s*");
        value = value.replaceAll("(?i)^state:\\s*", "");
        value = value.replaceAll("(?i)[\\s,;]*\\bsources?:\\s.*$", "");
        value = value.replaceAll("\\(\\s*[,;]?\\s*\\)|\\[\\s*[,;]?\\s*\\]", "");
        value = value.replaceAll("\\s+", " ");
        value = value.replaceAll("\\s+([,.;:!?])", "$1");
        value = value.replaceAll("([,;:])\\s*(?=[,;:.!?])", "");
        value = value.replaceAll("^[\\s,;:–—.\\-]+", "");
        value = value.replaceAll("[\\s,;:–—\\-]+$", "").trim();
        if (!nothingStripped) {
            value = droppingStubs(value);
        }
        if (stateLabel && !value.isEmpty() && Character.isLowerCase(value.charAt(0))) {
            value = Character.toUpperCase(value.charAt(0)) + value.substring(1);
        }
        if (countLetters(value) < 2 || isEmptyStatement(value)) {
            return null;
        }
        return value;
    }

    private static String droppingStubs(String text) {
        List<String> kept = new ArrayList<>();
        for (String sentence : sentences(text)) {
            String body = trimChars(sentence, " .!?,;:");
            int colon = body.indexOf(':');
            if (colon >= 0 && colon <= 30) {
                String after = firstSpaceToken(body.substring(colon + 1).trim());
                if (after != null && STUB_FRAGMENT_STARTS.contains(after.toLowerCase(Locale.ROOT))) {
                    continue;
                }
            }
            List<String> words = wordList(body);
            if (words.isEmpty()) {
                continue;
            }
            if (STUB_DANGLING.contains(words.get(words.size() - 1))) {
                continue;
            }
            if (STUB_FRAGMENT_STARTS.contains(words.get(0))) {
                continue;
            }
            kept.add(sentence);
        }
        return String.join(" ", kept);
    }

    private static boolean isEmptyStatement(String text) {
        int colon = text.indexOf(':');
        String body = colon >= 0 && colon <= 40 ? text.substring(colon + 1) : text;
        String value = trimChars(body.toLowerCase(Locale.ROOT), " .!—–-");
        if (value.isEmpty()) {
            return true;
        }
        String[] prefixes = {"none required", "none needed", "nothing required", "nothing needed", "no action"};
        for (String prefix : prefixes) {
            if (value.startsWith(prefix)) {
                return true;
            }
        }
        if (EXACT_EMPTY.contains(value)) {
            return true;
        }
        return find(value,
                "^no (?:new |open |urgent |pending )?(?:items?|updates?|changes?|issues?|alerts?|messages?|leads?|reviews?|invoices?|events?)(?: today| found| to report)?$");
    }

    private static int priority(String text) {
        String value = text.toLowerCase(Locale.ROOT);
        if (find(value, PRIORITY_NEEDS)) {
            return 0;
        }
        if (find(value, PRIORITY_CALM)) {
            return 2;
        }
        return 1;
    }

    private static boolean isDuplicate(String candidate, List<Item> items) {
        String key = key(candidate);
        if (key.isEmpty()) {
            return true;
        }
        Set<String> words = wordSet(candidate);
        for (Item item : items) {
            String existingKey = key(item.text);
            if (existingKey.equals(key)) {
                return true;
            }
            if (Math.min(existingKey.length(), key.length()) >= 24) {
                if (existingKey.contains(key) || key.contains(existingKey)) {
                    return true;
                }
            }
            Set<String> existingWords = wordSet(item.text);
            if (Math.min(existingWords.size(), words.size()) >= 4
                    && overlap(existingWords, words) >= 0.8) {
                return true;
            }
        }
        return false;
    }

    private static String key(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static List<String> wordList(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static Set<String> wordSet(String text) {
        return new HashSet<>(wordList(text));
    }

    private static double overlap(Set<String> a, Set<String> b) {
        Set<String> union = new HashSet<>(a);
        union.addAll(b);
        if (union.isEmpty()) {
            return 0;
        }
        Set<String> intersection = new HashSet<>(a);
        intersection.retainAll(b);
        return (double) intersection.size() / union.size();
    }

    private static boolean endsSentence(String value) {
        if (value.isEmpty()) {
            return true;
        }
        return ".!?…".indexOf(value.charAt(value.length() - 1)) >= 0;
    }

    private static String terminated(String value) {
        return endsSentence(value) ? value : value + ".";
    }

    static List<String> sentences(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        List<String> result = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < length; index++) {
            char c = chars[index];
            if (".!?".indexOf(c) < 0 || index + 2 >= length || chars[index + 1] != ' ') {
                continue;
            }
            char next = chars[index + 2];
            int tokenStart = index;
            while (tokenStart > start
                    && (Character.isLetter(chars[tokenStart - 1]) || chars[tokenStart - 1] == '.')) {
                tokenStart--;
            }
            String token = new String(chars, tokenStart, index - tokenStart).toLowerCase(Locale.ROOT);
            boolean continues = c == '.'
                    && (SENTENCE_ABBREVIATIONS.contains(token) || token.length() == 1);
            if (!(Character.isUpperCase(next) || Character.isDigit(next)
                    || "\"'“‘([".indexOf(next) >= 0)) {
                continue;
            }
            if (continues) {
                continue;
            }
            result.add(new String(chars, start, index - start + 1).trim());
            start = index + 1;
        }
        String tail = new String(chars, start, length - start).trim();
        if (!tail.isEmpty()) {
            result.add(tail);
        }
        if (result.isEmpty()) {
            return Collections.singletonList(text);
        }
        return result;
    }

    static String cut(String value, int limit) {
        if (value.length() <= limit) {
            return value;
        }
        String head = value.substring(0, limit);
        int space = head.lastIndexOf(' ');
        String clipped = space >= 0 ? head.substring(0, space) : head;
        return trimChars(clipped, " ,;:-–—");
    }

    static String stripPanels(String content) {
        String[] rawLines = splitLines(content);
        Map<Integer, Integer> pairs = fencePairs(rawLines);
        List<String> kept = new ArrayList<>();
        boolean changed = false;
        int index = 0;
        while (index < rawLines.length) {
            Integer close = pairs.get(index);
            if (close != null && fenceHoldsOnlyMarkers(rawLines, index, close)) {
                changed = true;
                index = close + 1;
                continue;
            }
            if (markerBody(rawLines[index]) != null) {
                changed = true;
            } else {
                kept.add(rawLines[index]);
            }
            index++;
        }
        while (!kept.isEmpty() && kept.get(kept.size() - 1).trim().isEmpty()) {
            kept.remove(kept.size() - 1);
            changed = true;
        }
        return changed ? String.join("\n", kept) : content;
    }

    private static String markerBody(String rawLine) {
        String value = trimChars(rawLine, " \t`");
        if (!value.startsWith(PANEL_MARKER)) {
            return null;
        }
        String rest = value.substring(PANEL_MARKER.length());
        if (!rest.isEmpty() && (Character.isLetterOrDigit(rest.charAt(0)) || rest.charAt(0) == '_')) {
            return null;
        }
        int index = 0;
        while (index < rest.length() && (rest.charAt(index) == ':' || rest.charAt(index) == ' '
                || rest.charAt(index) == '\t')) {
            index++;
        }
        return rest.substring(index);
    }

    private static boolean isFence(String rawLine) {
        return rawLine.trim().startsWith("```");
    }

    private static Map<Integer, Integer> fencePairs(String[] rawLines) {
        Map<Integer, Integer> pairs = new HashMap<>();
        Integer open = null;
        for (int index = 0; index < rawLines.length; index++) {
            if (!isFence(rawLines[index])) {
                continue;
            }
            if (open != null) {
                pairs.put(open, index);
                open = null;
            } else {
                open = index;
            }
        }
        return pairs;
    }

    private static boolean fenceHoldsOnlyMarkers(String[] rawLines, int open, int close) {
        String opener = rawLines[open].trim();
        int backticks = 0;
        while (backticks < opener.length() && opener.charAt(backticks) == '`') {
            backticks++;
        }
        for (char c : opener.substring(backticks).toCharArray()) {
            if (!Character.isLetter(c)) {
                return false;
            }
        }
        for (char c : rawLines[close].trim().toCharArray()) {
            if (c != '`') {
                return false;
            }
        }
        boolean markerSeen = false;
        for (int index = open + 1; index < close; index++) {
            String line = rawLines[index].trim();
            if (line.isEmpty()) {
                continue;
            }
            if (markerBody(rawLines[index]) == null) {
                return false;
            }
            markerSeen = true;
        }
        return markerSeen;
    }

    private static String normalized(String line) {
        String value = line.trim().replaceAll("[*_`>#]", "");
        int start = 0;
        while (start < value.length()
                && !Character.isLetterOrDigit(value.charAt(start))
                && value.charAt(start) != '[') {
            start++;
        }
        return value.substring(start).toLowerCase(Locale.ROOT).trim();
    }

    private static String[] splitLines(String text) {
        return text.split("\\r\\n|[\\n\\r\\u000B\\u000C\\u0085\\u2028\\u2029]", -1);
    }

    private static boolean find(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }

    private static boolean hasDigit(String text) {
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                return true;
            }
        }
        return false;
    }

    private static int countLetters(String text) {
        int count = 0;
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) {
                count++;
            }
        }
        return count;
    }

    private static int countWords(String text) {
        return countSpaceTokens(text.trim().replaceAll("\\s+", " "));
    }

    private static int countSpaceTokens(String text) {
        int count = 0;
        for (String token : text.split(" ")) {
            if (!token.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private static String firstSpaceToken(String text) {
        for (String token : text.split(" ")) {
            if (!token.isEmpty()) {
                return token;
            }
        }
        return null;
    }

    private static final String PUNCTUATION = "!\"#$%&'()*+,-./:;<=>?@\\^_`{|}~";

    private static String trimChars(String value, String chars) {
        int start = 0;
        int end = value.length();
        while (start < end && chars.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(value.charAt(end - 1)) >= 0) {
            end--;
        }
        return value.substring(start, end);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
