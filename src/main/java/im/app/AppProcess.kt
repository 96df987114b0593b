package im.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/** Facts about the running process. */
object AppProcess {
    /** This process's name: the package name in the main process, package:suffix in others. */
    fun currentName(context: Context): String {
        if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName()
        val pid = Process.myPid()
        val am = context.getSystemService(ActivityManager::class.java)
        return am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: context.packageName
    }
}
