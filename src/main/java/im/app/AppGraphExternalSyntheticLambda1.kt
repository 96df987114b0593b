/*
 * Runs one of several no-argument actions on the captured AppGraph, picked by classId. Some
 * branches build new objects from the graph, such as the file signer, a VerifyKeyStore or a
 * MigrateController; others clear dbRebuiltNotice or drop verify keys and return Unit.
 */
package im.app

import androidx.compose.runtime.mutableStateOf
import im.app.migrate.MigrateController
import im.app.verify.VerifyKeyStore

/** Shared body for several small lambdas on [graph]; [classId] selects which one runs. */
class AppGraphExternalSyntheticLambda1(
    @JvmField val graph: AppGraph,
    @JvmField val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (classId) {
            0 -> return graph.fileSigner()
            1 -> {
                graph.dropGoneVerifyKeys()
                return Unit
            }
            2 -> return createVerifyKeyStore(graph)
            3 -> return createMigrateController(graph)
            4 -> {
                // Branches 4 and 5 are identical; both clear the notice by setting it to null.
                graph.dbRebuiltNotice.value = null
                return Unit
            }
            5 -> {
                graph.dbRebuiltNotice.value = null
                return Unit
            }
            else -> return mutableStateOf(graph.migrate.busy)
        }
    }

    private fun createVerifyKeyStore(graph: AppGraph): Any {
        return VerifyKeyStore(graph.context, graph.serverHash)
    }

    private fun createMigrateController(graph: AppGraph): Any {
        return MigrateController(graph.context, graph)
    }
}
