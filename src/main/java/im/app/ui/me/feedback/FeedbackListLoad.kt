package im.app.ui.me.feedback

/** Retry action; tells load whether no items have been loaded yet. */
internal fun feedbackRetryAction(vm: FeedbackListViewModel): () -> Unit = {
    vm.load(vm.items == null)
}
