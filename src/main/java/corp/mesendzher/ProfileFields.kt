/*
 * Shows three single-line outlined text fields for a name, a work mobile number and a personal
 * mobile number. Each field is bound both ways to a MutableState that the caller owns: every
 * keystroke is written into that state, and recomposition shows the new value back. The caller
 * keeps the entered text and can read it later.
 */
package corp.mesendzher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfileFields(name: MutableState<String>, phoneW: MutableState<String>, phoneM: MutableState<String>) {
    // The fields stack vertically with 10dp gaps inside 14dp padding and are aligned to the start
    // edge.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Each edit is assigned as is, with no filtering or trimming, so the phone fields accept
        // any text.
        OutlinedTextField(name.value, { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Имя и отчество") }, singleLine = true)
        OutlinedTextField(phoneW.value, { phoneW.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Мобильный номер рабочий") }, singleLine = true)
        OutlinedTextField(phoneM.value, { phoneM.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Мобильный номер") }, singleLine = true)
    }
}
