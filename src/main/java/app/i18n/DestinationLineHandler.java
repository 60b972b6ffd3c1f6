/*
 * Three-argument callback that watches download output lines and, while the service title is still
 * empty, sets it from the file name on a "Destination:" line. Progress and ETA are ignored.
 */
package app.i18n;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calnovia.calnovia_app.DownloadService;

/** 출력의 "Destination:" 줄로 아직 빈 제목을 파일 이름으로 채운다(앞의 segN_ 접두는 뗀다). */
public final class DestinationLineHandler implements kotlin.jvm.functions.Function3<Float, Long, String, kotlin.Unit> {

    public final DownloadService service;

    public DestinationLineHandler(DownloadService service) {
        this.service = service;
    }

    @Override
    public final kotlin.Unit invoke(Float p, Long eta, String line) {
        // The title is only set while empty, so the first Destination line wins and later ones are
        // ignored.
        if (service.title.length() == 0) {
            if (kotlin.text.StringsKt.contains(line, "Destination:", false)) {
                // For example, "[download] Destination: /d/seg3_My Song.mp4" gives the path
                // "/d/seg3_My Song.mp4", then the name "My Song" after the extension is dropped
                // and the anchored prefix is removed.
                String path = kotlin.text.StringsKt.trim((CharSequence) kotlin.text.StringsKt.substringAfter(line, "Destination:", line)).toString();
                String name = kotlin.io.FilesKt.getNameWithoutExtension(new File(path));
                Pattern p2 = Pattern.compile("^seg\\d+_");
                Matcher m2 = p2.matcher(name);
                service.title = m2.replaceAll("");
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
