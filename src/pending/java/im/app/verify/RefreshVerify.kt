/*
 * Forwards the nullable intent to refreshLock, returning whatever it returns.
 */
package im.app.verify

import android.content.Intent

import im.core.sync.OrgRepository

internal suspend fun OrgRepository.refreshVerify(intent: Intent?) = refreshLock(intent)
