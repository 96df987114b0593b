/*
 * Three banner levels, ordered CONNECTING, OFFLINE, RECOVERED by ordinal.
 */
package im.app.ui.components;

public enum BannerLevel { CONNECTING, OFFLINE, RECOVERED }
