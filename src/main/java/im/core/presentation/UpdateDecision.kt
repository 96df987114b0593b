/*
 * The result of comparing the manifest with this build: up to date, or an optional or forced
 * update that carries the manifest.
 */
package im.core.presentation

/** 与本构建比对后的更新判定。 */
sealed interface UpdateDecision {
    data object UpToDate : UpdateDecision
    data class Optional(val manifest: UpdateManifest) : UpdateDecision
    data class Forced(val manifest: UpdateManifest) : UpdateDecision
}
