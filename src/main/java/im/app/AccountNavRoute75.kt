/*
 * Renders four more account destinations from a single navigation controller: classId 0 shows a
 * location view, 1 the appearance screen, 2 the font size screen, and any other value a web
 * preview. Every branch follows the same pattern. It opens a replace group, checks nav by
 * identity, reuses or rebuilds a back callback in the remembered slot, closes the group, and then
 * calls the screen. Only the location and web preview branches read route arguments, and neither
 * caches what it parses.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app

import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.scan.WebPreviewScreen
import im.core.presentation.Place
import im.app.ui.location.LocationViewScreen
import im.app.ui.me.AppearanceScreen
import im.app.ui.me.FontSizeScreen

/** Location view, appearance, font size and web preview destinations; [classId] selects the screen. */
class AccountNavRoute75(
    private val nav: NavHostController,
    private val classId: Int,
) : Function3<NavBackStackEntry, Composer, Int, Unit> {
    /**
     * p1 supplies the route arguments and p2 the composer; the branch is fixed by classId at
     * construction.
     */
    override fun invoke(p1: NavBackStackEntry, p2: Composer, p3: Int) {
        when (classId) {
            0 -> {
                val entry = p1
                val composer = p2
                val args = entry.arguments!!
                // Coordinates arrive as strings: "31.25" parses to 31.25, while a missing or
                // non-numeric value becomes 0.0; the Place is rebuilt on every composition.
                val place = Place(
                    args.getString("lat")?.toDoubleOrNull() ?: 0.0,
                    args.getString("lng")?.toDoubleOrNull() ?: 0.0,
                    args.getString("name") ?: "",
                    args.getString("address") ?: "",
                )
                composer.startReplaceGroup(5004770)
                val navPop = nav
                // Identity check on the controller: the callback is replaced only when a different
                // NavHostController instance is seen.
                val composerInvalid = composer.changedInstance(nav)
                val composerSlot = composer.rememberedValue()
                // Composer.Empty marks a slot never written, as on first composition, which forces
                // creating and storing the callback.
                val navPopBoundKFunction0 = if (composerInvalid || composerSlot === Composer.Empty) {
                    val navPopBound = AccountNavPopBackLambda(navPop, 29)
                    composer.updateRememberedValue(navPopBound)
                    navPopBound
                } else {
                    composerSlot
                }
                composer.endReplaceGroup()
                // The cast matches the function object stored in this group's slot.
                (::LocationViewScreen as (Place, () -> Unit, Composer, Int) -> Unit)(place, navPopBoundKFunction0 as () -> Unit, composer, 0)
                Unit

            }

            1 -> {
                val composer = p2
                composer.startReplaceGroup(5004770)
                val navPop = nav
                val composerInvalid = composer.changedInstance(nav)
                val composerSlot = composer.rememberedValue()
                val navPopBoundKFunction0 = if (composerInvalid || composerSlot === Composer.Empty) {
                    // Appearance and font size use the same callback class with different integer
                    // arguments.
                    val navPopBound = AccountNavPopBackLambda(navPop, 8)
                    composer.updateRememberedValue(navPopBound)
                    navPopBound
                } else {
                    composerSlot
                }
                composer.endReplaceGroup()
                (::AppearanceScreen as (() -> Unit, Composer, Int) -> Unit)(navPopBoundKFunction0 as () -> Unit, composer, 0)
                Unit

            }

            2 -> {
                val composer = p2
                composer.startReplaceGroup(5004770)
                val navPop = nav
                val composerInvalid = composer.changedInstance(nav)
                val composerSlot = composer.rememberedValue()
                val navPopBoundKFunction0 = if (composerInvalid || composerSlot === Composer.Empty) {
                    val navPopBound = AccountNavPopBackLambda(navPop, 9)
                    composer.updateRememberedValue(navPopBound)
                    navPopBound
                } else {
                    composerSlot
                }
                composer.endReplaceGroup()
                // The font size screen takes only the back callback.
                (::FontSizeScreen as (() -> Unit, Composer, Int) -> Unit)(navPopBoundKFunction0 as () -> Unit, composer, 0)
                Unit

            }

            else -> {
                val entry = p1
                val composer = p2
                val args = entry.arguments!!
                // A missing "url" is passed on as an empty string; the value is read each
                // composition and not remembered.
                val url = args.getString("url") ?: ""
                composer.startReplaceGroup(5004770)
                val navPop = nav
                val composerInvalid = composer.changedInstance(nav)
                val composerSlot = composer.rememberedValue()
                val navPopBoundKFunction0 = if (composerInvalid || composerSlot === Composer.Empty) {
                    val navPopBound = AccountNavPopBackLambda(navPop, 0)
                    composer.updateRememberedValue(navPopBound)
                    navPopBound
                } else {
                    composerSlot
                }
                composer.endReplaceGroup()
                // WebPreviewScreen receives the url and the remembered back callback.
                (::WebPreviewScreen as (String, () -> Unit, Composer, Int) -> Unit)(url, navPopBoundKFunction0 as () -> Unit, composer, 0)
            }
        }
    }
}
