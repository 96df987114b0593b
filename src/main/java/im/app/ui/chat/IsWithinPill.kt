/*
 * Both bounds are inclusive: with targetSeq 50, 1 and 50 pass, but 0 and 51 fail.
 */
package im.app.ui.chat

import im.core.presentation.UnreadJump

/**
 * seq 是否落在这枚胶囊的区间内：>=1 且 <=targetSeq。
 */
fun isWithinPill(pill: UnreadJump.Pill, seq: Long): Boolean
{
  return 1L <= seq && seq <= pill.targetSeq
}
