package im.app.ui.conversations
