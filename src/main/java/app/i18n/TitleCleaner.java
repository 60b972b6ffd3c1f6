package app.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** 영상 제목을 정제하고 (아티스트, 곡명)을 뽑는다. */
public abstract class TitleCleaner {
    /**
     * The closing bracket need not match the opening one. Group 1 cannot contain a nested closer.
     */
    public static final kotlin.text.Regex bracketPattern = new kotlin.text.Regex("\\s*[(\\[【「『<]([^)\\]】」』>]*)[)\\]】」』>]");
    /**
     * Short tokens need word boundaries so that, for example, "hd" inside a longer word does not
     * count.
     */
    public static final kotlin.text.Regex noisePattern = new kotlin.text.Regex("(?i)official|\\bm\\s*/?\\s*v\\b|music\\s*video|lyric|\\baudio\\b|visuali[sz]er|\\bhd\\b|\\bhq\\b|\\b4k\\b|1080p|720p|가사|뮤비|뮤직\\s*비디오|공식|고음질|음원|\\bfull\\b|듣기|반복|\\d+\\s*시간|광고|eng\\s*sub|자막");
    public static final kotlin.text.Regex emojiPattern = new kotlin.text.Regex("[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B50}\\x{2B06}\\x{2194}-\\x{21FF}♪♫♬♩★☆♥♡❤]");

