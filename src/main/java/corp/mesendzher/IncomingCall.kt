/*
 * Holds one incoming call: its id and the caller's id and name.
 */
package corp.mesendzher

data class IncomingCall(val callId: String, val fromUserId: String, val fromName: String)
