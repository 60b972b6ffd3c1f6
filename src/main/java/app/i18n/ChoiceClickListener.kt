/*
 * Toggles one row's place in a shared sorted selection on tap, shows the result on its check view,
 * then has ShareActivity refresh the sheet buttons.
 */
package app.i18n

import android.view.View
import android.widget.TextView
import java.util.TreeSet
import kotlin.jvm.internal.Ref
import net.calnovia.calnovia_app.ShareActivity

class ChoiceClickListener(private val selected: TreeSet<Int>, private val position: Int, private val checkBox: CheckView, private val showAll: Boolean, private val selectionView: TextView, private val items: List<*>, private val activity: ShareActivity, private val actionButton: Ref.ObjectRef<TextView>) : View.OnClickListener {
    override fun onClick(view: View) {
        // remove returns false when the position was absent, so one call both deselects and
        // signals that it must be added.
        if(!selected.remove(position)) {
            selected.add(position)
        }
        checkBox.setChecked(selected.contains(position))
        ShareActivity.updateSheetButtons(showAll, selected, selectionView, items, activity, actionButton)
    }
}
