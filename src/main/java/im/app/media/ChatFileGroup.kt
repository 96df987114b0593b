/*
 * Sums one chat's file sizes per kind and overall, counting each file once.
 */
package im.app.media

/**
 * Example: IMAGE {a:100, b:50}, FILE {a:100} gives bytes IMAGE=150, FILE=100 and total 150.
 */
class ChatFileGroup(
  /** kind → file path → bytes. */
  val files: Map<ChatFileKind, Map<String, Long>>,
  val cid: Long,
) {
  /** Kind → its bytes, kinds without any left out. */
  val bytes = files.mapValues { (_, m) -> m.values.sum() }.filter { (_, b) -> b > 0 }

  /**
   * Total across distinct files: a file listed under several kinds counts once.
   */
  val total = files.values.fold(HashMap<String, Long>()) { acc, m -> acc.putAll(m); acc }.values.sum()
}
