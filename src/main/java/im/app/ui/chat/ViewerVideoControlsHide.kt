package im.app.ui.chat
