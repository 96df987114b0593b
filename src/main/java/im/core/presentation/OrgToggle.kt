/*
 * The result of a picker toggle: either the new selection or a limit hint.
 */
package im.core.presentation

/** 选择器的切换结果：Changed=勾选已变更；Full=达到上限，hint 是给用户的提示。 */
sealed interface OrgToggle {
    data class Changed(val selection: OrgSelection) : OrgToggle
    data class Full(val hint: String) : OrgToggle
}
