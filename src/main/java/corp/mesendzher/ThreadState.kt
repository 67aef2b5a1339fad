package corp.mesendzher

import androidx.compose.runtime.MutableState

/* Состояние экрана чата: строки, цитаты, выбор, меню. */

/** Вставить или заменить сообщение по id, сохранить порядок seq и держать ленту у конца. */
fun threadUpsert(
    quotes: MutableState<Map<String, String>>,
    rows: MutableState<List<MsgRow>>,
    stickToEnd: MutableState<Boolean>,
    m: MsgRow,
) {
    rows.value = (rows.value.filter { it.id != m.id } + m).sortedBy { it.seq }
    // Процитированное сообщение изменилось — обновляем и цитату.
    if (m.id in quotes.value) quotes.value = quotes.value + (m.id to m.text)
    stickToEnd.value = true
}

fun threadScreenUpsert(
    quotes: MutableState<Map<String, String>>,
    rows: MutableState<List<MsgRow>>,
    stickToEnd: MutableState<Boolean>,
    m: MsgRow,
) = threadUpsert(quotes, rows, stickToEnd, m)

fun threadQuotes(quotes: MutableState<Map<String, String>>): Map<String, String> = quotes.value
fun setThreadQuotes(quotes: MutableState<Map<String, String>>, v: Map<String, String>) { quotes.value = v }
fun threadRows(rows: MutableState<List<MsgRow>>): List<MsgRow> = rows.value
fun threadSelected(selected: MutableState<Set<String>>): Set<String> = selected.value
fun threadSelecting(selecting: MutableState<Boolean>): Boolean = selecting.value
fun setThreadError(err: MutableState<String>, msg: String) { err.value = msg }
fun setMenuFor(menuFor: MutableState<MsgRow?>, m: MsgRow?) { menuFor.value = m }
fun setMembersOpen(membersOpen: MutableState<Boolean>, open: Boolean) { membersOpen.value = open }
