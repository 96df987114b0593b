/*
 * Where the answer to one bridge call goes: the reply proxy the call came through (modern bridge),
 * or, without one, the document of generation docGen, if it is still the current one.
 */
package im.app.ui.container

import androidx.webkit.JavaScriptReplyProxy

class ReplyTicket(val proxy: JavaScriptReplyProxy?, val docGen: Long)
