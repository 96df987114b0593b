/*
 * Forwards an identity refresh request to the given app graph from a coroutine.
 */
package im.app.ui.me

import im.app.AppGraph

suspend fun refreshIdentity(graph: AppGraph) {
    graph.requestIdentityRefresh()
}
