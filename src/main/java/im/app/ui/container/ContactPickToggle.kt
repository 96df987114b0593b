/*
 * Click handler for pick rows that toggles a person's user id in the shared set of selected ids;
 * any other kind of item is ignored.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState

class ContactPickToggle(
    private val request: ContactPickRequest,
    private val state: MutableState<Set<Long>>,
) : (PickItem) -> Unit {
    override fun invoke(item: PickItem) {
        (item as? PickItem.Person)?.let { contactPickerSheetToggle(request, state, it.user.userId) }
    }
}
