/*
 * Adds the given items to the account's favorites and posts either the result text or an error
 * text to the view model's notice.
 */
package im.app.ui.chat

import im.core.model.FavoriteInput

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.Favorites
import java.util.concurrent.CancellationException

internal class ChatViewModelFavoriteLambda(
    private val model: ChatViewModel,
    private val items: ArrayList<FavoriteInput>,
    private val left: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val sink = model.notice
        val text = try {
            val raw = model.account.favorites.add(items)
            Favorites.resultText(left, raw)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            Favorites.errorText(e.code)
        } catch (e: Exception) {
            ImLog.sink.log('W', "ChatViewModel", "favorite failed", e)
            "网络不可用，请稍后再试"
        }
        sink.value = text
    }
}
