/*
 * Three playback speeds that Setting stores by name, defaulting to Normal.
 */
package jp.co.valraro.sigmaplayer.application;

public enum  PlaySpeed {
    High,
    Normal,
    Slow
}
