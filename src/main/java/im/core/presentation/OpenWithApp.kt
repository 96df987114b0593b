package im.core.presentation

/** "打开方式"里可选的外部应用。 */
data class OpenWithApp(
    val component: String,
    val label: String,
)
