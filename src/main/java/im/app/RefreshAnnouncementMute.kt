/*
 * Runs refreshServerAnnouncementMute through safely, labelled with the message "announcement
 * mute".
 */
package im.app

internal suspend fun AccountSession.refreshAnnouncementMute() {
    safely(
        msg = "announcement mute",
        block = this::refreshServerAnnouncementMute
    )
}