    /** 제목 꾸밈(잡음 단어가 든 괄호·구분자 뒤 꼬리·MV/가사 꼬리표·해시태그·이모지·트랙 번호)을 걷어낸다.
     *  다 걷어내 비면 원래 제목을 다듬어 돌려준다. */
    public static String cleanTitle(String raw) {
        // 괄호 안에 잡음 단어가 있으면 괄호째 지우고, 없으면 그대로 둔다
        // Bracket removal runs before the separator split and the other passes. For example, "Song
        // (Official MV) [Live]" gives "Song [Live]", because the leading space goes with the
        // removed group.
        kotlin.text.MatchResult match = bracketPattern.find(raw, 0);
        String t;
        if (match != null) {
            int length = raw.length();
            StringBuilder builder = new StringBuilder(length);
            int last = 0;
            do {
                builder.append(raw, last, match.getRange().getFirst());
                CharSequence inner = match.getGroupValues().get(1);
                String replacement;
                if (noisePattern.toPattern().matcher(inner).find()) {
                    replacement = "";
                } else {
                    replacement = match.getValue();
                }
                builder.append((CharSequence) replacement);
                // The match's end index is inclusive, hence the +1.
                last = match.getRange().getLast() + 1;
                // 빈 매치였으면 한 칸 건너뛰어 다음 매치를 찾는다
                match = match.next();
            } while (last < length && match != null);
            if (last < length) {
                builder.append(raw, last, length);
            }
            t = builder.toString();
        } else {
            t = raw;
        }
        // Splits only on | or ｜ with whitespace on both sides, so "A|B" stays whole.
        Matcher separator = Pattern.compile("\\s+[|｜]\\s+").matcher(t);
        List parts;
        if (!separator.find()) {
            parts = kotlin.collections.CollectionsKt.listOf(t);
        } else {
            int start = 0;
            ArrayList list = new ArrayList<>(10);
            do {
                list.add(t.subSequence(start, separator.start()).toString());
                start = separator.end();
            } while (separator.find());
            list.add(t.subSequence(start, t.length()).toString());
            parts = list;
        }
        t = (String) kotlin.collections.CollectionsKt.first(parts);
        t = Pattern.compile("(?i)\\s+(?:official\\s*)?(?:m\\s*/?\\s*v|music\\s*video|lyric\\s*video|lyrics?|audio|visuali[sz]er)\\s*$").matcher(t).replaceAll("");
        t = Pattern.compile("#\\S+").matcher(t).replaceAll("");
        t = emojiPattern.toPattern().matcher(t).replaceAll("");
        // Punctuation after the number is required, so "01. Song" and "Track 3 - Song" are
        // stripped but "7 Rings" is kept.
        t = Pattern.compile("^\\s*(?:track\\s*)?\\d{1,3}\\s*(?:[-–—.)\\]:]+)\\s*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(t).replaceAll("");
        t = Pattern.compile("^\\s*\\[\\d{1,3}]\\s*").matcher(t).replaceAll("");
        // Only 00–09 followed by whitespace is removed, so "10 Songs" stays.
        t = Pattern.compile("^\\s*0\\d\\s+").matcher(t).replaceAll("");
        t = Pattern.compile("\\s{2,}").matcher(t).replaceAll(" ");
        t = kotlin.text.StringsKt.trim((CharSequence) kotlin.text.StringsKt.trim(kotlin.text.StringsKt.trim((CharSequence) t).toString(), '-', '–', '—', '|', ':', '·', ',', '~', '_', '/', ' ')).toString();
        // If every pass emptied the title, the raw title is used instead.
        return t.length() == 0 ? kotlin.text.StringsKt.trim((CharSequence) raw).toString() : t;
    }

    /** (아티스트, 곡명) — artist/track 메타가 둘 다 있으면 그것을 쓰고(아티스트는 쉼표 앞 첫 이름),
     *  없으면 제목을 "아티스트 - 곡명"으로 파싱한다. 폴백 아티스트는 업로더명에서 " - Topic"을 뗀 것. */
    public static kotlin.Pair parseArtistTrack(String rawTitle, JSONObject e) {
        // optString defaults to "", so the null checks matter only when e is null. A null e always
        // falls through to parsing the title.
        String mArtist = e != null ? e.optString("artist", "") : null;
        String mTrack = e != null ? e.optString("track", "") : null;
        if (mArtist == null) mArtist = "";
        if (mTrack == null) mTrack = "";
        // Metadata wins only when both artist and track are non-empty. Otherwise the uploader is
        // just the fallback artist.
        if (mArtist.length() > 0 && mTrack.length() > 0) {
            String mainArtist = (String) kotlin.collections.CollectionsKt.first(kotlin.text.StringsKt.split(mArtist, new String[]{","}, false, 0));
            return new kotlin.Pair(cleanTitle(mainArtist), cleanTitle(mTrack));
        }
        String uploader = e != null ? e.optString("uploader", "") : null;
        if (uploader == null) uploader = "";
        return splitArtistTitle(rawTitle, kotlin.text.StringsKt.trim((CharSequence) kotlin.text.StringsKt.removeSuffix(uploader, " - Topic")).toString());
    }

    /** "아티스트 - 곡명"에서 적어도 한쪽에 공백이 붙은 대시(-,–,—)만 구분자로 쓴다 — 단어 안 하이픈은
     *  나누지 않는다. 안 되면 따옴표 패턴("아티스트 '곡명'"), 끝내 안 되면 폴백 아티스트·통째 제목. */
    public static kotlin.Pair splitArtistTitle(String raw, String fallbackArtist) {
        String t = cleanTitle(raw);
        // Needs whitespace on at least one side of the dash: "A - B" and "A- B" split, "Jay-Z"
        // does not.
        kotlin.text.MatchResult m0 = new kotlin.text.Regex("\\s+[-–—]\\s+|\\s*[-–—]\\s+|\\s+[-–—]\\s*").find(t, 0);
        if (m0 != null) {
            String artist = cleanTitle(t.substring(0, m0.getRange().getFirst()));
            String track = cleanTitle(t.substring(m0.getRange().getLast() + 1));
            // An artist part over 40 characters is rejected, and the quote form is tried next.
            if (artist.length() > 0 && track.length() > 0 && artist.length() <= 40) return new kotlin.Pair(artist, track);
        }
        // For example, Artist 'Song' gives ("Artist", "Song").
        kotlin.text.MatchResult q0 = new kotlin.text.Regex("^(.+?)\\s*['‘\"“](.+?)['’\"”]\\s*$").find(t, 0);
        if (q0 != null) {
            String artist = cleanTitle(q0.getGroupValues().get(1));
            String track = cleanTitle(q0.getGroupValues().get(2));
            if (artist.length() > 0 && track.length() > 0 && artist.length() <= 40) return new kotlin.Pair(artist, track);
        }
        // The fallback returns the cleaned title, not the raw one.
        return new kotlin.Pair(fallbackArtist, t);
    }
}
