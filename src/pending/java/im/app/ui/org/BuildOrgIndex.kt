/*
 * Builds an OrgIndex from the list, only the values of firstMap, and secondMap.
 */
package im.app.ui.org

import im.core.presentation.OrgIndex

fun buildOrgIndex(firstMap: Map<*, *>, list: List<*>, secondMap: Map<*, *>): OrgIndex =
    OrgIndex(list, firstMap.values, secondMap)
