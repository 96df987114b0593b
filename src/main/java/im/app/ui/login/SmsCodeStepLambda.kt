/*
 * Draws one of two rows, chosen by kind, from loosely typed MutableState fields. Kind 0 renders
 * six code boxes from code, busy and error; any other kind reads the same three fields as a picker
 * flag, a list of selected ids and an id-to-user map for an avatar row. Each value is cast when
 * read, so callers must pass states whose types match the kind.
 */
package im.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.Avatar
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.core.model.User

class SmsCodeStepLambda (private val code: MutableState<*>, private val colors: ImColors, private val busy: MutableState<*>, private val error: MutableState<*>, private val kind: Int) {

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke (p1: Any?) {
    when (kind) {
      // 六个验证码格子，输入框本身不画出来；光标停在下一个待填的格子上
      0 -> {
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          val text = code.value as String
          // Pads the text to exactly six slots, because getOrNull yields null past the end: with
          // "123", slots 3 to 5 are empty, and characters after the sixth are never shown.
          List(6) { i -> text.getOrNull(i) }.forEachIndexed { i, c ->
            val cursor = i == (code.value as String).length && !(busy.value as Boolean)
            val shape = RoundedCornerShape(ImRadius.ctrl)
            // Only an empty box without the cursor, and only while error is null, gets the quiet
            // fill; filled boxes, the cursor box and every box during an error get the surface
            // color with a 1.5 dp outline.
            Box(
              Modifier.weight(1f).heightIn(min = 48.dp).fillMaxHeight().clip(shape).then(
                if (c == null && !cursor && error.value == null) Modifier.background(colors.fillQuiet)
                else Modifier.background(colors.surface).border(1.5.dp, colors.text, shape)
              ),
              contentAlignment = Alignment.Center
            ) {
              // A filled box shows its character in the display style at 92 percent size and
              // heavier weight; an empty box draws a 2 by 22 dp bar only when it holds the cursor.
              if (c != null) {
                Text(c.toString(), color = colors.text, style = ImType.display.copy(fontSize = ImType.display.fontSize * 0.92f, fontWeight = FontWeight(750)))
              } else if (cursor) {
                Box(Modifier.width(2.dp).height(22.dp).background(colors.text))
              }
            }
          }
        }
      }
      // 参会人头像堆：只展示最前 5 个，再多写个数，不挤爆这一行
      else -> {
        // Here code is the picker-open flag, and tapping anywhere on the row sets it to true.
        val pickerOpen = code as MutableState<Boolean>
        Row(
          Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable { pickerOpen.value = true }.padding(horizontal = PAGE_GUTTER),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text("邀请参会人", Modifier.weight(1f), color = colors.text, style = ImType.panel)
          (busy.value as List<Long>).take(5).forEach { id ->
            val user = (error.value as Map<Long, User>)[id]
            Avatar(user?.name ?: "", id, 24.dp, modifier = Modifier.padding(start = 4.dp))
          }
          // The count shows the full list size, not just the overflow: eight ids give five avatars
          // followed by "等 8 人".
          if ((busy.value as List<Long>).size > 5) {
            val c = (busy.value as List<Long>).size
            Text("等 $c 人", Modifier.padding(start = 6.dp), color = colors.text3, style = ImType.caption)
          }
          ImIcon(R.drawable.ic_chevron_right, colors.text5, 18.dp, Modifier.padding(start = 4.dp))
        }
      }
    }
  }
}
