package im.core.sync

import java.io.IOException

/** 分片上传已不存在（对象存储回 404），需重新开始。 */
class MultipartGoneException(message: String) : IOException(message)
