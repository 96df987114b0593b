package im.core.presentation

/**
 * The maps apps a location can be opened in: a [primary] one and the other [apps].
 */
data class MapApps(val primary: Target, val apps: List<Target>) {
    /** One maps app: its [label], its [packageName] and the [uri] to open. */
    data class Target(val label: String?, val packageName: String?, val uri: String)
}
