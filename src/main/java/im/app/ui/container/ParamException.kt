/*
 * An Exception subtype with only a message, which callers can catch apart from other exceptions.
 */
package im.app.ui.container

class ParamException(message: String) : Exception(message)
