/*
 * Asks the given CacheSweep to send an SMS code and returns its result.
 */
package im.core.presentation

import im.app.media.CacheSweep

suspend fun sendSmsCode(tickets: CacheSweep) = tickets.sendSms()
