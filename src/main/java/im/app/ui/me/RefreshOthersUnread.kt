package im.app.ui.me

import im.app.AppGraph
import java.util.concurrent.CancellationException

// Failures are ignored; only cancellation is passed on
suspend fun refreshOthersUnread(graph: AppGraph) { runCatching { graph.others.refreshUnread() }.getOrElse { if (it is CancellationException) throw it } }
