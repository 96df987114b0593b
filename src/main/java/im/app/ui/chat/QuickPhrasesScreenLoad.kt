package im.app.ui.chat

import kotlinx.coroutines.launch

// Loads the phrases once if they have not been loaded yet.
suspend fun kotlinx.coroutines.CoroutineScope.quickPhrasesScreenLoad(repo: QuickPhraseRepo) { if (repo.items.value == null) repo.load() }
