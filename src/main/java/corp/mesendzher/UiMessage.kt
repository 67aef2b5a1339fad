package corp.mesendzher

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Текст ошибки для экрана. */
fun uiMessage(e: Throwable): String = when (e) {
    is ApiException -> e.message ?: "ошибка сервера ${e.code}"
    is UnknownHostException, is ConnectException -> "Сервер недоступен"
    is SocketTimeoutException -> "Сервер не отвечает"
    is IllegalArgumentException -> "Неверный адрес сервера"
    else -> e.message ?: e.javaClass.simpleName
}

@JvmName("uiMessageOf")
fun Throwable.uiMessage(): String = uiMessage(this)
