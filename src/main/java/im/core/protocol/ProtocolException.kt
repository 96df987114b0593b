package im.core.protocol

/** Raised when a packet or its payload does not match the expected protocol shape. */
class ProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
