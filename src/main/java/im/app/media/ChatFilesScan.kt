package im.app.media

/** One scan: [groups] per chat, [other] everything unattributable. */
class ChatFilesScan(
  val groups: List<ChatFileGroup>,
  val other: ChatFileGroup,
  /** Bytes across the whole scan. */
  val total: Long,
  /** file path → owning local message ids. */
  val owners: HashMap<String, HashSet<Long>>,
) {
  /** cid → the chat's group, -1 → [other] when it holds anything. */
  fun group(cid: Long): ChatFileGroup? = when (cid) {
    -1L -> other.takeIf { it.total > 0 }
    else -> groups.firstOrNull { it.cid == cid }
  }
}
