/*
 * Saves a favorite's media by passing the account, the optional MediaFiles and the favorite
 * straight to save.
 */
package im.app.ui.favorite

import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.model.Favorite

internal suspend fun saveFavoriteMedia(account: AccountSession, media: MediaFiles?, fav: Favorite) =
    save(account, media, fav)
