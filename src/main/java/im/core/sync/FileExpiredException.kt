package im.core.sync

import java.io.IOException

/** 文件 URL 已过期。 */
class FileExpiredException(url: String) : IOException("file expired: $url")
