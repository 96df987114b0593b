/*
 * Models the page load states. The three objects print their own names, while Failed carries an
 * error code and has default title and description text.
 */
package im.app.ui.container

sealed interface Phase {

    data object Preparing : Phase {

        override fun toString() = "Preparing"
    }

    data object Loading : Phase {

        override fun toString() = "Loading"
    }

    data object Loaded : Phase {

        override fun toString() = "Loaded"
    }

    data class Failed(
        val code: String,
        val title: String = "页面加载失败",
        val description: String? = "当前网络不可用，或子程序服务暂时无响应。地库信号弱时可走到出入口再试一次。",
    ) : Phase
}
