/*
 * Phone contact types: raw name-phone entries and matched rows carrying an account and add state.
 */
package im.core.presentation

import im.core.model.User

class PhoneContacts {
    /** 添加状态：未加 / 待通过 / 已添加 */
    enum class AddState { ADD, PENDING, ADDED }

    /** 一行 = 通讯录联系人 + 匹配到的账号。 */
    data class Row(val contactName: String, val phone: String, val userId: Long, val user: User?, val state: AddState)

    /** 手机通讯录里的一条（姓名 + 手机号）。 */
    data class RawContact(val name: String, val phone: String)
}
