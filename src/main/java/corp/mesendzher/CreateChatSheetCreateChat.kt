/*
 * Builds a create-chat request from the sheet's state and returns the created chat.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState

/**
 * Each state is read once at call time; the title is sent untrimmed.
 */
suspend fun createChatSheetCreateChat(app: MesendzherApp, spaceId: String, title: MutableState<String>, vis: MutableState<String>, picked: MutableState<Set<String>>): ChatRow = app.api.createChat(
                        title = title.value,
                        visibility = vis.value,
                        members = picked.value.toList(),
                        spaceId = spaceId,
                    )
