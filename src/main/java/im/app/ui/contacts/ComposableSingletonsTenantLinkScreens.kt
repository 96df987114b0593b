/*
 * Holds the shared composable lambda that wraps the person-row chevron icon.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.contacts

import androidx.compose.runtime.internal.ComposableLambdaImpl

internal val lambda_1495444665 = ComposableLambdaImpl(-1495444665, false, PersonRowIconLambda)
