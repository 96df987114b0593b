/*
 * Gathers device contacts on the IO dispatcher and reduces them to an index of normalized mobile
 * numbers to display names. It then asks the user API which of those numbers belong to users, and
 * publishes Loading, then Done or Failed, into the matching state. The granted state must be true
 * before anything runs. It is only read here, so the permission flow must set it. Errors other
 * than cancellation become a toast plus Failed.
 */
package im.app.ui.friends

import android.content.Context
import android.provider.ContactsContract
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.PhoneContacts.RawContact
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the user's phone contacts, normalizes the numbers, and matches them
 * against registered users by phone. Updates [matching] with the outcome.
 */
internal suspend fun matchPhoneContacts(
    account: AccountSession, granted: MutableState<Boolean>,
    matching: MutableState<Matching>, context: Context,
) {
    // Without permission the state is left as it was, not set to Failed.
    if (!granted.value) return
    matching.value = Matching.Loading
    val outcome = try {
        // Read all (name, raw phone) pairs off the main thread, then normalize and dedupe by phone.
        val index = withContext(Dispatchers.IO) {
            val pairs = ArrayList<RawContact>()
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null,
            )?.use { c ->
                val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (c.moveToNext()) {
                    val num = if (numIdx >= 0) c.getString(numIdx) else null
                    if (num.isNullOrBlank()) continue
                    // A missing or null name column yields an empty name, which a later entry for
                    // the same number can replace.
                    pairs.add(RawContact(if (nameIdx >= 0) (c.getString(nameIdx) ?: "") else "", num))
                }
            }
            val byPhone = LinkedHashMap<String, String>()
            for (contact in pairs) {
                var digits = buildString {
                    for (ch in contact.phone) {
                        if (!ch.isWhitespace() && ch != '-' && ch != '(' && ch != ')') append(ch)
                    }
                }
                // Strip a country prefix only when the number is longer than a local mobile number.
                if (digits.length > 11) {
                    digits = when {
                        digits.startsWith("+86") -> digits.substring(3)
                        digits.startsWith("0086") -> digits.substring(4)
                        digits.startsWith("86") -> digits.substring(2)
                        else -> digits
                    }
                }
                // Keep only 11-digit mobile numbers starting with '1'.
                if (digits.length != 11 || digits[0] != '1' || !digits.all { it in '0'..'9' }) continue
                val name = contact.name.trim()
                val existing = byPhone[digits]
                // First name wins, unless it was empty and a later one is not.
                if (existing == null || (existing.isEmpty() && name.isNotEmpty())) byPhone[digits] = name
            }
            byPhone
        }
        // Server matches phone → user id.
        if (index.isEmpty()) {
            // An empty index skips the network call and still counts as Done.
            Matching.Done(emptyMap(), emptyMap())
        } else {
            val matched = account.userApi
                .matchPhones(index.keys.toList(), 1000)
                .associate { it.phone to it.userId }
            // Failures of ensure are ignored, so the match result is still shown.
            try { account.org.ensure(matched.values) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
            // Keyed by user: the contact name of the user's first number, and all of their numbers.
            Matching.Done(
                matched.entries.groupBy({ it.value }, { it.key }).mapValues { index.getValue(it.value.first()) },
                matched.entries.groupBy({ it.value }, { it.key }),
            )
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        ImLog.sink.log('W', "PhoneContacts", "match failed", e)
        // ApiException code 1004 has its own message. Errors that are not API errors split into a
        // missing-permission message for SecurityException and a network message otherwise.
        val text = when (((e as? ApiException)?.code)) {
            1004 -> "查询太频繁了，请稍后再试"
            null -> if (e is SecurityException) "没有读取通讯录的权限" else "网络不可用，请稍后再试"
            else -> "查询失败，请稍后再试"
        }
        Toasts.show(text)
        Matching.Failed(text)
    }
    // The state changes only once the whole outcome is known.
    matching.value = outcome
}
