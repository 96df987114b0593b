/*
 * Holds shared composable lambda instances for the contacts screen's avatar and sticky header.
 */
package im.app.ui.contacts

import androidx.compose.runtime.internal.ComposableLambdaImpl

internal val lambda_956024813 = ComposableLambdaImpl(-956024813, FileHelperAvatarLambda, false)

internal val lambda_1074821713 = ComposableLambdaImpl(-1074821713, ContactsStickyHeaderLambda, false)
