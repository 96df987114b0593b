/*
 * Certificate details for an invite: its kind, attached file keys, holder name and optional
 * registration fields that default to empty.
 */
package im.core.model

data class InviteCert(
    val kind: Int,
    val fileKeys: List<String>,
    val name: String,
    val creditCode: String = "",
    val legalPerson: String = "",
    val idNo: String = ""
) {
    // 证件号不输出明文，文件只输出数量
    override fun toString(): String {
        // An empty idNo stays empty, so the output still shows whether an id was given.
        val maskedIdNo = if (idNo.isEmpty()) "" else "***"
        return "InviteCert(kind=$kind, files=${fileKeys.size}, name=$name, creditCode=$creditCode, legalPerson=$legalPerson, idNo=$maskedIdNo)"
    }
}
