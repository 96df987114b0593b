package im.app.ui.container

/** Prepares the URL to load in the container. */
suspend fun prepareUrl(controller: ContainerController): String? = controller.prepare()
