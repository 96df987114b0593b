/*
 * Wraps each status body as a composableLambdaInstance with its own key; the expired and fallback
 * entries keep distinct keys even though they render identical text.
 */
package im.app.ui.media

import androidx.compose.runtime.internal.composableLambdaInstance

object FilePreviewLambdas {
    internal val _lambda_1888456028 = composableLambdaInstance(-1888456028, false, FilePreviewLambda.EXPIRED)
    internal val lambda886657569 = composableLambdaInstance(886657569, false, FilePreviewLambda.NOT_SUPPORTED)
    internal val lambda1900569358 = composableLambdaInstance(1900569358, false, FilePreviewLambda.EXPIRED_FALLBACK)
    internal val _lambda_1223189267 = composableLambdaInstance(-1223189267, false, FilePreviewLambda.DELETED)
}
