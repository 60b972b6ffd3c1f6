/*
 * Executes one of four deferred jobs chosen by kind, casting first, second and third to the types
 * that job needs. Kind 0 builds the default EmojiCompat config, hands the given executor to its
 * font source under that source's lock and starts a metadata load; any failure goes to the
 * callback and the executor is shut down. Kind 1 opens an APK through MainActivity and answers the
 * method result with true or an INSTALL error, and kind 2 answers a result with a title and
 * chapter map. Any other kind rebuilds ShareActivity's sheet as a checkable chapter list, or
 * starts an mp3 capture when fewer than two chapters exist.
 */
package app.share

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import channel.MethodResult
import java.io.File
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.ThreadPoolExecutor
import kotlin.jvm.internal.Ref
import net.calnovia.calnovia_app.MainActivity
import net.calnovia.calnovia_app.ShareActivity
import org.json.JSONObject
import provider.ProviderRequest
import app.i18n.CheckView
import app.i18n.ChoiceClickListener
import app.i18n.MaxHeightScrollView
import app.i18n.LocaleStrings
import app.i18n.SaveSongsTask
import app.i18n.ShareActionTask

/* Runs one of several deferred tasks; kind selects the task and how the three arguments are read */
public class BackgroundTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int)
    : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // These casts sit outside the try, so a mismatched argument throws
                // ClassCastException out of run rather than reaching callback.onFailed.
                val request = first as ProviderRequest
                val callback = second as EmojiCompat.MetadataRepoLoaderCallback
                val executor = third as ThreadPoolExecutor
                try {
                    // create returns null when no font provider can be found; the elvis turns that
                    // into an exception so the catch below reports it.
                    val config = DefaultEmojiCompatConfig.create(request.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontSource = config.delegate
                    // The executor is assigned while holding fontSource.lock, and before load is
                    // invoked below.
                    synchronized(fontSource.lock) {
                        fontSource.executor = executor
                    }
                    config.delegate.load(FontLoadCallback(callback, executor))
                } catch (t: Throwable) {
                    // Any Throwable, Errors included, is reported to the caller's callback, and
                    // the executor is shut down on this path.
                    callback.onFailed(t)
                    executor.shutdown()
                }
            }
            1 -> {
                val activity = first as MainActivity
                val file = second as File
                val result = third as MethodResult
                try {
                    // Only exceptions thrown synchronously by openApk are mapped; the error
                    // carries code INSTALL and the exception message, which may be null.
                    activity.openApk(file)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("INSTALL", e.message, null)
                }
            }
            2 -> {
                val result = first as MethodResult
                val title = second as String
                // Only the outer List type is checked; element types pass through unverified.
                val chapters = third as List<*>
                // The reply is a map with exactly two keys, title and chapters.
                result.success(
                    mapOf(
                        Pair("title", title),
                        Pair("chapters", chapters)
                    )
                )
            }
            else -> {
                val activity = first as ShareActivity
                val selected = TreeSet<Int>()
                val secondaryColor = activity.secondaryColor
                val primaryColor = activity.primaryColor
                // second may be null; otherwise its first is read as the title and its second as
                // the chapter list.
                val data = second as Pair<*, *>?
                val url = third as String
                // Stops before touching any view when the activity is going away, so a late run
                // does not rebuild a finishing screen.
                if (activity.dismissing || activity.isFinishing) return
                @Suppress("UNCHECKED_CAST")
                val chapters = (data?.second as List<Map<String, Any>>?) ?: emptyList()
                // With zero or one chapter, null data included, there is nothing to choose, so
                // capture starts directly in mp3 and no sheet is built; a one-chapter list goes
                // straight to startCapture(url, "mp3").
                if (chapters.size < 2) {
                    activity.startCapture(url, "mp3")
                    return
                }
                // data cannot be null here, since null data yields an empty list and returned
                // above; a non-String first still throws.
                val title = data!!.first as String
                /* parse json */
                val prefs = activity.applicationContext.getSharedPreferences("calnovia", Context.MODE_PRIVATE)
                val isKorean = Locale.getDefault().language == "ko"
                val proJson = prefs.getString("info", null)
                // A missing or unparsable info value leaves root null, which makes isPro false.
                val root = if (proJson != null) {
                    try {
                        JSONObject(proJson)
                    } catch (e: Exception) {
                        null
                    }
                } else null
                /* 기본값은 프로 회원이 아닌 것으로 처리 */
                var isPro = root != null &&
                    root.optBoolean("pro") &&
                    (root.optString("plan") == "lifetime" ||
                        root.optLong("pro_until", 0) > System.currentTimeMillis())
                /* starts ui */
                activity.titleView?.text = LocaleStrings.instance.translate("곡 선택", "Choose songs")
                val sheet = activity.sheet
                // Everything after the first child is removed, so the first view survives and a
                // rerun does not stack a second list.
                while (sheet.childCount > 1) sheet.removeViewAt(1)

                if (title.isNotEmpty()) {
                    val titleView = activity.createTextView(title, 13f, secondaryColor, false)
                    titleView.maxLines = 2
                    titleView.ellipsize = TextUtils.TruncateAt.END
                    sheet.addView(titleView, ShareActivity.createTopMarginParams(activity, 0f))
                }
                // Starts blank; the same view is passed to updateSheetButtons and to every row
                // listener.
                val selectionView = activity.createTextView("", 12.5f, secondaryColor, false)
                sheet.addView(selectionView, ShareActivity.createTopMarginParams(activity, 6f))

                val listContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                }
                // The scroll receives 45% of the display height in pixels, e.g. 900 for a 2000 px
                // tall screen.
                val listScroll = MaxHeightScrollView(
                    activity,
                    (activity.resources.displayMetrics.heightPixels * 0.45f).toInt()
                ).apply {
                    addView(listContainer)
                }
                sheet.addView(listScroll, ShareActivity.createTopMarginParams(activity, 8f))

                val buttonRow = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                val buttonParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.dpToPx(52f)
                )
                buttonParams.topMargin = activity.dpToPx(14f)
                sheet.addView(buttonRow, buttonParams)

                val allLabel = LocaleStrings.instance.translate("전체 다운로드", "Download all")
                val allButton = activity.createOptionButton(
                    allLabel,
                    false,
                    ShareActionTask(activity, url, 1)
                )
                // Zero width with weight 1 on both buttons splits the row equally, less the 10 dp
                // gap after the first.
                val allParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                allParams.marginEnd = activity.dpToPx(10f)
                buttonRow.addView(allButton, allParams)
                // A Ref lets every row listener and updateSheetButtons share one reference to the
                // action button; it is assigned before any listener is created.
                val actionButton = Ref.ObjectRef<TextView>()
                // Created with an empty label; SaveSongsTask receives the same selected set the
                // row listeners are given.
                actionButton.element = activity.createOptionButton(
                    "",
                    true,
                    SaveSongsTask(selected, isPro, chapters, activity, url)
                )
                buttonRow.addView(actionButton.element, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

                for (i in chapters.indices) {
                    val chapter = chapters[i]
                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = activity.dpToPx(50f)
                        setPadding(0, activity.dpToPx(6f), 0, activity.dpToPx(6f))
                    }
                    val checkView = CheckView(activity)
                    row.addView(checkView, LinearLayout.LayoutParams(activity.dpToPx(24f), activity.dpToPx(24f)))

                    // The index is one-based and zero-padded to two digits: chapter 0 shows 01,
                    // chapter 11 shows 12, and 100 or more keeps all digits.
                    val index = activity.createTextView(
                        String.format(Locale.US, "%02d", i + 1),
                        12f,
                        secondaryColor,
                        true
                    )
                    val indexParams = LinearLayout.LayoutParams(activity.dpToPx(30f), LinearLayout.LayoutParams.WRAP_CONTENT)
                    indexParams.marginStart = activity.dpToPx(10f)
                    row.addView(index, indexParams)

                    // A missing t key is shown as the text null, because toString on a null value
                    // gives that.
                    val songTitle = activity.createTextView(chapter["t"].toString(), 14f, primaryColor, false)
                    songTitle.maxLines = 2
                    songTitle.ellipsize = TextUtils.TruncateAt.END
                    row.addView(songTitle, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                    // Duration is e minus s; a missing or non-numeric key throws. E.g. s 65.2 and
                    // e 3790.7 give 3725.5, rounded to 3726 s, which is 1 h 2 min 6 s and shows
                    // 1:02:06; 125 s shows 2:05.
                    val duration = (chapter["e"] as Number).toDouble() - (chapter["s"] as Number).toDouble()
                    val seconds = Math.round(duration).toInt()
                    val hours = seconds / 3600
                    val minutes = (seconds % 3600) / 60
                    val secs = seconds % 60
                    val durationLabel = if (hours > 0) {
                        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                    } else {
                        String.format(Locale.US, "%d:%02d", minutes, secs)
                    }
                    val durationText = activity.createTextView(durationLabel, 12f, secondaryColor, false)
                    val durationParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    durationParams.marginStart = activity.dpToPx(8f)
                    row.addView(durationText, durationParams)
                    row.isClickable = true
                    // Each listener gets the shared selected set, its own index and check view,
                    // the selection text, chapters and the shared button Ref.
                    row.setOnClickListener(ChoiceClickListener(selected, i, checkView, isPro, selectionView, chapters, activity, actionButton))
                    listContainer.addView(row)

                    // Dividers go only between rows, so n chapters get n minus 1 dividers.
                    if (i < chapters.size - 1) {
                        val divider = View(activity)
                        divider.setBackgroundColor(Color.parseColor("#EEF1EF"))
                        listContainer.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(1f)))
                    }
                }

                // Run once with the still-empty selection after every row exists.
                ShareActivity.updateSheetButtons(isPro, selected, selectionView, chapters, activity, actionButton)
                // analyzing is cleared only on this path; the early returns above leave it
                // unchanged.
                activity.analyzing = false
            }
        }
    }
}
