package im.core.network
