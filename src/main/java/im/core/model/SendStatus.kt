package im.core.model

/** 本机发送状态；[value] 是 message.send_status 列的数字码：0 待发送、1 已发出、2 发送失败。 */
enum class SendStatus(val value: Int) {
    PENDING(0),
    SENT(1),
    FAILED(2),
}
