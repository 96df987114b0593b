package im.core.presentation

/** 相册选择器列出的一个相册，即 [Album]。 */
typealias AlbumGroup = Album
