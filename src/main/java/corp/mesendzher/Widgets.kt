package corp.mesendzher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Невысокая кнопка с обводкой. */
@Composable
fun SlimButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick, modifier, shape = ActionShape, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), content = content)
}

/** Поле поиска во всю ширину. */
@Composable
fun SearchBox(value: String, onChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        placeholder = { Text(placeholder) }, singleLine = true, shape = ActionShape)
}

/** Верхняя полоса экрана; «Назад» — только если есть onBack. */
@Composable
fun SettingsTopBar(title: String, onBack: (() -> Unit)?) {
    Surface(color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) TextButton(onBack) { Text("← Назад", color = MaterialTheme.colorScheme.onPrimary) }
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}

/** Строка списка: инициалы, заголовок, подзаголовок и кнопки справа. */
@Composable
fun PersonRow(title: String, subtitle: String?, trailing: @Composable RowScope.() -> Unit = {}, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Initials(title, Modifier.size(40.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/** Круг с первыми буквами имени — вместо аватара. */
@Composable
fun Initials(name: String, modifier: Modifier = Modifier) {
    val letters = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(modifier.background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) {
        Text(letters.ifBlank { "?" }, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleMedium)
    }
}

/** Значки-заглушки: по одной сплошной фигуре. */
object AppIcons {
    private fun solid(name: String, path: List<PathNode>) =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(path, fill = SolidColor(Color.Black)).build()

    /** Картинка — сплошной квадрат. */
    val Image: ImageVector = solid("Image", PathData { moveTo(3f, 3f); lineTo(21f, 3f); lineTo(21f, 21f); lineTo(3f, 21f); close() })

    /** Камера — сплошной круг. */
    val PhotoCamera: ImageVector = solid("PhotoCamera", PathData {
        moveTo(2f, 12f); arcTo(10f, 10f, 0f, true, true, 22f, 12f); arcTo(10f, 10f, 0f, true, true, 2f, 12f); close()
    })
}

/** Строки экрана звонков по ключу. */
object S {
    private val strings = mapOf("ats" to "Номер АТС", "btnCall" to "Позвонить")
    fun str(key: String): String = strings[key] ?: key
}
