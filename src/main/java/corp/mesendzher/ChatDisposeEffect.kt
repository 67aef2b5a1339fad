/*
 * Clears the app's current chat id on dispose, but only while it still points at this chat.
 */
package corp.mesendzher

import androidx.compose.runtime.DisposableEffectResult

class ChatDisposeEffect(
    private val app: MesendzherApp,
    private val chat: ChatRow,
) : DisposableEffectResult {

    override fun dispose() {
        if (app.currentChatId == chat.id) app.currentChatId = null
    }
}
