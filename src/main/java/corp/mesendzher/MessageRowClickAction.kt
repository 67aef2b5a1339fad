/*
 * Handles a tap on a message row. In selection mode it toggles the message id in the selected set;
 * otherwise it starts a background cache fetch of the message's attachment, if the message has
 * one.
 */
package corp.mesendzher

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Клик по строке сообщения: переключение выбора или старт загрузки вложения. */
internal class MessageRowClickAction(
    private val m: MsgRow,
    private val scope: CoroutineScope,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val app: MesendzherApp,
    private val ctx: Context,
    private val err: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            // The set is replaced rather than changed in place, so for example {a, b} with id a
            // becomes {b}.
            selected.value = if (selected.value.contains(m.id)) {
                selected.value - m.id
            } else {
                selected.value + m.id
            }
        } else {
            m.attachment()?.let { att ->
                scope.launch {
                    AttachmentFetchCoroutine(app, ctx, att, err)()
                }
            }
        }
    }
}
