package im.core.model

/** 已申请的注销：范围 [scope]（personal / account）与生效时间 [at]。 */
data class Deactivation(
    val scope: String,
    val at: Long,
)
