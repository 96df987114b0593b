/*
 * Keeps fixed composable list content as single shared lambda instances. Each lambda is stored
 * once in a private property and read through an internal getter, so every caller gets the same
 * object instead of a new one on each composition.
 */
package im.app.ui.friends

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.app.ui.components.FieldLabel
import im.app.ui.components.PAGE_GUTTER

// 好友页与手机通讯录页列表里共用的固定条目。
internal object FriendScreensSingletons {
    /**
     * Header row for search results. It uses the same start gutter and vertical padding as the
     * contacts header below, so both rows line up.
     */
    private var `lambda$574221709`: @Composable LazyItemScope.() -> Unit = {
        FieldLabel("查找结果", Modifier.padding(start = PAGE_GUTTER, top = 8.dp, bottom = 6.dp))
    }
    private var `lambda$_767290707`: @Composable LazyItemScope.() -> Unit = {
        FieldLabel("联系人", Modifier.padding(start = PAGE_GUTTER, top = 8.dp, bottom = 6.dp))
    }
    /**
     * An empty content lambda: invoking it emits nothing.
     */
    private var `lambda$1320646014`: @Composable () -> Unit = {}

    @JvmName(name = "getLambda$574221709")
    internal fun `getLambda$574221709`(): @Composable LazyItemScope.() -> Unit { return `lambda$574221709`  }

    /**
     * JvmName puts a minus sign in the JVM method name, which a plain Kotlin identifier cannot
     * hold. That is why the source name uses an underscore instead.
     */
    @JvmName(name = "getLambda$-767290707")
    internal fun `getLambda$_767290707`(): @Composable LazyItemScope.() -> Unit { return `lambda$_767290707`  }

    @JvmName(name = "getLambda$1320646014")
    internal fun `getLambda$1320646014`(): @Composable () -> Unit { return `lambda$1320646014`  }
}

internal object PhoneContactsScreenSingletons {
    private var `lambda$_442041476`: @Composable LazyItemScope.() -> Unit = {
        PrivacyNote()
    }

    @JvmName(name = "getLambda$-442041476")
    internal fun `getLambda$_442041476`(): @Composable LazyItemScope.() -> Unit { return `lambda$_442041476`  }
}
