/*
 * Two range modes: by vocabulary number or by page.
 */
package jp.co.valraro.sigmaplayer.application;

public enum RangeMode {
    VocabularyNumber,
    Page,
}
