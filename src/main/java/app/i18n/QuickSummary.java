/*
 * Immutable value holder for a quick summary: title, duration, description and chapter list.
 * Equality, hash and text form cover all four fields.
 */
package app.i18n;

import java.util.ArrayList;

/** 빠른 요약 결과 — 제목·길이·개요·챕터. */
public final class QuickSummary {
    public final String title;
    public final double dur;
    public final String desc;
    public final ArrayList chapters;

    public QuickSummary(String title, double dur, String desc, ArrayList chapters) {
        this.title = title;
        this.dur = dur;
        this.desc = desc;
        this.chapters = chapters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuickSummary)) return false;
        final QuickSummary other = (QuickSummary) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This keeps
        // equals consistent with Double.hashCode. All three reference fields must be non-null, or
        // equals and hashCode throw.
        return title.equals(other.title) && Double.compare(dur, other.dur) == 0
                && desc.equals(other.desc) && chapters.equals(other.chapters);
    }

    @Override
    public int hashCode() {
        int r = title.hashCode();
        r = r * 31 + Double.hashCode(dur);
        r = r * 31 + desc.hashCode();
        r = r * 31 + chapters.hashCode();
        return r;
    }

    @Override
    public String toString() {
        return "Quick(title=" + title + ", dur=" + dur + ", desc=" + desc + ", chapters=" + chapters + ")";
    }
}
