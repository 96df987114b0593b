/*
 * Builds an OrgIndex from the list, only the values of firstMap, and secondMap.
 */
package im.app.ui.org

import im.core.model.Department
import im.core.model.User
import im.core.presentation.OrgIndex

fun buildOrgIndex(firstMap: Map<Long, User>, list: List<Department>, secondMap: Map<Long, List<Long>>): OrgIndex =
    OrgIndex(list, firstMap.values, secondMap)
