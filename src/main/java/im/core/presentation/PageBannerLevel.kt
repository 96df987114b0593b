package im.core.presentation

/** 页面横幅的级别。 */
enum class PageBannerLevel { INFO, WARNING, ERROR }
