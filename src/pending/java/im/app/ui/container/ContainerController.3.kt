/*
 * Turns a JS-API request to pick organization members into a Compose-observed picker request and
 * returns the selection as JSON. chooseOrgMembers checks and normalizes the params into
 * OrgMemberChoice.Options and makes sure the local org snapshot has departments. It then publishes
 * an OrgMemberPickRequest through orgMemberPicker and suspends until something completes that
 * request's result. The selection is then matched against the account's user map and org snapshot
 * and built into a users/depts object.
 */
package im.app.ui.container

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.app.AccountSession
import im.core.jsapi.JsResult
import im.core.jsapi.OrgMemberChoice
import im.core.model.ImLog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

class ContainerController(
    val account: AccountSession,
    val path: String,
) {
    // one org-member picker open at a time. chooseOrgMembers parks a request here; a second call
    // completes the prior one with null.
    var orgMemberPicker by mutableStateOf<OrgMemberPickRequest?>(null)

    // Validation and data problems resolve as errors; a dismissed picker resolves as cancelled.
    suspend fun chooseOrgMembers(params: JsonObject): JsResult {
        // An absent or JSON-null title becomes "", which later falls back to the default title.
        // Numeric and boolean primitives fail the isString test and are rejected.
        val title = when (val el = params["title"]) {
            null, is JsonNull -> ""
            is JsonPrimitive -> if (el.isString) el.content else return JsResult.Err(2, "title must be a string")
            else -> return JsResult.Err(2, "title must be a string")
        }
        val multiple = params.bool("multiple", true)
            ?: return JsResult.Err(2, "multiple must be a boolean")
        val selectDepts = params.bool("select_depts", false)
            ?: return JsResult.Err(2, "select_depts must be a boolean")
        val max = params.number("max", 100)
            ?: return JsResult.Err(2, "max must be a number")
        // max_depts is truncated to Int before clamping. For example, 0 becomes 1 and 250 becomes
        // 100.
        val maxDepts = params.number("max_depts", 20)?.toInt()
            ?: return JsResult.Err(2, "max_depts must be a number")
        // max_depts is always clamped to 1..100
        val maxDeptsClamped = maxDepts.coerceIn(1, 100)
        val preselectIds = params.ids("preselected")
            ?: return JsResult.Err(2, "preselected must be an array of user ids")
        val preselectDeptIds = params.ids("preselected_dept_ids")
            ?: return JsResult.Err(2, "preselected_dept_ids must be an array of dept ids")
        val disabledIds = params.ids("disabled")
            ?: return JsResult.Err(2, "disabled must be an array of user ids")
        val rootDeptId = when (val el = params["root_dept_id"]) {
            // 0 means no root restriction, because the existence check further down is skipped for
            // 0.
            null, is JsonNull -> 0L
            is JsonPrimitive -> el.longOf() ?: return JsResult.Err(
                2,
                "root_dept_id must be a number"
            )

            else -> return JsResult.Err(2, "root_dept_id must be a number")
        }
        if (rootDeptId < 0) return JsResult.Err(2, "root_dept_id must be >= 0")
        // disabled ids cap at 1000; over-cap params fail validation instead of being clamped
        if (disabledIds.size > 1000) return JsResult.Err(2, "disabled: at most 1000")
        // checkbox max: multiple=true → clamp(max, 1, 500); multiple=false → 1.
        val effMax = if (multiple) max.toInt().coerceIn(1, 500) else 1
        // Departments can only be selected in multiple mode, so select_depts is ignored for single
        // choice. For example, max 0 gives effMax 1 and max 900 gives 500 when multiple, while
        // multiple=false always gives 1.
        val effSelectDepts = multiple && selectDepts
        // more preselected than the effective max is invalid
        if (multiple && preselectIds.size > effMax) {
            // This check only runs in multiple mode, so a single-choice call may pass several
            // preselected ids with effMax 1.
            return JsResult.Err(2, "preselected: more than max ($effMax)")
        }
        // preselected depts are dropped when depts can't be selected
        val effPreselectDeptIds = if (effSelectDepts) preselectDeptIds else emptyList()
        // The count is checked after preselected depts are dropped. When depts are not selectable,
        // any number of preselected_dept_ids passes.
        if (effPreselectDeptIds.size > maxDeptsClamped) {
            return JsResult.Err(
                2,
                "preselected_dept_ids: more than max_depts ($maxDeptsClamped)",
            )
        }
        // title: trimmed, at most 20 code points, with a default when empty
        val choiceTitle = title.trim().let {
            // Counting code points keeps a surrogate pair as one character, and offsetByCodePoints
            // never cuts one in half. For example, 25 code points are cut to the first 20. A title
            // of only whitespace trims to empty and gets the default.
            if (it.codePointCount(0, it.length) > 20) it.substring(0, it.offsetByCodePoints(0, 20)) else it
        }.ifEmpty {
            // The default title depends on whether departments are selectable.
            if (effSelectDepts) "选择人员或部门" else "选择人员"
        }
        // Disabled ids become a set, so duplicates collapse. The preselected lists keep their
        // order and any duplicates.
        val options = OrgMemberChoice.Options(
            choiceTitle,
            multiple,
            effMax,
            effSelectDepts,
            maxDeptsClamped,
            preselectIds,
            effPreselectDeptIds,
            disabledIds.toSet(),
            rootDeptId,
        )
        // an empty org snapshot triggers one revalidate; if it is still empty → err 1006.
        // root_dept_id must reference a department that exists in this tenant's snapshot.
        var departments = account.db.org.departments()
        if (departments.isEmpty()) {
            // The loading text is shown while revalidating. The finally block clears it with null
            // on success, failure or cancellation.
            setLoadingText("")
            try {
                account.org.revalidate()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the suspended caller is cancelled. Any other failure
                // is only logged, and the empty re-read below turns it into error 1006.
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "Container", "org snapshot for chooseOrgMembers failed", e)
            } finally {
                setLoadingText(null)
            }
            // The snapshot is read again whether or not revalidate threw.
            departments = account.db.org.departments()
            if (departments.isEmpty()) {
                return JsResult.Err(1006, "org snapshot unavailable")
            }
        }
        // The root is checked against the refreshed department list, after any revalidation.
        if (rootDeptId != 0L && departments.none { it.deptId == rootDeptId }) {
            return JsResult.Err(
                2,
                "root_dept_id $rootDeptId is not a department of this tenant",
            )
        }

        // a picker already open is replaced by this caller; its request completes with null.
        val request = OrgMemberPickRequest(options)
        // The previous caller's awaitOrNull then yields null, so that call returns cancelled().
        orgMemberPicker?.takeIf { it !== request }?.result?.complete(null)
        orgMemberPicker = request
        // A null result, from a dismissal or from being replaced, becomes cancelled().
        val sel = request.result.awaitOrNull() ?: return cancelled()
        // snapshot reads after the pick: ids missing from the snapshot are skipped.
        val users = account.users.value
        val memberships = account.db.org.memberships()
        val deptById = account.db.org.departments().associateBy { it.deptId }

        // resolve the picker selection into display values, with each member's dept ids.
        val pickedUsers = sel.users.mapNotNull { uid ->
            val u = users[uid] ?: return@mapNotNull null
            // Selected user ids missing from the user map are dropped silently. The remaining
            // users keep the picker's order.
            OrgMemberChoice.PickedUser(
                u.userId, u.name, u.avatar, u.mainDeptId,
                memberships[u.userId] ?: emptyList(),
            )
        }
        // Unknown dept ids are dropped the same way.
        val pickedDepts = sel.depts.mapNotNull { did ->
            val d = deptById[did] ?: return@mapNotNull null
            OrgMemberChoice.PickedDept(d.name, d.deptId, d.parentId, d.path)
        }
        val usersArr = JsonArray(pickedUsers.map { u ->
            // dept_ids: the member's dept ids, or [mainDeptId] when there are none and
            // mainDeptId > 0, else [].
            val jointIds = u.deptIds.ifEmpty { listOfNotNull(u.mainDeptId.takeIf { it > 0 }) }
            // For example, a member with no memberships and mainDeptId 7 gets dept_ids [7]. With
            // mainDeptId 0 the member gets [].
            buildJsonObject {
                put("user_id", u.userId)
                put("name", u.name)
                put("avatar", u.avatar)
                put("main_dept_id", u.mainDeptId)
                put("dept_ids", JsonArray(jointIds.map { JsonPrimitive(it) }))
            }
        })
        val deptsArr = JsonArray(pickedDepts.map { d ->
            buildJsonObject {
                put("dept_id", d.deptId)
                put("name", d.name)
                put("parent_id", d.parentId)
                put("path", d.path)
            }
        })
        // result shape: {users:[…],depts:[…]}
        return JsResult.Ok(
            buildJsonObject {
                // If every picked id was missing, the result is still Ok, with empty users and
                // depts arrays.
                put("users", usersArr)
                put("depts", deptsArr)
            }
        )
    }

}
