/*
 * Thread top-bar buttons driven by shared MutableState holders. Outside selection mode, group
 * chats (type other than "DIRECT") get a members button that sets membersOpen. In selection mode
 * with at least one id selected, a copy button puts the selected messages' text on the clipboard
 * and confirms with a toast.
 */
package corp.mesendzher

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Supplies the top-bar action buttons for a thread; its invoke takes the bar's RowScope.
 */
class ThreadTopBarActions(
    private val chat: ChatRow, private val ctx: Context,
    private val selecting: MutableState<Boolean>, private val membersOpen: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>, private val rows: MutableState<List<MsgRow>>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        if (!threadSelecting(selecting) && chat.type != "DIRECT") {
            SlimButton({ setMembersOpen(membersOpen, true) }) { Text("Участники") }
        }
        // This requires selecting, while the members button requires not selecting, so at most one
        // of the two buttons appears at a time.
        if (threadSelecting(selecting) && threadSelected(selected).isNotEmpty()) {
            SlimButton({ copySelectedMessages(ctx, rows, selected) }) { Text("Копировать") }
        }
    }

    private fun copySelectedMessages(ctx: Context, rows: MutableState<List<MsgRow>>, selected: MutableState<Set<String>>) {
        // The order follows rows rather than the order of selection, and deleted messages are
        // skipped. For example, with rows a, b, c, b deleted and selection {c, a, b}, the result
        // is a's text, a newline, then c's text.
        val texts = threadRows(rows).filter { threadSelected(selected).contains(it.id) && !it.deleted }.joinToString("\n") { it.text }
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("messages", texts))
        Toast.makeText(ctx, "Скопировано", Toast.LENGTH_SHORT).show()
    }
}
