package corp.mesendzher

import androidx.compose.runtime.MutableState

// Falls back to the current value when the chat request fails.
suspend fun loadOthersReadSeq(app: MesendzherApp, row: ChatRow, othersRead: MutableState<Long>): Long =
    runCatching { app.api.chat(row.id).othersReadSeq }.getOrDefault(othersRead.value)
