/*
 * Each constant ties one profile text field to a reader on User, a ProfileRules validator and a
 * builder for a ProfileEdit that sets only that field, so one editor can read, validate and submit
 * any field.
 */
package im.app.ui.me

import im.core.model.User
import im.core.presentation.ProfileRules
import im.data.network.ProfileEdit

/**
 * 资料页可编辑的文本字段：标题、占位、是否允许清空、键盘类型、当前值读取、校验与生成修改请求。
 * allowEmpty 为 true 的字段（签名/邮箱/座机）空值合法。
 */
enum class EditableField(
    val title: String, val placeholder: String, val allowEmpty: Boolean,
    val keyboardType: Int,
    val current: (User) -> String?,
    /** 返回错误提示，合法时为 null。 */
    val validate: (String) -> String?,
    val edit: (String) -> ProfileEdit,
) {
    /**
     * NAME is the only field that rejects empty input; the other three accept it.
     */
    NAME("名字", "请输入", false, 1, { it.name }, ProfileRules::nameError, { ProfileEdit(name = it) }),
    SIGNATURE("个性签名", "选填", true, 1, { it.signature }, ProfileRules::signatureError, { ProfileEdit(signature = it) }),
    EMAIL("邮箱", "选填", true, 6, { it.email }, ProfileRules::emailError, { ProfileEdit(email = it) }),
    TEL("座机", "选填", true, 4, { it.tel }, ProfileRules::telError, { ProfileEdit(tel = it) }),
}
