package im.app.ui.drive

/** 面包屑的一级。 */
data class Level(val nodeId: Long, val name: String)
