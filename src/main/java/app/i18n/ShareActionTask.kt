/*
 * Runs the action behind a share-sheet option. Kinds 0 to 4 start a capture with a fixed capture
 * kind. Any other kind turns the sheet into a track-list analysis view. That view keeps the
 * sheet's first child and adds a hint, an indeterminate bar and a "Download all" button. It then
 * starts a worker thread to analyze the page.
 */
package app.i18n

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import net.calnovia.calnovia_app.ShareActivity
import work.WorkerTask

class ShareActionTask(private val activity: ShareActivity, private val pageUrl: String, private val kind: Int) : () -> Unit {
    override fun invoke() {
        val locs = LocaleStrings.instance
        when (kind) {
            // Kinds 0 and 1 both start an mp3 capture.
            0 -> {
                activity.startCapture(pageUrl, kind = "mp3")
            }
            1 -> {
                activity.startCapture(pageUrl, kind = "mp3")
            }
            2 -> {
                activity.startCapture(pageUrl, kind = "live")
            }
            3 -> {
                activity.startCapture(pageUrl, kind = "live_audio")
            }
            4 -> {
                activity.startCapture(pageUrl, kind = "video")
            }
            else -> {
                // The analyzing flag is set before any view work, so a repeat tap cannot rebuild
                // the view or start a second worker. Nothing happens once the sheet is dismissing.
                if (!activity.dismissing && !activity.analyzing) {
                    activity.analyzing = true

                    activity.titleView?.text = locs.translate("트랙 목록 분석 중…", "Analyzing the track list…")

                    val container = activity.sheet
                    // Removes every child after index 0 and leaves the first one, such as the
                    // title, in place.
                    while (container.childCount > 1) {
                        container.removeViewAt(1)
                    }
                    container.addView(
                        activity.createTextView(
                            locs.translate(
                                "모음곡 형태의 콘텐츠인 경우, 원하는 트랙만 선택하여 다운로드할 수 있습니다.",
                                "For compilations, you can choose just the tracks you want to download."
                            ), 14f, Color.parseColor("#58615C"), false
                        ), ShareActivity.createTopMarginParams(activity, 2f)
                    )

                    val progress =
                        ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                    progress.isIndeterminate = true
                    progress.indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#058B4F"))
                    container.addView(
                        progress,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            activity.dpToPx(6f)
                        ).also { it.topMargin = activity.dpToPx(16f) }
                    )

                    container.addView(
                        activity.createOptionButton(
                            locs.translate("전체 다운로드", "Download all"), false, ShareActionTask(activity, pageUrl, 0)
                        ), LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(50f)
                        ).also { it.topMargin = activity.dpToPx(18f) }
                    )

                    Thread(WorkerTask(3, activity, pageUrl)).start()
                }
            }
        }
    }
}
