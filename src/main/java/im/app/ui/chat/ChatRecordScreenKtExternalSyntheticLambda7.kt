@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Holds the arguments of one ItemBody call so that the item body can be composed again. Running it
 * calls ItemBody with the stored item, the selection flag, the item list and id, and every text,
 * long-press, voice, menu, link, image, viewer and card callback, together with the given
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
    val selected: Boolean,
    val items: List<ChatRecordItem>,
    val itemId: Long,
    val onTextAction: (String) -> Unit,
    val onLongPress: (ChatRecordItem) -> Unit,
    val onVoiceClick: () -> Unit,
    val onMenuDismiss: () -> Unit,
    val onLinkClick: (String) -> Unit,
    val onImageClick: (String) -> Unit,
    val onViewerOpen: () -> Unit,
    val onCardClick: (ChatRecordItem) -> Unit,
    changed: Int,
) : (Composer, Int) -> Unit {

    // Recomposes the item body with fixed changed flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The changed flags come from a fixed constant passed through updateChangedFlags, not from
        // the changedFlags argument of this call.
        (@androidx.compose.runtime.Composable { ItemBody(item, selected, items as List<WorkbenchApp>, itemId, onTextAction, onLongPress as (String) -> Unit, onVoiceClick, onMenuDismiss,
            onLinkClick as (AudioContent) -> Unit, onImageClick as (LocationContent) -> Unit, onViewerOpen, onCardClick as (CardButton) -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(196609))
    }
}
