/*
 * Binds knownExpired to one file's arguments as a suspending, no-argument function that returns a
 * nullable Boolean.
 */
package im.app.ui.media

import im.app.AccountSession
import im.core.protocol.FileContent

private class KnownExpiredReference(
    private val args: FilePreviewArgs,
    private val content: FileContent,
    private val session: AccountSession
) : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? {
        return knownExpired(args, content, session)
    }
}
