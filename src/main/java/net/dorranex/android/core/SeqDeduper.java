package net.dorranex.android.core;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Bounded de-duplication of sequence numbers. Values at or below the baseline are rejected.
 * Higher values advance the head, while a retained set of recent values catches duplicates
 * that arrive out of order within the window.
 */
public final class SeqDeduper {
    public static final int WINDOW = 512;
    private final int baseline;
    private int highest;
    private final Set<Integer> recent = new LinkedHashSet<>();

    private SeqDeduper(int baseline) {
        this.baseline = baseline;
        this.highest = baseline;
    }

    /** Creates a deduper that rejects any sequence at or below the given baseline. */
    public static SeqDeduper resumedFrom(int headSeq) {
        return new SeqDeduper(headSeq);
    }

    public int highest() {
        return highest;
    }

    public int trackedCount() {
        return recent.size();
    }

    public boolean accept(Integer seq) {
        // A missing sequence number cannot be checked, so it is always accepted and never
        // recorded.
        if (seq == null) return true;
        int value = seq;
        if (value <= baseline) return false;
        if (value > highest) {
            highest = value;
            remember(value);
            return true;
        }
        // Values at or beyond WINDOW below the head are rejected even if unseen, e.g. with head
        // 1000, anything up to 488.
        if (value <= highest - WINDOW || recent.contains(value)) return false;
        remember(value);
        return true;
    }

    /**
     * Once the set exceeds WINDOW, this evicts the oldest insertion, not the smallest value.
     */
    private void remember(int value) {
        recent.add(value);
        if (recent.size() > WINDOW) {
            Iterator<Integer> iterator = recent.iterator();
            iterator.next();
            iterator.remove();
        }
    }
}
