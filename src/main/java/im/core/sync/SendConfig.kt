package im.core.sync

/** Settings of [SendQueue]; the queue runs on its built-in values. */
class SendConfig
