/*
 * Only state, no behaviour: callers take the mutex and adjust the plain users counter themselves.
 */
package im.app.media

import kotlinx.coroutines.sync.Mutex

/** Reference-counted lock so that concurrent downloads of the same file run one at a time;
 * [users] counts the callers currently holding or waiting on it. */
class DownloadLock {
    val mutex = Mutex()
    var users = 0
}
