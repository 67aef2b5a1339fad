/*
 * Creates a space from the sheet's state, trimming title and description but not member IDs, and
 * returns the new space row.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState

suspend fun createSpaceSheetCreateSpace(app: MesendzherApp, title: MutableState<String>, desc: MutableState<String>, picked: MutableState<Set<String>>): SpaceRow = app.api.createSpace(
                        title = title.value.trim(),
                        description = desc.value.trim(),
                        members = picked.value.toList(),
                    )
