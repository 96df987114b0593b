package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 一条 AI 助理的来源引用。
 */
@Serializable
data class AssistantCite(
    val n: Int = 0,
    val kind: String = "",
    val title: String = "",
    val cid: Long = 0L,
    val msgSeq: Long = 0L,
    val convName: String = "",
    val sender: String = "",
    val time: Long = 0L,
    val name: String = "",
    val url: String = "",
    val nodeId: Long = 0L,
    val path: String = "",
    val site: String = "",
)
