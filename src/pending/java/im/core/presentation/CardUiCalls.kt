/*
 * Call-state reads of CardUi that need ServerCall.participants as CallParticipant entries; they
 * join CardUi once ServerCall carries them.
 */
package im.core.presentation

import im.core.protocol.ServerCall

/** 我在这通电话里的状态；不在名单里为 null。 */
fun CardUi.stateOf(call: ServerCall, userId: Long): String? = participant(userId, call.participants)?.state

fun CardUi.joined(call: ServerCall): List<Long> = call.participants.filter { it.state == "joined" }.map { it.userId }
