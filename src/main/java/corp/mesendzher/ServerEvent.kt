/*
 * Closed set of event kinds; Other keeps only a type string, without payload.
 */
package corp.mesendzher

sealed class ServerEvent {
    data class MessageUpsert(val msg: MsgRow) : ServerEvent()
    data class CallEnded(val callId: String) : ServerEvent()
    data class Incoming(val call: IncomingCall) : ServerEvent()
    data object Ping : ServerEvent()
    data object Hello : ServerEvent()
    data class Other(val type: String) : ServerEvent()
}
