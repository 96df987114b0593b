/*
 * Wraps a captured file in a no-argument callback that either hands on the file's Uri or deletes
 * the file and reports null.
 */
package im.app.ui.media

import android.net.Uri
import java.io.File

/** 拍摄文件回调：1 把文件转为 Uri 交给 [callback]；其余删除文件并回调 null。 */
class CameraFileCallback(
    private val file: File,
    private val callback: (Uri?) -> Unit,
    private val classId: Int,
) : Function0<Unit> {
    
    override fun invoke() {
        when (classId) {
            1 -> deliver()
            else -> discard()
        }
    }
    
    
    private fun deliver() {
        val uri = Uri.fromFile(file)
        callback(uri)
        
    }
    
    private fun discard() {
        file.delete()
        callback(null)
        
    }
    
    
    /**
     * Called without a classId, this constructor picks the deliver path.
     */
    constructor(file: File, callback: (Uri?) -> Unit) : this(file, callback, 1)

}
