package im.core.sync
