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
)
