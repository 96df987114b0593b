package im.core.presentation

/** 证件识别字段。 */
data class CertFields(
    val licenseName: String = "",
    val creditCode: String = "",
    val legalPerson: String = "",
    val idName: String = "",
    val idNo: String = "",
)
