/*
 * Lists the four main tabs, with ordinals fixed by declaration order.
 */
package corp.mesendzher

enum class MainTab { Chats, Calls, Conf, Contacts }
