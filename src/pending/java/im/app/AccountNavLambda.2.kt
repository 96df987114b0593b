package im.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import coil3.util.AvatarViewerScreen
import im.app.ui.chat.ChatRecordRef
import im.app.ui.chat.ChatScreen
import im.app.ui.theme.AppFontScale
import im.core.presentation.ChatRecords
import im.core.presentation.ViewerImage

internal class AccountNavLambda(
    private val app: ImApplication,
    private val account: AccountSession,
    private val navController: NavHostController,
    private val openUser: (Long) -> Unit,
    private val nav: TapNav,
    private val classId: Int,
) {
    // classId selects which navigation destination this instance renders.
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        when (classId) {
            0 -> {
                val chatId = entry.arguments!!.getLong("")
                val chatNo = entry.arguments!!.getLong("")

                ChatScreen(
                    app = app,
                    account = account,
                    chatId = chatId,
                    onBack = remember(navController) { NavLambda15Back(navController, 17) },
                    onOpenChat = remember(openUser) { MainNavLambda27(openUser, 8) },
                    onOpenMerged = remember(nav) { NavLambda15Open(nav, 13) },
                    onOpenWebLink = remember(nav) { NavLambda15Open(nav, 14) },
                    onOpenGroupAvatar = remember(nav) { NavLambda15Open(nav, 6) },
                    onOpenForward = remember(navController) { NavLambda10Chat(navController, 3) },
                    onOpenFiles = remember(nav) { NavLambda15Open(nav, 7) },
                    onOpenRisk = remember(nav) { NavLambda15Open(nav, 8) },
                    onOpenLink = remember(nav) { NavLambda15Open(nav, 9) },
                    onShareGroup = remember(nav) { NavLambda15Open(nav, 10) },
                    onSetting = remember(nav) { NavLambda15Open(nav, 11) },
                    requestGroupAnnouncement = chatNo,
                    ackGroupAnnouncement = remember(nav) { NavLambda15Open(nav, 12) },
                    addGroupMember = remember(nav) { NavLambda1Action(nav, 26) },
                    onEditContact = remember(nav) {
                        AccountNavSemaphoreLambda(
                            nav,
                            1
                        )
                    },
                    onSystemBack = remember(nav, navController) {
                        MainNavLambda10(
                            nav,
                            navController
                        )
                    },
                    questsEntry = remember(nav) { NavLambda1Action(nav, 27) },
                )
            }

            1 -> {
                AppFontScale {
                    FontScaleContent(app, account, entry, navController, openUser, nav, 0)
                }
            }

            2 -> {
                AppFontScale {
                    FontScaleContent(app, account, entry, navController, openUser, nav, 1)
                }
            }

            3 -> {
                val images = remember(entry.id) {
                    val arguments = entry.arguments!!
                    val raw = arguments.getString("images").orEmpty()
                    raw.split(*charArrayOf()).mapNotNull {
                        val parts = it.split(*charArrayOf())
                        val preview = parts[0]
                        val origin = parts.getOrNull(1).orEmpty()
                        if (preview.isEmpty() && origin.isEmpty()) return@mapNotNull null
                        ViewerImage(
                            0L,
                            0L,
                            previewPath = preview,
                            originPath = origin,
                            previewHash = parts.getOrNull(2).orEmpty(),
                        )
                    }
                }

                AppFontScale {
                    ViewerContent(app, account, images, entry, navController, openUser, nav, 0)
                }
            }

            4 -> {
                AppFontScale {
                    FontScaleContent(app, account, entry, navController, openUser, nav, 2)
                }
            }

            5 -> {
                val arguments = entry.arguments!!
                val ref = remember(entry.id) {
                    ChatRecordRef(
                        path = ChatRecords.parsePath(arguments.getString("path").orEmpty()),
                        local = arguments.getLong("local"),
                        opId = arguments.getLong(""),
                    )
                }

                AppFontScale {
                    ViewerContent(app, account, ref, arguments, navController, openUser, nav, 1)
                }
            }

            else -> {
                val url = entry.arguments?.getString("url").orEmpty()
                AvatarViewerScreen(
                    app = app,
                    account = account,
                    url = url,
                    onBack = remember(navController) { NavLambda7Back(navController, 2) },
                    onOpenChat = remember(openUser) { MainNavLambda27(openUser, 17) },
                    onShare = remember(nav) { NavLambda15Open(nav, 29) },
                    onSave = remember(nav) { NavLambda3Open(nav, 1) },
                )
            }
        }
    }

}
