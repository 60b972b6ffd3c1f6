// Stand-in for the device's media decoders as MediaMetadataRetriever and MediaPlayer see them: a
// published media-store item is read with the machine's /usr/bin/ffprobe (length, audio/video
// streams) and those facts are handed to Robolectric's retriever and player shadows for its uri.
// A file ffprobe can't read gets no facts: the retriever reports nothing, the player refuses it.
package device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class MediaFacts {
    private MediaFacts() {}

    /** Reads the file's facts with ffprobe and registers them for the data source (context, uri). */
    public static void scan(Context context, Uri uri, File file) {
        long durationMs = -1;
        boolean audio = false, video = false;
        try {
            Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type", "-of", "default=nw=1", file.getAbsolutePath())
                .redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.equals("codec_type=audio")) audio = true;
                    else if (line.equals("codec_type=video")) video = true;
                    else if (line.startsWith("duration=") && !line.equals("duration=N/A")) {
                        durationMs = Math.round(Double.parseDouble(line.substring(9)) * 1000);
                    }
                }
            }
            if (p.waitFor() != 0) return;
        } catch (Exception e) {
            return;
        }
        if (durationMs < 0 || !(audio || video)) return;
        DataSource ds = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        if (audio) ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        if (video) ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }
}
