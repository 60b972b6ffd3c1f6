/*
 * Pads the share sheet by fixed dp amounts plus the bottom system-bar inset whenever insets are
 * applied. It reads that inset through the typed API on R and newer, or the older field before
 * that.
 */
package app.i18n

import android.os.Build
import android.view.View
import android.view.WindowInsets
import net.calnovia.calnovia_app.ShareActivity

class InsetsPaddingListener(private val activity: ShareActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        // 시스템 제스처 바와 겹치지 않도록 하단 여백을 확보한다.
        val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsets(WindowInsets.Type.systemBars()).bottom
        } else {
            @Suppress("DEPRECATION") insets.systemWindowInsetBottom
        }
        activity.sheet.setPadding(
            activity.dpToPx(20f), activity.dpToPx(12f), activity.dpToPx(20f), activity.dpToPx(20f) + bottom
        )
        // The insets are returned as received, not consumed, so other views still get them.
        return insets
    }
}
