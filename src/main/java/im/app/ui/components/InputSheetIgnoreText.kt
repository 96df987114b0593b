/*
 * Stateless object, so one shared instance can be passed wherever this check is needed.
 */
package im.app.ui.components

/** Default check for InputSheet: accepts any text and always yields null. */
object InputSheetIgnoreText : (String) -> String? {
    override fun invoke(value: String): String? {
        return null
    }
}
