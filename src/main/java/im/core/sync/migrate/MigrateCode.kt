package im.core.sync.migrate

/** 迁移码内容：候选地址与端口、信道密钥、账号（uid/srv）、角色、对端名称、过期时间与版本。 */
class MigrateCode(
    val hosts: List<String>,
    val port: Int,
    val key: ByteArray,
    val uid: Long,
    val srv: String,
    val role: MigrateRole,
    val name: String,
    val exp: Long,
    val v: Int,
)
