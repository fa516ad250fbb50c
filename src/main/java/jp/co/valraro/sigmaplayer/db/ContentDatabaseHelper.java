/*
 * Reads a prebuilt SQLite content database and turns its rows into download, section, genre,
 * vocabulary and audio model objects. Each public query opens the database, runs its SQL, maps
 * every row through a private cursorTo converter, and closes both cursor and database through
 * try-with-resources before returning. Failures are printed and turned into an empty list, or null
 * for the single-item lookup, so callers get the same result for an error as for no matches.
 * Content rows are joined to genre for item lists and to series for section lists. unavailable is
 * a probe that tells whether the content table can be queried at all.
 */
package jp.co.valraro.sigmaplayer.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.model.Audio;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.DownloadSection;
import jp.co.valraro.sigmaplayer.model.Genre;
import jp.co.valraro.sigmaplayer.model.Vocabulary;
import lombok.NonNull;

public class ContentDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "ContentDatabaseHelper";

    /**
     * SQLiteOpenHelper calls onUpgrade only when the stored version differs from this one, so
     * raising it needs migration code there.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Used by the join in selectDownloadItem and by selectGenreAll; selectDownloadItemById writes
     * the table name out literally, so a rename must change both.
     */
    private static final String GENRE_TABLE_NAME = "genre";

    public ContentDatabaseHelper(Context context) {
        // The database file name comes from a string resource, and the null factory gives the
        // platform's default cursors.
        super(context, context.getString(R.string.sigmaplayer_db_name), null, DATABASE_VERSION);
    }

    /**
     * Creates no tables, so a database file that does not exist yet is opened empty, and every
     * later query on it fails into the catch blocks.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Left empty while the version is 1; with a higher version the existing file would be kept as
     * it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * DBアクセスが可能か否かを返す
     *
     * @return true:DBファイルが存在しない場合など、何らかの理由でDBアクセス不可
     */
    public boolean unavailable() {
        // Opening may itself create an empty file, so a missing content table, not a missing file,
        // is what makes the query throw; the cursor is never read, only whether the query
        // succeeds.
        try (SQLiteDatabase db = getWritableDatabase();
             Cursor contentCursor = db.rawQuery("select * from content", null)) {
            Log.d(TAG, "コンテンツデータベースファイルは利用可能");
            return false;
        } catch (Exception e) {
            Log.d(TAG, "コンテンツデータベースファイルは利用不可");
            return true;
        }
    }

    /**
     * Returns visible content of one display category, ordered by series and then display_order,
     * each row carrying its genre name. For example, 2 selects only category_id 2, 4 selects
     * categories 4 to 7, and any other value such as 0 or 9 falls back to category 1.
     */
    public ArrayList<DownloadItem> selectDownloadItem(int displayCategoryId) {
        String displayCategoryWhereCase;
        switch (displayCategoryId) {
            case 1:
                displayCategoryWhereCase = "category_id = 1";
                break;
            case 2:
                displayCategoryWhereCase = "category_id = 2";
                break;
            case 3:
                displayCategoryWhereCase = "category_id = 3";
                break;
            case 4:
                // display category 4 groups content categories 4 to 7
                displayCategoryWhereCase = "(category_id = 4 OR category_id = 5 OR category_id = 6 OR category_id = 7)";
                break;
            default:
                displayCategoryWhereCase = "category_id = 1";
                break;
        }

        // The genreName alias must match the column that cursorToDownloadItem reads, and the inner
        // join drops any content whose genre_id has no genre row.
        String sql = "select content.* ," + GENRE_TABLE_NAME + ".name as genreName from content"
                + " inner join " + GENRE_TABLE_NAME + " on content.genre_id = " + GENRE_TABLE_NAME + ".id"
                + " where hide_display_flg = 0 and " + displayCategoryWhereCase
                + " order by series_id , display_order";
        Log.d(getClass().getName(), "#selectDownloadItem() sql: " + sql);

        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery(sql, null)
        ) {
            var list = new ArrayList<DownloadItem>();
            // moveToFirst is false for an empty result, which leaves the list empty instead of
            // mapping a row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadItem item = cursorToDownloadItem(cursor);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, since the try block always returns.
        return new ArrayList<>();
    }

    /**
     * The caller's SQL must yield every column cursorToDownloadItem reads, including genreName. A
     * null or empty args list passes null, so the SQL must then have no placeholders; args of
     * ["3"] becomes the array {"3"}.
     */
    public ArrayList<DownloadItem> selectDownloadItemSql(String sql, List<String> args) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery(sql, (args == null || args.size() == 0 ? null : args.toArray(new String[0])))
        ) {
            var list = new ArrayList<DownloadItem>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadItem item = cursorToDownloadItem(cursor);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The columns up to genreName are read without checking for a -1 index, so every query fed to
     * this converter must select all of them.
     */
    private DownloadItem cursorToDownloadItem(Cursor cursor) {
        DownloadItem item = new DownloadItem();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
        item.setGenreId(cursor.getInt(cursor.getColumnIndex("genre_id")));
        item.setSeriesId(cursor.getInt(cursor.getColumnIndex("series_id")));
        item.setName(cursor.getString(cursor.getColumnIndex("name")));
        item.setInfo(cursor.getString(cursor.getColumnIndex("info")));
        item.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));

        item.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("display_order")));
        // Flags are stored as integers and only exactly 1 becomes true; 0, 2 or any other value
        // gives false.
        item.setHideDisplayFlg(cursor.getInt(cursor.getColumnIndex("hide_display_flg")) == 1);
        // isNull keeps an SQL NULL price as a Java null, where getInt alone would give 0.
        item.setPrice(cursor.isNull(cursor.getColumnIndex("price")) ? null : cursor.getInt(cursor.getColumnIndex("price")));

        item.setLicenseFlg(cursor.getInt(cursor.getColumnIndex("license_flg")) == 1);
        item.setChargeLabelDisplayFlg(cursor.getInt(cursor.getColumnIndex("charge_label_display_flg")) == 1);
        item.setProductIdIos(cursor.getString(cursor.getColumnIndex("product_id_ios")));
        item.setProductIdAndroid(cursor.getString(cursor.getColumnIndex("product_id_android")));

        item.setExContentPrice(cursor.isNull(cursor.getColumnIndex("ex_content_price")) ? null : cursor.getInt(cursor.getColumnIndex("ex_content_price")));
        item.setExContentProductIdIos(cursor.getString(cursor.getColumnIndex("ex_content_product_id_ios")));
        item.setExContentProductIdAndroid(cursor.getString(cursor.getColumnIndex("ex_content_product_id_android")));

        item.setSampleAudioDataUrl(cursor.getString(cursor.getColumnIndex("sample_audio_data_url")));
        item.setAudioDataUrl(cursor.getString(cursor.getColumnIndex("audio_data_url")));
        item.setExContentAudioDataUrl(cursor.getString(cursor.getColumnIndex("ex_content_audio_data_url")));

        item.setSampleAudioDataCapacity(cursor.isNull(cursor.getColumnIndex("sample_audio_data_capacity")) ? null : cursor.getInt(cursor.getColumnIndex("sample_audio_data_capacity")));
        item.setAudioDataCapacity(cursor.isNull(cursor.getColumnIndex("audio_data_capacity")) ? null : cursor.getInt(cursor.getColumnIndex("audio_data_capacity")));
        item.setExAudioDataCapacity(cursor.isNull(cursor.getColumnIndex("ex_audio_data_capacity")) ? null : cursor.getInt(cursor.getColumnIndex("ex_audio_data_capacity")));
        item.setSearchWord(cursor.getString(cursor.getColumnIndex("search_word")));

        item.setGenreName(cursor.getString(cursor.getColumnIndex("genreName")));

        // These columns are looked up first because some queries or schemas lack them; when
        // absent, the setter is not called and the field keeps its default.
        var index = cursor.getColumnIndex("vocabulary_audio_data_url");
        if (index != -1) {
            item.setVocabularyAudioDataUrl(cursor.getString(index));
        }

        index = cursor.getColumnIndex("vocabulary_audio_data_capacity");
        if (index != -1) {
            item.setVocabularyAudioDataCapacity(cursor.isNull(index) ? null : cursor.getInt(index));
        }

        // Defaults to true when the column is missing or NULL; only a stored value other than 1
        // turns it off. For example NULL gives true, 1 gives true and 0 gives false.
        index = cursor.getColumnIndex("track_search_flg");
        if (index != -1) {
            item.setTrackSearchFlg(cursor.isNull(index) || cursor.getInt(index) == 1);
        } else {
            item.setTrackSearchFlg(true);
        }
        return item;
    }

    /**
     * Gives one section per series by taking only the content row whose display_order is 1, joined
     * to series for its name and ordered by series_id. Unlike selectDownloadItem it does not
     * filter on hide_display_flg. The category mapping is the same, so 4 covers categories 4 to 7
     * and unknown values fall back to 1.
     */
    public ArrayList<DownloadSection> selectDownloadSection(int displayCategoryId) {
        String displayCategoryWhereCase;
        switch (displayCategoryId) {
            case 1:
                displayCategoryWhereCase = "category_id = 1";
                break;
            case 2:
                displayCategoryWhereCase = "category_id = 2";
                break;
            case 3:
                displayCategoryWhereCase = "category_id = 3";
                break;
            case 4:
                // display category 4 groups content categories 4 to 7
                displayCategoryWhereCase = "(category_id = 4 OR category_id = 5 OR category_id = 6 OR category_id = 7)";
                break;
            default:
                displayCategoryWhereCase = "category_id = 1";
                break;
        }

        String sql = "select  content.* ,series.name as seriesName from content"
                + " inner join series on content.series_id = series.id"
                + " where display_order = 1 and " + displayCategoryWhereCase
                + " order by series_id";
        Log.d(getClass().getName(), "#selectDownloadSection() sql: " + sql);

        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery(sql, null)
        ) {
            var list = new ArrayList<DownloadSection>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadSection section = cursorToDownloadSection(cursor);
                    list.add(section);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Reads the same content columns as cursorToDownloadItem, but takes seriesName instead of
     * genreName and, of the optional columns, only the vocabulary URL; vocabulary capacity and the
     * track search flag are left unset.
     */
    private DownloadSection cursorToDownloadSection(Cursor cursor) {
        DownloadSection section = new DownloadSection();
        section.setId(cursor.getInt(cursor.getColumnIndex("id")));
        section.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
        section.setGenreId(cursor.getInt(cursor.getColumnIndex("genre_id")));
        section.setSeriesId(cursor.getInt(cursor.getColumnIndex("series_id")));
        section.setName(cursor.getString(cursor.getColumnIndex("name")));
        section.setInfo(cursor.getString(cursor.getColumnIndex("info")));
        section.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));

        section.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("display_order")));
        section.setHideDisplayFlg(cursor.getInt(cursor.getColumnIndex("hide_display_flg")) == 1);
        section.setPrice(cursor.isNull(cursor.getColumnIndex("price")) ? null : cursor.getInt(cursor.getColumnIndex("price")));

        section.setLicenseFlg(cursor.getInt(cursor.getColumnIndex("license_flg")) == 1);
        section.setChargeLabelDisplayFlg(cursor.getInt(cursor.getColumnIndex("charge_label_display_flg")) == 1);
        section.setProductIdIos(cursor.getString(cursor.getColumnIndex("product_id_ios")));
        section.setProductIdAndroid(cursor.getString(cursor.getColumnIndex("product_id_android")));

        section.setExContentPrice(cursor.isNull(cursor.getColumnIndex("ex_content_price")) ? null : cursor.getInt(cursor.getColumnIndex("ex_content_price")));
        section.setExContentProductIdIos(cursor.getString(cursor.getColumnIndex("ex_content_product_id_ios")));
        section.setExContentProductIdAndroid(cursor.getString(cursor.getColumnIndex("ex_content_product_id_android")));

        section.setSampleAudioDataUrl(cursor.getString(cursor.getColumnIndex("sample_audio_data_url")));
        section.setAudioDataUrl(cursor.getString(cursor.getColumnIndex("audio_data_url")));
        section.setExContentAudioDataUrl(cursor.getString(cursor.getColumnIndex("ex_content_audio_data_url")));

        section.setSampleAudioDataCapacity(cursor.isNull(cursor.getColumnIndex("sample_audio_data_capacity")) ? null : cursor.getInt(cursor.getColumnIndex("sample_audio_data_capacity")));
        section.setAudioDataCapacity(cursor.isNull(cursor.getColumnIndex("audio_data_capacity")) ? null : cursor.getInt(cursor.getColumnIndex("audio_data_capacity")));
        section.setExAudioDataCapacity(cursor.isNull(cursor.getColumnIndex("ex_audio_data_capacity")) ? null : cursor.getInt(cursor.getColumnIndex("ex_audio_data_capacity")));
        section.setSearchWord(cursor.getString(cursor.getColumnIndex("search_word")));

        section.setSeriesName(cursor.getString(cursor.getColumnIndex("seriesName")));

        var index = cursor.getColumnIndex("vocabulary_audio_data_url");
        if (index != -1) {
            section.setVocabularyAudioDataUrl(cursor.getString(index));
        }
        return section;
    }

    /**
     * Same contract as selectDownloadItemSql, except the SQL must select a seriesName column
     * instead of genreName.
     */
    public ArrayList<DownloadSection> selectDownloadSectionSql(String sql, List<String> args) {
        try(SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, (args == null || args.size() == 0 ? null : args.toArray(new String[0])))
        ) {
            var list = new ArrayList<DownloadSection>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadSection section = cursorToDownloadSection(cursor);
                    list.add(section);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Looks up one content row by id with a bound parameter. It returns null when no row matches,
     * when the row's genre is missing because of the inner join, or when the query fails.
     */
    public DownloadItem selectDownloadItemById(int contentId) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery(
                     "select content.* ,genre.name as genreName from content"
                     + " inner join genre on content.genre_id = genre.id"
                     + " WHERE content.id = ?",
                     new String[]{String.valueOf(contentId)})
        ) {
            // Only the first row is mapped; any further matches are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                return cursorToDownloadItem(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists every genre ordered by id, with no filtering; an empty table or a failure both give an
     * empty list.
     */
    public ArrayList<Genre> selectGenreAll() {
        try(SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query(GENRE_TABLE_NAME, null, null, null, null, null, "id")
        ) {
            ArrayList<Genre> list = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Genre genre = new Genre();
                    genre.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    genre.setName(cursor.getString(cursor.getColumnIndex("name")));
                    genre.setTargetId(cursor.getInt(cursor.getColumnIndex("target_id")));
                    list.add(genre);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Maps one vocabulary row; page and word_number are read as ints, and the three audio file
     * names are kept as stored, null included.
     */
    private Vocabulary cursorToVocabulary(Cursor cursor) {
        Vocabulary vocabulary = new Vocabulary();
        vocabulary.setId(cursor.getInt(cursor.getColumnIndex("id")));
        vocabulary.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
        vocabulary.setWord(cursor.getString(cursor.getColumnIndex("word")));
        vocabulary.setAudioFileNameEnglish(cursor.getString(cursor.getColumnIndex("audio_file_name_english")));
        vocabulary.setAudioFileNameJapanese(cursor.getString(cursor.getColumnIndex("audio_file_name_japanese")));
        vocabulary.setAudioFileNameSentence(cursor.getString(cursor.getColumnIndex("audio_file_name_sentence")));
        vocabulary.setPage(cursor.getInt(cursor.getColumnIndex("page")));
        vocabulary.setWordNumber(cursor.getInt(cursor.getColumnIndex("word_number")));
        return vocabulary;
    }

    /**
     * Selects words of one content whose word_number lies in the inclusive range from..to. For
     * example from 10 to 20 returns words 10 through 20 in order, and from greater than to returns
     * an empty list.
     */
    public List<Vocabulary> selectVocabularyByWordNumber(int contentId, int from, int to) {
        String sql = "SELECT * FROM vocabulary WHERE content_id = "
                + contentId + " AND ( word_number >= " + from + " AND word_number <= " + to + " ) ORDER BY word_number";
        return selectVocabularyBySql(sql);
    }

    /**
     * Same inclusive range filter as the word-number query, applied to page and ordered by page;
     * the order of words within one page is left to SQLite.
     */
    public List<Vocabulary> selectVocabularyByPage(int contentId, int from, int to) {
        String sql = "SELECT * FROM vocabulary WHERE content_id = "
                + contentId + " AND ( page >= " + from + " AND page <= " + to + " ) ORDER BY page";
        return selectVocabularyBySql(sql);
    }

    /**
     * Runs the given SQL with no bound arguments, so it must select every column
     * cursorToVocabulary reads.
     */
    public List<Vocabulary> selectVocabularyBySql(@NonNull String sql) {
        try (
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, null)
        ) {
            var list = new ArrayList<Vocabulary>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Vocabulary vocabulary = cursorToVocabulary(cursor);
                    list.add(vocabulary);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Caller SQL must return every column read by cursorToAudio; args fill its ? in order. Errors
     * are logged and give an empty list.
     */
    public ArrayList<Audio> selectAudioBySql(String sql, String... args) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery(sql, args);
        ) {
            // Rows are mapped in cursor order, so the caller's ORDER BY decides the order of the
            // list.
            var list = new ArrayList<Audio>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursorToAudio(cursor));
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * page_number is the only nullable column here and becomes null instead of 0. track_number and
     * audio_duration are kept as strings, and ex_content_flg and sample_flg stay ints rather than
     * being turned into booleans as the content flags are.
     */
    private Audio cursorToAudio(Cursor cursor) {
        Audio audio = new Audio();
        audio.setId(cursor.getInt(cursor.getColumnIndex("id")));
        audio.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
        audio.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
        audio.setGroupTitle(cursor.getString(cursor.getColumnIndex("group_title")));
        // The index is used without a -1 check, so the caller's query must include page_number
        // like every other column read here.
        int index = cursor.getColumnIndex("page_number");
        if (cursor.isNull(index)) {
            audio.setPageNumber(null);
        } else {
            audio.setPageNumber(cursor.getInt(index));
        }
        audio.setCdNumber(cursor.getInt(cursor.getColumnIndex("cd_number")));
        audio.setTrackNumber(cursor.getString(cursor.getColumnIndex("track_number")));
        audio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        audio.setAudioDuration(cursor.getString(cursor.getColumnIndex("audio_duration")));
        audio.setExContentFlg(cursor.getInt(cursor.getColumnIndex("ex_content_flg")));
        audio.setSampleFlg(cursor.getInt(cursor.getColumnIndex("sample_flg")));
        audio.setAudioFilenameNormalSpeed(cursor.getString(cursor.getColumnIndex("audio_filename_normal_speed")));
        audio.setAudioFilenameHighSpeed(cursor.getString(cursor.getColumnIndex("audio_filename_high_speed")));
        audio.setAudioFilenameSlowSpeed(cursor.getString(cursor.getColumnIndex("audio_filename_slow_speed")));
        audio.setAudioUrlScheme(cursor.getString(cursor.getColumnIndex("audio_url_scheme")));
        audio.setAudioWebUrl(cursor.getString(cursor.getColumnIndex("audio_web_url")));
        return audio;
    }
}
