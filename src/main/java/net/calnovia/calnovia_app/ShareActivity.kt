/*
 * Takes a shared link and offers capture options for it. onCreate pulls the first http or https
 * address out of the shared text and builds a full-screen layer: a dim view behind a bottom sheet
 * of option buttons. It then posts the reveal task, which runs once the sheet is laid out. Each
 * option button runs a ShareActionTask for the link with its own kind number. startCapture hands a
 * whole-link download to DownloadManagerHelper and closes the sheet. startCapture and dismissSheet
 * share the dismissing flag, so once closing begins no further download starts and the close
 * animation runs only once.
 */
package net.calnovia.calnovia_app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.collect.DownloadManagerHelper
import app.i18n.ClickHandler
import app.i18n.CloseIconView
import app.i18n.InsetsPaddingListener
import app.i18n.LocaleStrings
import app.i18n.SheetRevealTask
import app.i18n.ShareActionTask
import java.util.TreeSet
import kotlin.jvm.internal.Ref

/* The share sheet: a link shared as text slides up a sheet of capture options over a dimmed screen. */
class ShareActivity : Activity() {

    companion object {
        @JvmStatic
        fun createTopMarginParams(activity: ShareActivity, dp: Float): LinearLayout.LayoutParams {
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = activity.dpToPx(dp)
            return params
        }

        // Without pro, more than three songs can't be saved; with none chosen there is nothing to save.
        @JvmStatic
        fun updateSheetButtons(isPro: Boolean, selected: TreeSet<Int>, selectionView: TextView, items: List<*>, activity: ShareActivity, actionButton: Ref.ObjectRef<TextView>) {
            // The list size is passed before the count, matching {0} and {1} in the selection
            // line. Without pro, 4 selected gives the over-limit label and a disabled button at
            // 45% opacity, while 3 selected gives the save label with 3 in {0}; a count of 0 is
            // never usable, even with pro.
            val count = selected.size
            var line = LocaleStrings.translate("{0}곡 중 {1}곡 선택", "{1} of {0} selected", items.size, count)
            if (!isPro) line += LocaleStrings.translate(" · 무료는 최대 3곡", " · Free: up to 3 songs")
            selectionView.text = line
            val button = actionButton.element
            val usable = count > 0 && (isPro || count <= 3)
            button.text = when {
                count == 0 -> LocaleStrings.translate("곡을 선택하세요", "Choose songs")
                !usable -> LocaleStrings.translate("최대 3곡까지 (프로는 무제한)", "Up to 3 songs (Pro: unlimited)")
                else -> LocaleStrings.translate("{0}곡 받기", "Save {0} songs", count)
            }
            button.isEnabled = usable
            button.alpha = if (usable) 1f else 0.45f
        }
    }

