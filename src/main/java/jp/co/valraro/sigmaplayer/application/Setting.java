/*
 * Keeps playback settings in the private SharedPreferences file "setting": speed, play mode,
 * custom play mode, an index bounded by the number of custom sequences, a purchase flag and the
 * custom play sequences themselves. Instance accessors fetch the preferences through the stored
 * Context, and setters write with apply. Enums are stored by name and read back with valueOf and a
 * default, while each custom sequence is a Gson JSON array of exactly CUSTOM_PLAY_ITEM_MAX
 * entries, with built-in defaults that also fix how many sequence indexes are valid.
 */
package jp.co.valraro.sigmaplayer.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings persistently in SharedPreferences
 */
public class Setting {

    private static boolean isDebug = false;

    public static boolean isDebug() {
        return isDebug;
    }

    private static final String TAG = "Setting";
    // 設定ファイル
    private static final String SETTING_FILENAME = "setting";

    // 以下はプリファレンスのキー
    // 再生速度
    private static final String KEY_PLAY_SPEED = "key_play_speed";
    /**
     * The sequence index is appended, giving the keys custom_setting0 and custom_setting1.
     */
    private static final String KEY_CUSTOM_SETTING_PREFIX = "custom_setting";
    private static final String KEY_PLAY_MODE = "key_play_mode";
    private static final String KEY_PLAY_MODE_CUSTOM = "key_custom_play_mode";


    public void setVocabularySettingCustomSettingIndex(int index) {
        // Valid indexes are those of the default sequence list, 0 and 1; index 2 throws before
        // anything is written.
        if (index < 0 || index >= DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.size())
            throw new IndexOutOfBoundsException("indexは0以上" + DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.size() + "未満。index: " + index);
        SharedPreferences sharedPreferences = getSharedPreferences();
        sharedPreferences.edit().putInt(KEY_VOCABULARY_SETTING_CUSTOM_SETTING_INDEX, index).apply();
    }

    public int getVocabularySettingCustomSettingIndex() {
        // Defaults to 0 when unset; the stored value is returned without a range check.
        return getSharedPreferences().getInt(KEY_VOCABULARY_SETTING_CUSTOM_SETTING_INDEX, 0);
    }

    private static final String KEY_VOCABULARY_SETTING_CUSTOM_SETTING_INDEX = "key_vocabulary_setting_custom_setting_index";
    private static final String KEY_PURCHASED_CUSTOM_PLAY = "key_purchased_custom_play";

    /**
     * コンテキストのため保持しておく
     * ex. SharedPreferenceのGetなど
     */
    private Context context = null;

