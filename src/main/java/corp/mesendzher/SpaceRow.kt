/*
 * Holds one space's summary, including the current user's role and the chat count.
 */
package corp.mesendzher

data class SpaceRow(
    val id: String,
    val title: String,
    val description: String,
    val myRole: String,
    val chatCount: Int,
)