    val primaryColor = Color.parseColor("#17201B")
    val secondaryColor = Color.parseColor("#7A847F")
    lateinit var sheet: LinearLayout
    lateinit var dim: View
    var titleView: TextView? = null
    /**
     * A plain JVM field, so code outside this class can read or set it directly; it stays true
     * from the first dismissSheet call on.
     */
    @JvmField var dismissing = false
    var analyzing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleStrings.initPrefs(this)
        // Only ACTION_SEND is read; any other launch, or a send without a text extra, leaves text
        // null.
        val text = if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
        // Only the first match is used, and it runs up to the next whitespace, so words after the
        // link are dropped.
        val url = text?.let { Regex("https?://\\S+").find(it)?.value }
        // With no link there is nothing to offer, so the activity closes without showing anything.
        if (url == null) {
            finish()
            return
        }
        val root = FrameLayout(this)
        dim = View(this)
        dim.setBackgroundColor(Color.parseColor("#66000000"))
        // Starts at zero alpha so it can fade in; dismissSheet fades it back to zero.
        dim.alpha = 0f
        dim.setOnClickListener(ClickHandler(this, 0))
        root.addView(dim, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        sheet = LinearLayout(this)
        sheet.orientation = LinearLayout.VERTICAL
        // A clickable sheet takes its own taps, so touches on it don't fall through to the dim
        // view behind it.
        sheet.isClickable = true
        sheet.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            val r = dpToPx(22f).toFloat()
            // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the top corners are rounded.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
        sheet.setPadding(dpToPx(20f), dpToPx(12f), dpToPx(20f), dpToPx(20f))
        sheet.setOnApplyWindowInsetsListener(InsetsPaddingListener(this))
        // INVISIBLE, unlike GONE, still measures and lays out the sheet, so it has a real height
        // before the posted reveal runs and when dismissSheet slides it away.
        sheet.visibility = View.INVISIBLE

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        titleView = createTextView(LocaleStrings.translate("CalnoVia로 받기", "Save with CalnoVia"), 17f, primaryColor, true)
        // Zero width with weight 1 lets the title take all the width left beside the 40 dp close
        // icon.
        header.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val close = CloseIconView(this, secondaryColor)
        close.setOnClickListener(ClickHandler(this, 1))
        header.addView(close, LinearLayout.LayoutParams(dpToPx(40f), dpToPx(40f)))
        sheet.addView(header)

        // The kind number, not the list position, goes to ShareActionTask; kind 1, the MP3 row, is
        // the only one drawn as the filled primary button.
        val options = arrayOf(
            LocaleStrings.translate("MP3 (소리만)", "MP3 (audio)") to 1,
            LocaleStrings.translate("동영상", "Video") to 4,
            LocaleStrings.translate("라이브 녹화", "Record live") to 2,
            LocaleStrings.translate("라이브 소리만 녹음", "Record live audio") to 3,
            LocaleStrings.translate("곡 선택해서 받기", "Choose songs") to 5
        )
        for ((label, kind) in options) {
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(52f))
            params.topMargin = dpToPx(10f)
            sheet.addView(createOptionButton(label, kind == 1, ShareActionTask(this, url, kind)), params)
        }
        root.addView(sheet, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        // Posting defers the reveal until after the first layout pass of the new content view.
        sheet.post(SheetRevealTask(this, 0))
    }

    /**
     * Rounds to the nearest pixel: 22 dp at density 2.75 is 60.5, which Math.round makes 61.
     */
    fun dpToPx(dp: Float): Int = Math.round(dp * resources.displayMetrics.density)

    fun createTextView(text: String, sizeSp: Float, color: Int, bold: Boolean): TextView {
        val view = TextView(this)
        view.text = text
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        view.setTextColor(color)
        if (bold) view.setTypeface(view.typeface, Typeface.BOLD)
        return view
    }

    /**
     * Primary buttons get white text on the filled colour, the others dark text on a pale fill,
     * both with 14 dp corners.
     */
    fun createOptionButton(label: String, primary: Boolean, action: () -> Any?): TextView {
        val button = createTextView(label, 15f, if (primary) Color.WHITE else primaryColor, true)
        button.gravity = Gravity.CENTER
        button.background = GradientDrawable().apply {
            setColor(Color.parseColor(if (primary) "#058B4F" else "#F1F4F2"))
            cornerRadius = dpToPx(14f).toFloat()
        }
        button.setOnClickListener(ClickHandler(action, 2))
        return button
    }

    // Starts the download of the whole link in the given mode, tells the user, and closes the sheet.
    fun startCapture(url: String, kind: String) {
        // A tap that lands while the sheet is closing is dropped, so one sheet starts at most one
        // download here.
        if (dismissing) return
        DownloadManagerHelper.startDownloadService(this, url, kind, null)
        Toast.makeText(this, LocaleStrings.translate("다운로드를 시작합니다. 알림창에서 확인할 수 있습니다.", "Download started. Check your notifications."), Toast.LENGTH_SHORT).show()
        dismissSheet()
    }

    fun dismissSheet() {
        // The flag is set before animating, so a second close or a late startCapture starts
        // nothing more.
        if (dismissing) return
        dismissing = true
        // Sliding down by its own height moves the sheet just out of view at the bottom; both
        // animations last 180 ms.
        sheet.animate().translationY(sheet.height.toFloat()).setDuration(180).start()
        // The end action hangs on the dim fade, so it runs only after the fade finishes.
        dim.animate().alpha(0f).setDuration(180).withEndAction(SheetRevealTask(this, 1)).start()
    }
}
