/*
 * A callback object; each invocation passes its stored message and the menuFor state to
 * setMenuFor.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState

class SetMenuForAction(private val m: MsgRow, private val menuFor: MutableState<MsgRow?>) : () -> Unit {

    override fun invoke() {
        setMenuFor(menuFor, m)
    }
}
