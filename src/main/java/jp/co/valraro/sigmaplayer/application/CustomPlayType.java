/*
 * Kinds of step in a custom play sequence; None fills unused slots.
 */
package jp.co.valraro.sigmaplayer.application;

public enum CustomPlayType {
    None,
    English,
    Japanese,
    Example,
    Space,
    Repeat,
}
