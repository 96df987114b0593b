package im.app.ui.group;

/** 联系人选择模式：建群 / 邀请成员。 */
public enum PickMode { CREATE_GROUP, INVITE }
