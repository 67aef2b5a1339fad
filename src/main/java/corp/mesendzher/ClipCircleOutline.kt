/*
 * Gives a view a circular outline: the largest circle that fits, centred in its bounds.
 */
package corp.mesendzher

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Обрезает контур в круг по центру view. */
class ClipCircleOutline : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val s = minOf(view.width, view.height)
        if (s <= 0) return
        // On a 200x100 view s is 100, so l is 50 and t is 0.
        val l = (view.width - s) / 2
        val t = (view.height - s) / 2
        outline.setOval(l, t, l + s, t + s)
    }
}
