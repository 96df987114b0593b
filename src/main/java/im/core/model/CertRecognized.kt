/*
 * Holds a recognized certificate whose toString masks the ID number.
 */
package im.core.model

/**
 * 证件识别结果
 */
data class CertRecognized(
    val kind: Int,
    val name: String,
    val creditCode: String,
    val legalPerson: String,
    val idNo: String,
){
    // 重写 toString() 方法，隐藏证件号，不输出法人
    override fun toString(): String {
        // An empty idNo prints as empty; any other value prints as three asterisks, which also
        // hides its length.
        val hiddenIdNo = if(idNo.isEmpty()) "" else "***"
        return "CertRecognized(kind=$kind, name=$name, creditCode=$creditCode, idNo=$hiddenIdNo)"
    }
}
