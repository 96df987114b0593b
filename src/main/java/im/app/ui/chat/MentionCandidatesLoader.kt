/*
 * A suspend function object that reads query's current value on each run, waits for
 * vm.mentionCandidates and writes the result into candidates, replacing the previous list.
 */
package im.app.ui.chat

import im.core.presentation.MentionCandidates

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MentionCandidatesLoader(
    private val vm: ChatViewModel,
    private val query: MutableState<String>,
    private val candidates: MutableState<List<MentionCandidates.Candidate>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.candidates.value = this.vm.mentionCandidates(this.query.value)
    }
}