    /**
     * 再生速度
     */
    public void setPlaySpeed(PlaySpeed playSpeed) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Stores the enum's name, such as "Slow"; a null argument throws NullPointerException.
        sharedPreferences.edit().putString(KEY_PLAY_SPEED, playSpeed.name()).apply();
    }

    public PlayModeCustom getPlayModeCustom() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Defaults to Order; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        String playModeStr = sharedPreferences.getString(KEY_PLAY_MODE_CUSTOM, PlayModeCustom.Order.name());
        return PlayModeCustom.valueOf(playModeStr);
    }

    public void setPlayModeCustom(PlayModeCustom playModeCustom) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        sharedPreferences.edit().putString(KEY_PLAY_MODE_CUSTOM, playModeCustom.name()).apply();
    }

    public PlaySpeed getPlaySpeed() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Defaults to Normal when nothing is stored.
        String playSpeedStr = sharedPreferences.getString(KEY_PLAY_SPEED, PlaySpeed.Normal.name());
        return PlaySpeed.valueOf(playSpeedStr);
    }

    public void setPlayMode(PlayMode playMode) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        sharedPreferences.edit().putString(KEY_PLAY_MODE, playMode.name()).apply();
    }

    public PlayMode getPlayMode() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Defaults to Page when nothing is stored.
        String playModeStr = sharedPreferences.getString(KEY_PLAY_MODE, PlayMode.Page.name());
        return PlayMode.valueOf(playModeStr);
    }

    /**
     * Every stored sequence has exactly this many slots; setCustomSetting rejects other sizes.
     */
    public static final int CUSTOM_PLAY_ITEM_MAX = 10; // カスタム再生の#の数の最大値

    // 標準の再生設定1　E　なし　なし　なし　なし　なし　なし　なし　なし　なし
    private static final List<CustomPlayType> DEFAULT_CUSTOM_PLAY_SETTING1;
    // 標準の再生設定を1本のJSON文字列に変換
    private static final String DEFAULT_CUSTOM_PLAY_SETTING1_STRING;

    static {
        List<CustomPlayType> list = new ArrayList<>();
        list.add(CustomPlayType.English);
        // Starts at 1 after English, so it adds 9 None entries for 10 in all.
        for (int i = list.size(); i < CUSTOM_PLAY_ITEM_MAX; i++) list.add(CustomPlayType.None);
        DEFAULT_CUSTOM_PLAY_SETTING1 = Collections.unmodifiableList(list);
        // Gson writes enum names, giving a JSON array of "English" followed by nine "None".
        DEFAULT_CUSTOM_PLAY_SETTING1_STRING = new Gson().toJson(DEFAULT_CUSTOM_PLAY_SETTING1);
    }

    // 標準の再生設定2　E　J　なし　なし　なし　なし　なし　なし　なし　なし
    private static final List<CustomPlayType> DEFAULT_CUSTOM_PLAY_SETTING2;
    private static final String DEFAULT_CUSTOM_PLAY_SETTING2_STRING;

    static {
        List<CustomPlayType> list = new ArrayList<>();
        list.add(0, CustomPlayType.English);
        list.add(1, CustomPlayType.Japanese);
        // Starts at 2, adding 8 None entries after English and Japanese.
        for (int i = list.size(); i < CUSTOM_PLAY_ITEM_MAX; i++) list.add(CustomPlayType.None);
        DEFAULT_CUSTOM_PLAY_SETTING2 = Collections.unmodifiableList(list);
        DEFAULT_CUSTOM_PLAY_SETTING2_STRING = new Gson().toJson(DEFAULT_CUSTOM_PLAY_SETTING2);
    }

    //　カスタム再生設定全体のリスト
    private static final List<String> DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST;

    static {
        // Static blocks run in textual order, so both default strings exist before this list reads
        // them; its size of 2 bounds every index check.
        List<String> list = new ArrayList<>();
        list.add(DEFAULT_CUSTOM_PLAY_SETTING1_STRING);
        list.add(DEFAULT_CUSTOM_PLAY_SETTING2_STRING);
        DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST = Collections.unmodifiableList(list);
    }

    public static int getCustomPlaySettingCount() {
        return DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.size();
    }

    /**
     * カスタム再生設定
     */
    public List<CustomPlayType> getCustomSetting(int settingIndex) throws IndexOutOfBoundsException {
        if (settingIndex < 0 || settingIndex >= DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.size())
            throw new IndexOutOfBoundsException("settingIndexは0以上" + DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.size() + "未満");
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Falls back to the default JSON for that index when the key is absent.
        String settingsStr = sharedPreferences.getString(KEY_CUSTOM_SETTING_PREFIX + settingIndex, DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.get(settingIndex));

        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a List of
        // CustomPlayType rather than raw values; each call returns a new list, and changing it
        // stores nothing.
        Type type = new TypeToken<List<CustomPlayType>>() {
        }.getType();
        return new Gson().fromJson(settingsStr, type);
    }

    public void setCustomSetting(int settingIndex, List<CustomPlayType> customPlayTypeList) throws IllegalArgumentException, IndexOutOfBoundsException {
        if (settingIndex < 0 || settingIndex >= DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.size())
            throw new IndexOutOfBoundsException("settingIndexは0以上" + DEFAULT_CUSTOM_PLAY_SETTING_STRING_LIST.size() + "未満");
        // Checked before writing, so a list of 9 or 11 entries leaves the stored value untouched.
        if (customPlayTypeList.size() != CUSTOM_PLAY_ITEM_MAX)
            throw new IllegalArgumentException("customPlayTypeListのサイズは" + CUSTOM_PLAY_ITEM_MAX);
        String settingsStr = new Gson().toJson(customPlayTypeList);
        SharedPreferences sharedPreferences = getSharedPreferences();
        sharedPreferences.edit().putString(KEY_CUSTOM_SETTING_PREFIX + settingIndex, settingsStr).apply();
    }

    // 課金（カスタム再生解放済みかどうか）
    public boolean isPurchasedCustomPlay() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Defaults to false until setPurchasedCustomPlay stores a value.
        return sharedPreferences.getBoolean(KEY_PURCHASED_CUSTOM_PLAY, false);
    }

    public void setPurchasedCustomPlay(boolean isPurchasedCustomPlay) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        sharedPreferences.edit().putBoolean(KEY_PURCHASED_CUSTOM_PLAY, isPurchasedCustomPlay).apply();
    }

    /**
     * コンストラクタ
     */
    public Setting(Context context) {
        // Every accessor goes through this context, so it must not be null.
        this.context = context;
    }

    /**
     * SharedPreferences取得
     */
    private SharedPreferences getSharedPreferences() {
        // Looked up by name on each call; Android returns the same instance for the same name
        // within a process, so repeated calls share one cache.
        return this.context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

}
