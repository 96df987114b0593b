/*
 * Models matching as idle, loading, done or failed, so callers branch over one value.
 */
package im.app.ui.friends

/** 找人匹配的完整状态：空闲/加载/完成/失败一处说全。 */
sealed interface Matching {
    data object Idle : Matching
    data object Loading : Matching

    /**
     * Done holds two Long-keyed maps: one string per key, and a list of strings per key.
     */
    data class Done(val names: Map<Long, String>, val matches: Map<Long, List<String>>) : Matching

    /** 匹配出错，text 是给用户看的提示。 */
    data class Failed(val text: String) : Matching
}
