/*
 * Kind 0 slides the sheet up from one sheet-height below its resting place while fading in the dim
 * layer, both over 220 ms. Any other kind finishes the activity with no exit transition.
 */
package app.i18n

import android.view.View
import net.calnovia.calnovia_app.ShareActivity

class SheetRevealTask(private val activity: ShareActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.sheet.translationY = activity.sheet.height.toFloat()
                activity.sheet.visibility = View.VISIBLE
                activity.sheet.animate().translationY(0f).setDuration(220).start()
                activity.dim.animate().alpha(1f).setDuration(220).start()
            }
            else -> {
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
