package im.app.ui.assistant

/**
 * Opens the tasks, apps or usage page depending on classId.
 */
class NavOpener(private val nav: AssistantPageNav, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) { 0 -> nav.openTasks(); 1 -> nav.openApps(); else -> nav.openUsage() }
    }
}
