/*
 * Turns a video URL into a title and a list of song segments, each a map with "s" (start seconds),
 * "e" (end seconds) and "t" (title). The class is also the base type for the system-bar stylers,
 * through two appearance hooks. For YouTube links, fetchSongList first scrapes the watch page with
 * fetchPlayerInfo, which uses extractJsonObject and collectChapters; otherwise it runs the yt-dlp
 * engine through fetchVideoJson. Both paths try chapters, then timestamp lines in the description
 * via parseTimestamps, then, for long videos, the comment with the most timestamps. Engine calls
 * are preceded by DownloadService.sessionManager.initialize.
 */
package app.windowcompat;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calnovia.calnovia_app.DownloadService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setLightNavigationBar defaults to doing nothing, while every concrete styler has to implement
 * setLightStatusBar.
 */
public abstract class SongListFetcher {

    /**
     * Stylers that do not override this ignore navigation-bar requests.
     */
    public void setLightNavigationBar(boolean z) {
    }

    public abstract void setLightStatusBar(boolean z);

    // Tries the fast page-scraping path for YouTube first, then falls back to the yt-dlp engine.
    public static kotlin.Pair fetchSongList(Context context, String str) {
        try {
            // A null context or URL fails with NullPointerException before any network work.
            context.getClass();
            str.getClass();
            // The start time feeds the elapsed-milliseconds figure in the log lines.
            final long currentTimeMillis = System.currentTimeMillis();
            final List emptyList = kotlin.collections.CollectionsKt.emptyList();

            // Only YouTube hosts get the page-scraping attempt; every other URL goes straight to
            // the engine.
            if (isYoutubeUrl(str)) {
                app.i18n.QuickSummary quickSummary = null;
                try {
                    // A null summary (no usable video id, or missing page data) and a thrown
                    // exception both fall through to the engine path below.
                    quickSummary = fetchPlayerInfo(str);
                } catch (Exception e) {
                    Log.i("CalnoVia", "[CalnoVia] 곡 목록 빠른 길 실패 → 엔진으로: " + e);
                }
                // Once the page has been parsed, this branch always returns, even with an empty
                // list; the engine is not consulted.
                if (quickSummary != null) {
                    String title = quickSummary.title;
                    double d = quickSummary.dur;
                    String description = quickSummary.desc;
                    ArrayList chaptersList = quickSummary.chapters;
                    
                    // Videos of 1 to 480 seconds count as a single song, so an empty list is
                    // returned. A duration of 0 (lengthSeconds missing) skips this check and
                    // searches the other sources.
                    if (1.0 <= d && d <= 480.0) {
                        return buildSongList(currentTimeMillis, title, emptyList, "짧은 영상 → 한 곡");
                    }
                    // At least two chapters are needed to split the video.
                    if (chaptersList.size() >= 2) {
                        return buildSongList(currentTimeMillis, title, chaptersList, "챕터");
                    }
                    
                    // parseTimestamps already returns nothing below two entries, so this check
                    // matches its floor.
                    List fromDesc = parseTimestamps(description, d);
                    if (fromDesc.size() >= 2) {
                        return buildSongList(currentTimeMillis, title, fromDesc, "설명란");
                    }
                    
                    // The comment scan costs a full engine run, so it is tried only for videos of
                    // 900 s or more. It needs at least three songs to be used.
                    if (d >= 900.0) {
                        List fromComments = fetchCommentSongs(context, str, d);
                        if (fromComments.size() >= 3) {
                            return buildSongList(currentTimeMillis, title, fromComments, "댓글");
                        }
                    }
                    return buildSongList(currentTimeMillis, title, emptyList, "없음");
                }
            }

            // The engine calls below need the session manager initialized first.
            DownloadService.sessionManager.initialize(context);
            JSONObject videoJson = fetchVideoJson(str, false);
            // A missing duration reads as 0.0, which falls outside the short-video range, so such
            // videos go through the list search.
            double duration = videoJson.optDouble("duration", 0.0d);
            
            if (1.0 <= duration && duration <= 480.0) {
                // This short-video return skips the log line that the other outcomes write.
                return new kotlin.Pair(videoJson.optString("title", ""), emptyList);
            } else {
                List chaptersFromJson = new ArrayList<>();
                JSONArray chaptersArray = videoJson.optJSONArray("chapters");
                if (chaptersArray != null) {
                    int length = chaptersArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject chapter = chaptersArray.getJSONObject(i);
                        // Engine chapters already carry end times, so they are copied as they are.
                        // Missing fields become 0.0 or an empty title.
                        chaptersFromJson.add(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("s", Double.valueOf(chapter.optDouble("start_time", 0.0d))), new kotlin.Pair("e", Double.valueOf(chapter.optDouble("end_time", 0.0d))), new kotlin.Pair("t", chapter.optString("title", ""))));
                    }
                }
                
                List finalSongs;
                String sourceType;
                if (chaptersFromJson.size() >= 2) {
                    sourceType = "챕터";
                    finalSongs = chaptersFromJson;
                } else {
                    // The label stays on the none value unless the description yields two or more
                    // entries.
                    sourceType = "없음";
                    finalSongs = parseTimestamps(videoJson.optString("description", ""), duration);
                    if (finalSongs.size() >= 2) {
                        sourceType = "설명란";
                    }
                }
                
                // Comments are scanned only for YouTube URLs of at least 900 s. Fewer than three
                // comment songs replace the list with an empty one.
                if (finalSongs.size() < 2 && isYoutubeUrl(str) && duration >= 900.0) {
                    List commentSongs = fetchCommentSongs(context, str, duration);
                    if (commentSongs.size() >= 3) {
                        sourceType = "댓글";
                        finalSongs = commentSongs;
                    } else {
                        finalSongs = emptyList;
                    }
                }
                
                Log.i("CalnoVia", "[CalnoVia] 곡 목록(엔진): " + finalSongs.size() + "곡 (" + (finalSongs.size() >= 2 ? sourceType : "없음") + " · " + (System.currentTimeMillis() - currentTimeMillis) + "ms)");
                // A list is returned only with two or more entries. For example, two description
                // timestamps with a duration of 0 yield one segment, and that single segment is
                // discarded here.
                return new kotlin.Pair(videoJson.optString("title", ""), finalSongs.size() >= 2 ? finalSongs : emptyList);
            }
        } catch (Throwable throwable) {
            // Any failure, including checked engine exceptions, reaches the caller unchanged
            // rather than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Logs the count, source label and elapsed milliseconds, then pairs the title with the list as
     * given.
     */
    public static final kotlin.Pair buildSongList(long startTime, String title, List songs, String sourceLabel) {
        Log.i("CalnoVia", "[CalnoVia] 곡 목록: " + songs.size() + "곡 (" + sourceLabel + " · " + (System.currentTimeMillis() - startTime) + "ms)");
        return new kotlin.Pair(title, songs);
    }

    /**
     * Asks the engine for comments, parses each comment's text against the video duration, and
     * keeps the longest result. On a tie, the earlier comment wins.
     */
    public static List fetchCommentSongs(Context context, String str, double d) {
        try {
            DownloadService.sessionManager.initialize(context);
            JSONArray optJSONArray = fetchVideoJson(str, true).optJSONArray("comments");
            // If the JSON has no comments array, the method falls through to an empty list.
            if (optJSONArray != null) {
                int length = optJSONArray.length();
                List bestSongs = kotlin.collections.CollectionsKt.emptyList();
                for (int i = 0; i < length; i++) {
                    List parsedSongs = parseTimestamps(optJSONArray.getJSONObject(i).optString("text", ""), d);
                    if (parsedSongs.size() > bestSongs.size()) {
                        bestSongs = parsedSongs;
                    }
                }
                return bestSongs;
            }
        } catch (Exception e) {
            // Engine or JSON failures are logged and produce an empty list, so the caller can
            // carry on.
            Log.i("CalnoVia", "[CalnoVia] 댓글 곡 목록 실패: " + e);
        }
        return kotlin.collections.CollectionsKt.emptyList();
    }

    /**
     * Turns free text with one timestamp per line into song segments. Each line contributes only
     * its first timestamp, and the rest of the line, stripped of separators, becomes the title.
     */
    public static List parseTimestamps(String text, double duration) {
        // Matches M:SS, MM:SS, H:MM:SS or HH:MM:SS only when no other digit touches it, so
        // "123:45" yields no match.
        Pattern pattern = Pattern.compile("(?<!\\d)((?:\\d{1,2}:)?\\d{1,2}:\\d{2})(?!\\d)");
        pattern.getClass();
        ArrayList rawPairs = new ArrayList<>();
        for (Object rawLine : kotlin.text.StringsKt.split(text, new String[]{"\n"}, false, 0)) {
            String trimmed = kotlin.text.StringsKt.trim((String) rawLine).toString();
            kotlin.text.MatchResult found = new kotlin.text.Regex(pattern).find(trimmed, 0);
            if (found != null) {
                String timeStr = found.getValue();
                timeStr.getClass();
                int parsedTime;
                
                Iterable split = kotlin.text.StringsKt.split(timeStr, new String[]{":"}, false, 0);
                ArrayList list = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(split, 10));
                Iterator it = split.iterator();
                while (it.hasNext()) {
                    // Each part has at most two digits, so parseInt cannot overflow.
                    list.add(Integer.parseInt((String) it.next()));
                }
                
                // Three parts are hours, minutes and seconds: "1:02:03" gives 3600 + 120 + 3 =
                // 3723. Two parts are minutes and seconds: "3:30" gives 210.
                if (list.size() == 3) {
                    parsedTime = ((Number) list.get(2)).intValue() + (((Number) list.get(1)).intValue() * 60) + (((Number) list.get(0)).intValue() * 3600);
                } else {
                    parsedTime = ((Number) list.get(1)).intValue() + (((Number) list.get(0)).intValue() * 60);
                }
                
                kotlin.ranges.IntRange range = found.getRange();
                range.getClass();
                int start = range.getFirst();
                int end = range.getLast() + 1;
                
                if (end < start) {
                    throw new IndexOutOfBoundsException("End index (" + end + ") is less than start index (" + start + ").");
                }
                // Cuts the matched timestamp out of the line, leaving only the text around it.
                CharSequence replacedText = end == start 
                    ? trimmed.subSequence(0, trimmed.length())
                    : new StringBuilder(trimmed.length() - (end - start)).append(trimmed, 0, start).append(trimmed, end, trimmed.length());
                
                // Trims whitespace, then the separator characters, then whitespace again. "03:15 -
                // Title" leaves "Title", and "[03:15] Title" also leaves "Title".
                String clean = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.trim(kotlin.text.StringsKt.trim(replacedText.toString()).toString(), '-', '–', '—', '|', ':', '.', '[', ']', '(', ')', '/', '·', ' ')).toString();
                // A line that is only a timestamp ends up empty and is dropped.
                if (clean.length() != 0) {
                    rawPairs.add(new kotlin.Pair(Double.valueOf(parsedTime), clean));
                }
            }
        }
        
        // Keeps the first title seen for each start time; later lines with the same time are
        // discarded.
        HashSet<Double> seenTimes = new HashSet<>();
        ArrayList distinctPairs = new ArrayList<>();
        for (Object pair : rawPairs) {
            if (seenTimes.add(((Number) ((kotlin.Pair) pair).getFirst()).doubleValue())) {
                distinctPairs.add(pair);
            }
        }
        
        // Entries are ordered with SortComparator(1) before segmenting, because each segment's end
        // is taken from the entry after it.
        Iterable sortedDistinct = kotlin.collections.CollectionsKt.sortedWith(distinctPairs, new app.collect.SortComparator(1));
        ArrayList filteredPairs = new ArrayList();
        for (Object pair : sortedDistinct) {
            kotlin.Pair songPair = (kotlin.Pair) pair;
            // With a positive duration, timestamps at or past the end are dropped; a duration of 0
            // or less keeps them all.
            if ((duration <= 0.0d) || (((Number) songPair.getFirst()).doubleValue() < duration)) {
                filteredPairs.add(pair);
            }
        }
        
        // Fewer than two usable timestamps never form a list.
        if (filteredPairs.size() < 2) {
            return kotlin.collections.CollectionsKt.emptyList();
        }
        
        ArrayList finalSegments = new ArrayList();
        int size = filteredPairs.size();
        for (int i = 0; i < size; i++) {
            double start = ((Number) ((kotlin.Pair) filteredPairs.get(i)).getFirst()).doubleValue();
            int nextIndex = i + 1;
            // Each segment ends where the next one begins. The last segment ends at the duration,
            // or is dropped (marked -1) when the duration is not beyond its start. Example: "0:00
            // A" and "3:30 B" with duration 420 give A 0–210 and B 210–420; with duration 0, only
            // A remains.
            double end = nextIndex < filteredPairs.size() 
                ? ((Number) ((kotlin.Pair) filteredPairs.get(nextIndex)).getFirst()).doubleValue() 
                : (duration > start ? duration : -1.0d);
            
            if (end != -1.0d) {
                finalSegments.add(kotlin.collections.MapsKt.mapOf(
                    new kotlin.Pair("s", Double.valueOf(start)),
                    new kotlin.Pair("e", Double.valueOf(end)),
                    new kotlin.Pair("t", ((kotlin.Pair) filteredPairs.get(i)).getSecond())
                ));
            }
        }
        
        return finalSegments;
    }

    /**
     * The host is compared case-insensitively. It is true for hosts ending in youtube.com and for
     * youtu.be exactly. An unparseable URL or one with no host gives false.
     */
    public static boolean isYoutubeUrl(String str) {
        String host;
        try {
            host = Uri.parse(str).getHost();
        } catch (Exception e) {
            host = "";
        }
        String base = host == null ? "" : host;
        String lowerCase = base.toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        return lowerCase.endsWith("youtube.com") || lowerCase.equals("youtu.be");
    }

    /**
     * Scrapes the watch page for title, duration, description and chapters without the engine.
     * Returns null when no id can be taken from the URL or the page lacks the expected JSON.
     * Network errors propagate as IOException.
     */
    public static app.i18n.QuickSummary fetchPlayerInfo(String str) throws IOException {
        Double lengthDouble;
        str.getClass();
        String extractedVideoId;
        
        Uri uri;
        try {
            uri = Uri.parse(str);
        } catch (Exception e) {
            return null;
        }
        String lowerCase = (uri.getHost() == null ? "" : uri.getHost()).toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        
        // Ids are looked for in this order: youtu.be/<id>, the v query parameter, then /shorts/,
        // /live/ or /embed/ followed by the id.
        if (lowerCase.equals("youtu.be")) {
            List<String> pathSegments = uri.getPathSegments();
            pathSegments.getClass();
            extractedVideoId = pathSegments.isEmpty() ? null : pathSegments.get(0);
        } else if (uri.getQueryParameter("v") != null) {
            extractedVideoId = uri.getQueryParameter("v");
        } else {
            if (uri.getPathSegments().size() >= 2 && kotlin.collections.CollectionsKt.listOf(new String[]{"shorts", "live", "embed"}).contains(uri.getPathSegments().get(0))) {
                extractedVideoId = uri.getPathSegments().get(1);
            } else {
                extractedVideoId = null;
            }
        }
        
        if (extractedVideoId != null) {
            // The id must be 6 to 20 letters, digits, '_' or '-'; anything else is rejected before
            // the request URL is built.
            Pattern p = Pattern.compile("^[A-Za-z0-9_-]{6,20}$");
            p.getClass();
            if (!p.matcher(extractedVideoId).matches()) {
                extractedVideoId = null;
            }
        }

        if (extractedVideoId == null) {
            return null;
        }

        URLConnection connection = new URL("https://www.youtube.com/watch?v=" + extractedVideoId + "&hl=ko&bpctr=9999999999&has_verified=1").openConnection();
        connection.getClass();
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        // The 6 s connect and 8 s read timeouts bound how long the fast path can take before the
        // caller falls back to the engine.
        httpConnection.setConnectTimeout(6000);
        httpConnection.setReadTimeout(8000);
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36");
        httpConnection.setRequestProperty("Accept-Language", "ko-KR,ko;q=0.9,en;q=0.8");
        httpConnection.setRequestProperty("Cookie", "CONSENT=YES+1; SOCS=CAI");

        String html;
        // The connection is released however the read ends.
        try {
            InputStream inputStream = httpConnection.getInputStream();
            inputStream.getClass();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, kotlin.text.Charsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
        
            try {
                html = kotlin.io.TextStreamsKt.readText(reader);
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(reader, throwable);
                }
            }
            reader.close();
        } finally {
            // The connection is released whether the read succeeds or throws.
            httpConnection.disconnect();
        }

        // Video details come from the embedded player response; a missing object gives null, so
        // the caller uses the engine.
        JSONObject initialPlayerResponse = extractJsonObject(html, "ytInitialPlayerResponse");
        if (initialPlayerResponse == null) return null;

        JSONObject videoDetails = initialPlayerResponse.optJSONObject("videoDetails");
        if (videoDetails == null) return null;

        String title = videoDetails.optString("title", "");
        String lengthStr = videoDetails.optString("lengthSeconds", "0");
        lengthStr.getClass();
        
        try {
            // A non-numeric lengthSeconds becomes null and then 0.0, which later reads as an
            // unknown duration.
            lengthDouble = kotlin.text.StringsKt.toDoubleOrNull(lengthStr) != null ? Double.parseDouble(lengthStr) : null;
        } catch (NumberFormatException e) {
            lengthDouble = null;
        }
        
        double durationSeconds = lengthDouble != null ? lengthDouble.doubleValue() : 0.0d;
        String description = videoDetails.optString("shortDescription", "");
        
        // The TreeMap keeps chapter starts ascending and unique, so each chapter can end at the
        // next key.
        TreeMap<Double, String> chaptersMap = new TreeMap<>();
        JSONObject initialData = extractJsonObject(html, "ytInitialData");
        if (initialData != null) {
            collectChapters(initialData, chaptersMap);
        }

        ArrayList parsedChapters = new ArrayList<>();
        Set<Double> keySet = chaptersMap.keySet();
        keySet.getClass();
        
        List<Double> sortedKeys = kotlin.collections.CollectionsKt.toList(keySet);
        int numKeys = sortedKeys.size();
        for (int i = 0; i < numKeys; i++) {
            Double key = sortedKeys.get(i);
            key.getClass();
            double doubleValue = key.doubleValue();
            int nextIndex = i + 1;
            
            // Example: chapters at 0 and 300 in a 600 s video give 0–300 and 300–600. With
            // duration 0, the last chapter is dropped.
            Double endVal = nextIndex < sortedKeys.size() 
                    ? sortedKeys.get(nextIndex) 
                    : (durationSeconds > doubleValue ? Double.valueOf(durationSeconds) : null);
            
            if (endVal != null) {
                endVal.getClass();
                double endDouble = endVal.doubleValue();
                parsedChapters.add(kotlin.collections.MapsKt.mapOf(
                    new kotlin.Pair("s", Double.valueOf(doubleValue)),
                    new kotlin.Pair("e", Double.valueOf(endDouble)),
                    new kotlin.Pair("t", chaptersMap.get(key))
                ));
            }
        }

        return new app.i18n.QuickSummary(
                Objects.requireNonNull(title), 
                durationSeconds, 
                Objects.requireNonNull(description), 
                parsedChapters
        );
    }
    
    /**
     * Walks every object and array depth-first and records each chapterRenderer it meets, keyed by
     * start time in seconds. The first title seen for a given start wins.
     */
    public static void collectChapters(Object element, TreeMap<Double, String> map) {
        if (element instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) element;
            JSONObject chapterRenderer = jsonObj.optJSONObject("chapterRenderer");
            if (chapterRenderer != null) {
                long timeRangeStartMillis = chapterRenderer.optLong("timeRangeStartMillis", -1L);
                String titleText = "";
                JSONObject titleObj = chapterRenderer.optJSONObject("title");
                if (titleObj != null) {
                    titleText = titleObj.optString("simpleText", "");
                    // When simpleText is empty, the title is the text of every runs entry joined
                    // with no separator.
                    if (titleText.length() == 0) {
                        JSONArray runs = titleObj.optJSONArray("runs");
                        if (runs != null) {
                            titleText = kotlin.collections.CollectionsKt.joinToString(
                                    kotlin.ranges.RangesKt.until(0, runs.length()), 
                                    "", 
                                    "", 
                                    "", 
                                    -1, "...", i -> { JSONObject run = runs.optJSONObject(i); return run != null ? run.optString("text", "") : ""; }
                            );
                        } else {
                            titleText = "";
                        }
                    }
                }
                
                // A missing start (-1) or an empty title skips the chapter. A start of 95000 ms is
                // stored as 95.0 s.
                if (timeRangeStartMillis >= 0 && titleText.length() > 0) {
                    double startTimeSec = timeRangeStartMillis / 1000.0d;
                    if (!map.containsKey(startTimeSec)) {
                        map.put(startTimeSec, titleText);
                    }
                }
            }
            
            // Recursion continues into every value, including the chapterRenderer itself, so
            // nested renderers are found too.
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                collectChapters(jsonObj.opt(keys.next()), map);
            }
        } else if (element instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) element;
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                collectChapters(jsonArray.opt(i), map);
            }
        }
    }

    // Finds the object literal that follows the marker and cuts it out by matching braces outside strings.
    public static JSONObject extractJsonObject(String str, String str2) {
        int j0 = kotlin.text.StringsKt.indexOf(str, str2, 0, false);
        while (j0 >= 0) {
            int h0 = kotlin.text.StringsKt.indexOf(str, '{', j0, false);
            if (h0 < 0) {
                return null;
            }
            
            // The brace must follow the marker within four characters, as in
            // "ytInitialPlayerResponse = {" (a gap of 3). Otherwise the marker is taken as a mere
            // mention and the next occurrence is tried.
            if (h0 - j0 - str2.length() > 4) {
                j0 = kotlin.text.StringsKt.indexOf(str, str2, str2.length() + j0, false);
                continue;
            }

            // Braces inside quoted strings are ignored, with a backslash escaping the next
            // character, so a title containing "}" cannot end the object early.
            boolean inString = false;
            boolean escaped = false;
            int depth = 0;
            
            for (int i = h0; i < str.length(); i++) {
                char charAt = str.charAt(i);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (charAt == '\\') {
                        escaped = true;
                    } else if (charAt == '\"') {
                        inString = false;
                    }
                } else if (charAt == '\"') {
                    inString = true;
                } else if (charAt != '{') {
                    if (charAt == '}') {
                        depth--;
                        // When depth returns to 0, the span is parsed. Invalid JSON returns null
                        // instead of trying a later occurrence.
                        if (depth == 0) {
                            try {
                                return new JSONObject(str.substring(h0, i + 1));
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    }
                } else {
                    depth++;
                }
            }
            // Reaching the end of the text with braces still open means the object is truncated.
            return null;
        }
        return null;
    }

    /**
     * Runs yt-dlp for metadata only: one JSON document for this single video, with no playlist
     * expansion and no media download. The output must be one JSON object, or JSONException is
     * thrown.
     */
    public static JSONObject fetchVideoJson(String url, boolean includeComments) throws YoutubeDL.CanceledException, YoutubeDLException, InterruptedException, JSONException {
        YoutubeDLRequest request = new YoutubeDLRequest(url);
        request.addOption("--dump-single-json");
        request.addOption("--no-playlist");
        request.addOption("--skip-download");
        
        if (includeComments) {
            // Comment mode also writes comments, with extractor arguments that cap their number
            // and sort by top comments.
            request.addOption("--write-comments");
            request.addOption("--extractor-args", "youtube:max_comments=30,30,0,0;comment_sort=top");
        }
        
        String output = YoutubeDL.INSTANCE.execute(request, null, null).getOut();
        
        JSONObject jsonObject = new JSONObject(output);
        return jsonObject;
    }

    /**
     * Accepts exactly major.minor.patch with an optional -suffix, matched over the whole string.
     * "1.2.3-beta" gives 1, 2, 3 and "beta"; "1.2", "v1.2.3", null and blank input give null.
     */
    public static versions.SemanticVersion parseVersion(String str) {
        if (str == null || kotlin.text.StringsKt.isBlank(str)) {
            return null;
        }
        
        Pattern versionPattern = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?");
        Matcher matcher = versionPattern.matcher(str);
        
        if (matcher.matches()) {
            String group1 = matcher.group(1);
            if (group1 == null) return null;
            int major = Integer.parseInt(group1);
            
            String group2 = matcher.group(2);
            if (group2 == null) return null;
            int minor = Integer.parseInt(group2);
            
            String group3 = matcher.group(3);
            if (group3 == null) return null;
            int patch = Integer.parseInt(group3);
            
            // A missing suffix becomes an empty string, never null.
            String suffix = matcher.group(4) != null ? matcher.group(4) : "";
            String nonNullSuffix = Objects.requireNonNull(suffix);
            
            return new versions.SemanticVersion(major, minor, patch, nonNullSuffix);
        }
        return null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
