package im.core.presentation

/**
 * One item of a [MdBlock.Bullets] list — its [marker] plus the [blocks] it holds.
 */
data class MdItem(val marker: String, val blocks: List<MdBlock>)
