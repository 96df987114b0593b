package im.app.ui.home

/** What the entries of the "me" drawer open. */
class MeEntries(
    val profile: () -> Unit,
    val qr: () -> Unit,
    val status: () -> Unit,
    val favorites: () -> Unit,
    val downloads: () -> Unit,
    val reminders: () -> Unit,
    val help: () -> Unit,
    val settings: () -> Unit,
) {
    // The names the drawer's menu actions read.
    val openMyProfile get() = profile
    val openMyQr get() = qr
    val openWorkStatus get() = status
    val openFavorites get() = favorites
    val openDownloads get() = downloads
    val openReminders get() = reminders
    val openFeedback get() = help
    val openSettings get() = settings
}
