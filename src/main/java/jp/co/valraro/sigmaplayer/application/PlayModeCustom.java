/*
 * Ordered or random custom playback, stored by Setting; Order is default.
 */
package jp.co.valraro.sigmaplayer.application;

public enum PlayModeCustom {
    Order,
    Random,
}
