/*
 * Playback modes that Setting stores by name; Page is its default.
 */
package jp.co.valraro.sigmaplayer.application;

public enum PlayMode {
    Continuous,
    Page,
    Track,
}
