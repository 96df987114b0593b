/*
 * Editing an event's place: the typed name, "在地图上选" for a place on the map, and "完成" hands on
 * the place picked on the map, else the typed name (a blank one clears the place).
 */
package im.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.ImTextField
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.TextLink
import im.app.ui.theme.LocalImColors
import im.core.model.CalendarLocation

@Composable
fun LocationPage(vm: CalendarEditViewModel, onPickPlace: () -> Unit, onDone: (CalendarLocation?) -> Unit) {
    val c = LocalImColors.current
    Column(Modifier.background(c.surface).padding(PAGE_GUTTER, 10.dp)) {
        ImTextField(vm.locationText, CalendarEditLocationTextChange(vm), placeholder = "地点")
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextLink("在地图上选", onClick = onPickPlace)
            Box(Modifier.weight(1f))
            TextLink("完成") {
                val text = vm.locationText.trim()
                onDone(
                    when {
                        vm.locationPicked != null -> vm.locationPicked as CalendarLocation
                        text.isEmpty() -> null
                        else -> CalendarLocation(text, "", 0.0, 0.0)
                    },
                )
            }
        }
    }
}
