/*
 * Asks the graph for an identity refresh and suspends until that request returns.
 */
package im.app.ui.me

import im.app.AppGraph

suspend fun deactivateScreenRefreshIdentity(graph: AppGraph) {
    graph.requestIdentityRefresh()
}
