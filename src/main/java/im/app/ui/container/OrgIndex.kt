/*
 * Holds two string-keyed maps of untyped values as read-only properties.
 */
package im.app.ui.container

class OrgIndex(val depts: Map<String, Any?>, val membersOf: Map<String, Any?>)
