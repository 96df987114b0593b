/*
 * Holds either a success carrying a value or a failure carrying an integer code with optional
 * detail and maps.
 */
package im.core.sync

import im.core.model.ApiException

sealed interface GroupResult<out T> {
    data class Success<T>(val value: T) : GroupResult<T>
    data class Failed(
        val code: Int,
    ) : GroupResult<Nothing> {
        var detail: String = ""
        var data: Map<String, Any?> = emptyMap()
        var strings: Map<String, Any?> = emptyMap()

        /**
         * Copies an ApiException's code, detail and maps, while the plain constructor keeps the
         * empty defaults.
         */
        constructor(e: ApiException) : this(e.code) {
            detail = e.detail
            data = e.data
            strings = e.strings
        }
    }
}
