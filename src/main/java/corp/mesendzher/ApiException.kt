/*
 * Unchecked exception that pairs an integer code with a message.
 */
package corp.mesendzher

/**
 * Only code is kept as a property; msg becomes the inherited message.
 */
class ApiException(val code: Int, msg: String) : RuntimeException(msg)
