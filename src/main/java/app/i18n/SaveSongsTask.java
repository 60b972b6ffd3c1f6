/*
 * Zero-argument action that turns selected chapter indexes into a JSON plan of start, end, title
 * and 1-based index. It starts an mp3 download service with that plan, shows a toast with the
 * count and closes the share sheet. The selected set and entries list come from the caller, and
 * each index must be valid in entries.
 */
package app.i18n;

import android.widget.Toast;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.collect.DownloadManagerHelper;

import net.calnovia.calnovia_app.ShareActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** 선택한 항목(s·e·t)을 JSON 목록으로 묶어 mp3 다운로드를 요청하고 시트를 닫는다. */
public final class SaveSongsTask implements kotlin.jvm.functions.Function0 {

    public final TreeSet selected;
    public final boolean allowAll;
    public final List entries;
    public final ShareActivity activity;
    public final String folder;

    public SaveSongsTask(TreeSet selected, boolean allowAll, List entries, ShareActivity activity, String folder) {
        this.selected = selected;
        this.allowAll = allowAll;
        this.entries = entries;
        this.activity = activity;
        this.folder = folder;
    }

    @Override
    public final Object invoke() {
        try {
            // Nothing happens for an empty selection, or for more than 3 items unless allowAll is
            // set.
            if (selected.isEmpty() || (!allowAll && selected.size() > 3)) return kotlin.Unit.INSTANCE;
            final JSONArray plan = new JSONArray();
            // TreeSet iterates in ascending order, so the plan follows chapter order. For example,
            // {4, 1} gives i=2 then i=5.
            for (Object e2 : selected) {
                int idx = ((Number) e2).intValue();
                final Map ch = (Map) entries.get(idx);
                plan.put(new JSONObject()
                        .put("s", ch.get("s")).put("e", ch.get("e"))
                        .put("t", ch.get("t")).put("i", idx + 1));
            }
            final String planJson = plan.toString();
            final int count = selected.size();
            // 다운로드를 요청하고 알린 뒤 시트를 닫는다.
            if (!activity.dismissing) {
                DownloadManagerHelper.startDownloadService(activity, folder, "mp3", planJson);
                Toast.makeText(activity, LocaleStrings.INSTANCE.translate("선택한 {0}곡을 받습니다. 알림창에서 확인할 수 있습니다.", "Saving {0} songs. Check your notifications.", count), Toast.LENGTH_SHORT).show();
                activity.dismissSheet();
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable t) {
            // Function0.invoke cannot declare checked exceptions, so JSONException is rethrown
            // unchanged instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    // JSONException 같은 검사 예외를 선언 없이 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
