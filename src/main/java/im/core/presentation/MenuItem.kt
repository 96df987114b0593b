package im.core.presentation

/** 菜单的一项：动作，以及能不能点。 */
data class MenuItem(val action: MenuAction, val enabled: Boolean)
