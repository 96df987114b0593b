/*
 * Renders rows and prompts for a signed-in sessions screen, and adds two polymorphic serializer
 * lookups that end in an exception. The two findPolymorphicSerializer extensions read the
 * serializers module from the decoder or encoder and then throw. ConsentDialog places a
 * ForwardCard inside a ScrimDialog as a two-button prompt. DeviceRow turns one LoginSession into
 * an icon, a title with an optional tag, up to three caption lines and an optional trailing
 * marker. Both composables take their palette from LocalImColors.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlin.text

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.chat.ForwardCard
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ScrimDialog
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.LoginSession
import im.core.presentation.CardUi
import java.time.ZoneId
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.throwSubtypeNotRegistered

// Always throws: the subtype is reported as not registered.
fun PolymorphicSerializer<*>.findPolymorphicSerializer(decoder: CompositeDecoder, className: String?) {
    decoder.serializersModule
    // className may be null and is passed on unchanged, with this serializer's base class.
    throwSubtypeNotRegistered(className, baseClass)
}

// Always throws.
fun PolymorphicSerializer<*>.findPolymorphicSerializer(encoder: Encoder, value: Any) {
    encoder.serializersModule
    throw NullPointerException()
}
