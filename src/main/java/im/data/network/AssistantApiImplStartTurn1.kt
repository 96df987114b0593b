package im.data.network
