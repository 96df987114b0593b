/*
 * Route patterns held as constants. Brace placeholders mark the arguments a page reads from its
 * back-stack entry.
 */
package im.app

/** Route strings of signed-in screens, as AccountNavGraph registers them. */
internal object AppRoutes {
    const val CALENDAR = "calendar"
    const val CALENDAR_DETAIL = "calendar/event/{id}"
    const val CALENDAR_EDIT = "calendar/edit?id={id}&day={day}&book={book}&msg={msg}"
    const val CALENDAR_PLACE_PICKER = "calendar/location"
    const val FEEDBACK = "me/feedback-list"
    const val FEEDBACK_DETAIL = "me/feedback-detail/{id}"
    const val FEEDBACK_NEW = "me/feedback"
    const val PRIVACY = "me/privacy"
    const val MY_PROFILE = "me/profile"
    const val MY_GROUPS = "groups"
    const val APP_HOME = "app-home/{botId}"
    const val TENANT_LINKS = "tenant-links"
    const val ANNOUNCEMENT_LIST = "announcements"
    const val ANNOUNCEMENT_DETAIL = "announcements/{id}"
    const val MEETINGS = "meetings"
    const val MESSAGE_REMINDERS = "me/message-reminders"

    /**
     * Must stay in step with CALENDAR_DETAIL: id 42 gives calendar/event/42.
     */
    fun calendarDetail(id: Long) = "calendar/event/$id"
}

/** Route strings of the chat history screens. */
internal object NavRoute {
    /**
     * Both history routes carry cid as a path segment. Search takes q as a query value that
     * ChatPage passes empty.
     */
    const val Search = "chat/{cid}/search?q={q}"
    const val History = "chat/{cid}/history/{kind}"
}
