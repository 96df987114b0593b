package im.core.sync.migrate

/** connect 成功的结果：已收到 hello_ok 的单条信道。 */
class MigrateConnected(
    /** 已握手、可收发的信道；调用方负责 [MigrateChannel.send]/[MigrateChannel.close]。 */
    val channel: MigrateChannel,
    /** 对端名称（取自 hello_ok 的 name，缺省时用码里的 name），仅展示。 */
    val peerName: String,
)
