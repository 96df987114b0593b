/*
 * Orders member id and user pairs by the user's pinyin name, treating a missing user or pinyin as
 * empty.
 */
package im.app.ui.contacts

import im.core.model.User

internal class TenantLinkMemberPinyinComparator : Comparator<Pair<Long, User?>> {
  override fun compare(a: Pair<Long, User?>, b: Pair<Long, User?>): Int =
    compareValues(a.second?.namePinyin.orEmpty(), b.second?.namePinyin.orEmpty())
}
