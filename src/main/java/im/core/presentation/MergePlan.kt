package im.core.presentation

import im.core.model.Message

/**
 * 合并转发的结果：照发，或拒绝并给出提示。
 */
sealed interface MergePlan {
    /** 要发的消息；[skipped] 是跳过的条数。 */
    data class Go(val messages: List<Message>, val skipped: Int) : MergePlan

    /** 拒绝；[text] 是给用户的提示。 */
    data class Refuse(val text: String) : MergePlan
}
