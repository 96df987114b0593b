/*
 * Holds the status editor's raw input, and the Ok or Invalid outcome of turning it into a request.
 */
package im.core.presentation

/** 编辑区在选定、自定义选项后的输入快照。 */
data class WorkStatusDraft(
    val kind: String?, // "custom" = 自定义
    val customText: String,
    val clear: WorkStatuses.ClearOption,
    val customAt: Long, // 自定义截止时刻
) {
    /**
     * Only the exact kind "custom" counts, so null or any preset kind gives false.
     */
    fun isCustom(): Boolean = kind == "custom"

    sealed interface Result {
        data class Ok(val request: WorkStatusRequest) : Result
        data class Invalid(val reason: String) : Result
    }
}
