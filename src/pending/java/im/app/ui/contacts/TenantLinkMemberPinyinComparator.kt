/*
 * Orders member id and user pairs by the user's pinyin name, treating a missing user or pinyin as
 * empty.
 */
package im.app.ui.contacts

import im.core.model.User

private class TenantLinkMemberPinyinComparator : Comparator<Pair<Id<User>, User?>> {
  override fun compare(a: Pair<Id<User>, User?>, b: Pair<Id<User>, User?>): Int =
    compareValues(a.second?.namePinyin.orEmpty(), b.second?.namePinyin.orEmpty())
}
