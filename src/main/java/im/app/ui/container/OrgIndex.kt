/*
 * The org chart for the contact picker: departments by id, and each department's members.
 */
package im.app.ui.container

import im.core.model.Department
import im.core.model.User

class OrgIndex(val depts: Map<Long, Department>, val membersOf: Map<Long, List<User>>)
