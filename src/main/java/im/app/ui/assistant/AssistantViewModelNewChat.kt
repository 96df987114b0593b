/*
 * Loads the home suggestions from the API into the view model's empty state.
 */
package im.app.ui.assistant

/**
 * 异步读入建议空态；读入失败吞掉。
 */
internal suspend fun AssistantViewModel.loadHome() {
    runCatching { applySuggestions(api.home()) }
}
