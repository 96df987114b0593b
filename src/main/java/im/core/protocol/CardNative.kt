/*
 * Points a card at a native page by page key and id.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CardNative(
    val page: String = "",
    val id: Long = 0,
) {
    /**
     * Because && binds before ||, "assistant_tasks" matches with any id, even 0.
     */
    val isAssistant: Boolean get() = page == "assistant_session" && id > 0 || page == "assistant_tasks"
}
