package im.core.presentation

/** 资料页的一行：标签与值。 */
data class ProfileField(val label: String, val value: String)
