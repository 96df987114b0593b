@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Holds the arguments of one ItemBody call so that the item body can be composed again. Running it
 * calls ItemBody with the stored item, the playing flag, the app list and owner, and every link,
 * long-press, media, file, audio, location, record and card callback, together with the given
 * composer.
 */
package im.app.ui.chat

import im.core.presentation.CardButton
import im.core.protocol.LocationContent
import im.core.protocol.AudioContent
import im.core.model.WorkbenchApp
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.core.protocol.ChatRecordItem

class ChatRecordScreenKtExternalSyntheticLambda7(
    val item: ChatRecordItem,
    val playing: Boolean,
    val apps: List<WorkbenchApp>,
    val owner: Long,
    val onLink: (String) -> Unit,
    val onLongPress: (String) -> Unit,
    val onMedia: () -> Unit,
    val onFile: () -> Unit,
    val onAudio: (AudioContent) -> Unit,
    val onLocation: (LocationContent) -> Unit,
    val onOpenRecord: () -> Unit,
    val onCardAction: (CardButton) -> Unit,
    changed: Int,
) : (Composer, Int) -> Unit {

    // Recomposes the item body with fixed changed flags.
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The changed flags come from a fixed constant passed through updateChangedFlags, not from
        // the changedFlags argument of this call.
        (@androidx.compose.runtime.Composable { ItemBody(item, playing, apps, owner, onLink, onLongPress, onMedia, onFile,
            onAudio, onLocation, onOpenRecord, onCardAction) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(196609))
    }
}
