package im.core.sync.migrate

/** 无线迁移失败；[reason] 为失败类别。 */
class MigrateException @JvmOverloads constructor(
    val reason: MigrateFailure,
    message: String,
    cause: Exception? = null,
) : Exception(message, cause)
