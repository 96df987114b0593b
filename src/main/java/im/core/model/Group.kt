package im.core.model

/** 群资料：与 [GroupInfo] 是同一个模型。 */
typealias Group = GroupInfo
