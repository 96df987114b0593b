/*
 * Names other parts use for pieces of the chat screens: each is the chat class of the same job.
 */
package im.app.ui.chat

/**
 * These five names all alias StickerPageItemKey, so they are one type and can be mixed freely.
 */
typealias StickerPageItems2 = StickerPageItemKey
typealias StickerPageKeyItems = StickerPageItemKey
typealias StickerItem = StickerPageItemKey
typealias ChatInputBarStickerItems2 = StickerPageItemKey
typealias ChatItemsDefault2 = StickerPageItemKey
/**
 * These six names are all StickerPageItemType.
 */
typealias StickerPageItems = StickerPageItemType
typealias StickerPageItems4 = StickerPageItemType
typealias StickerPageContentItems = StickerPageItemType
typealias StickerItemTwo = StickerPageItemType
typealias ChatInputBarStickerItems4 = StickerPageItemType
typealias ChatItemsDefault4 = StickerPageItemType
/**
 * Each remaining name maps to exactly one type; 239 and 240 both mean StickerPageAction.
 */
typealias ChatInputBarPlacement = ChatInputBarLambda0
typealias ChatInputBarStickerPageAction = StickerPageAction
typealias DriveNodeActionLambda = StickerPageAction
typealias FileHelperInfoLambda = ChatInfoScreenKtFileHelperInfoLambda
typealias ChatScreenRefCollector = ChatScreenCollector
typealias ChatScreenAction85 = ChatScreenLambda85
typealias ChatScreenAction12 = ChatScreenLambda12
typealias MarkdownBodyAction6 = MarkdownStringAction
