/*
 * Asks the given EnrollTickets to send an SMS code and returns its result.
 */
package im.core.presentation


suspend fun sendSmsCode(tickets: EnrollTickets) = tickets.sendSms()
