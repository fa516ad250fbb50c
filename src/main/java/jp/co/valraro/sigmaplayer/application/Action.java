/*
 * Defines the intent action strings used across the app, each built by appending a suffix to this
 * package's name so they stay distinct from actions outside it.
 */
package jp.co.valraro.sigmaplayer.application;

public interface Action {
    /**
     * Read at runtime from the interface's own package, so DOWNLOAD, for example, becomes
     * "jp.co.valraro.sigmaplayer.application.DOWNLOAD".
     */
    String PACKAGE_NAME = Action.class.getPackage().getName();

    /**
     * ダウンロードクエリをセットするインテント
     */
    String DOWNLOAD = PACKAGE_NAME + ".DOWNLOAD";

    /**
     * ダウンロードの進捗を知らせるインテント
     */
    String DOWNLOAD_PROGRESS = PACKAGE_NAME + ".DOWNLOAD_PROGRESS";

    /**
     * ダウンロードが完了したことを通知するインテント
     */
    String DOWNLOAD_COMPLETE = PACKAGE_NAME + ".DOWNLOAD_COMPLETE";

    /**
     * ダウンロード開始を通知させるインテント
     */
    String DOWNLOAD_START = PACKAGE_NAME + ".DOWNLOAD_START";

    /**
     * トーストを表示させるインテント
     */
    String TOAST = PACKAGE_NAME + ".TOAST";

    String MOVE_TO_LIBRARY = PACKAGE_NAME + ".MOVE_TO_LIBRARY";

    String DOWNLOADABLE_UPDATE_START = PACKAGE_NAME + ".DOWNLOADABLE_UPDATE_START";

    String DOWNLOADABLE_UPDATE_END = PACKAGE_NAME + ".DOWNLOADABLE_UPDATE_END";

    String JUMP_FROM_QR = PACKAGE_NAME + ".JUMP_FROM_QR";
}
