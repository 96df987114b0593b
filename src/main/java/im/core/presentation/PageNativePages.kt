/*
 * The fixed set of native screen names a page block action may open.
 */
package im.core.presentation

/** 页面块动作可以打开的原生页。 */
object PageNativePages {
    val KNOWN: Set<String> = setOf(
        "meeting", "calendar_meeting", "calendar_event", "account_invites", "assistant_tasks",
        "assistant_session", "drive_node",
    )
}
