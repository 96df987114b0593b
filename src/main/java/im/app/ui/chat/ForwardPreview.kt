/*
 * Closed set of forward-preview shapes, so a when expression over it can cover every case.
 */
package im.app.ui.chat

sealed interface ForwardPreview {
	/** 图片预览。 */
	data class Picture(val model: Any) : ForwardPreview
	/** 文件占位——文件名与类型。 */
	data class FileName(val name: String, val mime: String) : ForwardPreview
	/** 文字预览。 */
	data class Words(val text: String) : ForwardPreview
	/** 记录预览：标题与各行内容。 */
	data class Record(val title: String, val lines: List<String>) : ForwardPreview
}
