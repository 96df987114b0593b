/*
 * Holds shared composable lambda instances for the contacts screen's avatar and sticky header.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.contacts

import androidx.compose.runtime.internal.ComposableLambdaImpl

internal val lambda_956024813 = ComposableLambdaImpl(-956024813, false, FileHelperAvatarLambda)

internal val lambda_1074821713 = ComposableLambdaImpl(-1074821713, false, ContactsStickyHeaderLambda)
