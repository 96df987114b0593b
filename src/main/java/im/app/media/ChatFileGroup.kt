/*
 * Sums one chat's file sizes per peer and overall, counting each content hash once.
 */
package im.app.media

/**
 * Example: peer A {h1:100, h2:50}, peer B {h1:100} gives bytes A=150, B=100 and total 150.
 */
internal class ChatFileGroup(
  /** peer → content hash → bytes. */
  val files: Map<String, Map<String, Long>>,
  val cid: Long,
) {
  /** Peer → its bytes, peers without any left out. */
  val bytes = files.mapValues { (_, m) -> m.values.sum() }.filter { (_, b) -> b > 0 }

  /**
   * Total across distinct content hashes: a file listed under several peers counts once.
   */
  val total = files.values.fold(HashMap<String, Long>()) { acc, m -> acc.putAll(m); acc }.values.sum()
}
