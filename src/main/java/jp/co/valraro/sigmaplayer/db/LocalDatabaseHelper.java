/*
 * Reads and writes the my_library table of a local SQLite file, which createLocalDatabase copies
 * from the app's assets on first use. onCreate and onUpgrade do nothing, so the table's schema
 * comes only from that copied file. createLocalDatabase therefore has to run before the first
 * getWritableDatabase call: otherwise the open creates an empty file, and the copy is later
 * skipped because the file already exists. Each query or update opens the database, runs one
 * statement and closes it through try-with-resources. cursorToLibrary turns rows into Library
 * objects, and timestamps are written as local-time text through the shared format and SQLite's
 * datetime().
 */
package jp.co.valraro.sigmaplayer.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.valraro.sigmaplayer.model.Library;

public class LocalDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used both as the database file name under the app's database directory and as the name of
     * the asset copied into it.
     */
    private static final String LOCAL_DB_NAME = "local_db.sqlite";
    /**
     * Raising this would make the helper call onUpgrade, which leaves the table unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String MY_LIBRARY_TABLE_NAME = "my_library";
    /**
     * Fields are zero-padded and run from most to least significant, so the text sorts in time
     * order; for example 09:05:00 sorts before 10:00:00. SQLite's datetime() accepts this form
     * unchanged, and SimpleDateFormat applies the device's default time zone.
     */
    public static final SimpleDateFormat MY_LIBRARY_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");


    public LocalDatabaseHelper(Context context) {
        super(context, LOCAL_DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
    }

    /**
     * Returns every row whose product_id equals productId, or an empty list when none match.
     * Unlike selectAllLibrary, database exceptions reach the caller here.
     */
    public ArrayList<Library> selectByProductId(int productId) {
        ArrayList<Library> list = new ArrayList<>();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // プロジェクト（問題集）IDで検索
            try (Cursor cursor = db.query(MY_LIBRARY_TABLE_NAME, null, "product_id=?",
                    new String[]{String.valueOf(productId)}, null, null, null)) {

                // moveToFirst is false on an empty result, so the do-while loop never reads a row
                // that is not there.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Library library = cursorToLibrary(cursor);
                            list.add(library);
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns all rows, newest timestamp first; the text ordering matches time order only because
     * every value has the fixed format above. A NullPointerException or a locked database ends the
     * read early, and the rows collected so far are returned, which may be none.
     */
    public ArrayList<Library> selectAllLibrary() {
        ArrayList<Library> list = new ArrayList<>();
        try {
            try (SQLiteDatabase db = this.getWritableDatabase()) {
                // 全データ取得
                try (Cursor cursor = db.query(MY_LIBRARY_TABLE_NAME, null, null, null, null, null, "timestamp desc")) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                Library library = cursorToLibrary(cursor);
                                list.add(library);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }
        } catch (NullPointerException
                | SQLiteDatabaseLockedException e) {
            // 例外は無視し、取得済みのリストを返す
        }
        return list;
    }

    /**
     * Writes a row with an explicit _id. INSERT OR REPLACE makes SQLite delete any row that
     * clashes on a unique or primary key and then insert this one. Columns not listed, such as
     * vocabulary_timestamp, therefore take their defaults rather than keeping their old values.
     */
    public void insertLibrary(int id, int productId, int type) {
        Log.d(this.getClass().getName(), "#insertLibrary(" + id + ", " + productId + ", " + type + ")");
        Date date = new Date();
        // Formatted in Java and passed through datetime(?), so the stored text is in SQLite's
        // normalized date-time form.
        String timestamp = MY_LIBRARY_TIMESTAMP_FORMAT.format(date);
        // ▼マイライブラリの登録
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("INSERT OR REPLACE INTO my_library(_id, product_id, type, timestamp) VALUES (?, ?, ?, datetime(?))",
                    new String[]{String.valueOf(id), String.valueOf(productId), String.valueOf(type), timestamp});
        }
    }

    /**
     * Same as the other overload, but _id is left out of the column list, so its value comes from
     * the table's own definition, and REPLACE removes a row only if some other unique column
     * clashes.
     */
    public void insertLibrary(int productId, int type) {
        Log.d(this.getClass().getName(), "#insertLibrary(" + productId + ", " + type + ")");
        Date date = new Date();
        String timestamp = MY_LIBRARY_TIMESTAMP_FORMAT.format(date);
        // ▼マイライブラリの登録
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("INSERT OR REPLACE INTO my_library(product_id, type, timestamp) VALUES (?, ?, datetime(?))",
                    new String[]{String.valueOf(productId), String.valueOf(type), timestamp});
        }
    }

    /**
     * Sets timestamp to now for the row with this _id, which moves that row to the front of
     * selectAllLibrary's order. An unknown id changes no rows and raises no error.
     */
    public void updateLibraryTimeStamp(int id) {
        Log.d(this.getClass().getName(), "#updateLibraryTimeStamp(" + id + ")");
        Date date = new Date();
        String timestamp = MY_LIBRARY_TIMESTAMP_FORMAT.format(date);
        // ▼マイライブラリの更新
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("UPDATE my_library SET timestamp = datetime(?) WHERE _id = ?",
                    new String[]{timestamp, String.valueOf(id)});
        }
    }

    /**
     * Sets only vocabulary_timestamp, so timestamp, and with it the selectAllLibrary order, stays
     * unchanged.
     */
    public void updateLibraryVocabularyTimeStamp(int id) {
        Log.d(this.getClass().getName(), "#updateLibraryVocabularyTimeStamp(" + id + ")");
        Date date = new Date();
        String vocabularyTimestamp = MY_LIBRARY_TIMESTAMP_FORMAT.format(date);
        // ▼マイライブラリの更新
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL("UPDATE my_library SET vocabulary_timestamp = datetime(?) WHERE _id = ?",
                    new String[]{vocabularyTimestamp, String.valueOf(id)});
        }
    }

    /**
     * Removes every row with this product_id, whether that is none, one or several.
     */
    public void deleteByProductId(int productId) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // プロジェクト（問題集）IDに紐づくレコード削除
            db.execSQL("DELETE FROM my_library WHERE product_id = ?",
                    new String[]{String.valueOf(productId)});
        }
    }

    /**
     * Reads the current row by column name, so the cursor must contain _id, product_id, type,
     * timestamp and vocabulary_timestamp; both select methods pass a null column list, which
     * returns every column of the table.
     */
    private Library cursorToLibrary(Cursor cursor) {
        Library library = new Library();
        library.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        library.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
        library.setType(cursor.getInt(cursor.getColumnIndex("type")));
        library.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
        int columnIndex = cursor.getColumnIndex("vocabulary_timestamp");
        // A NULL vocabulary_timestamp is kept as null in the Library.
        if (cursor.isNull(columnIndex)) {
            library.setVocabularyTimestamp(null);
        } else {
            library.setVocabularyTimestamp(cursor.getString(columnIndex));
        }
        return library;
    }

    /**
     * Copies the bundled asset database to the app's database path unless a file is already there,
     * so an existing database and its rows are never overwritten.
     */
    public static void createLocalDatabase(Context context) {
        File file = context.getDatabasePath(LOCAL_DB_NAME);
        if (file.exists()) {
            return;
        }
        // FileOutputStream cannot create the file if its parent directory is missing.
        File dir = new File(file.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The output file is created before the asset is opened, so a failure to open the asset
        // also leaves behind a file, which the catch block removes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            try (InputStream in = context.getAssets().open(LOCAL_DB_NAME)) {
                // Copies in 1024-byte chunks. read returns -1 at the end of the asset and may
                // return fewer bytes than the buffer holds, which is why only length bytes are
                // written each time.
                byte[] buf = new byte[1024];
                int length;
                while ((length = in.read(buf)) != -1) {
                    out.write(buf, 0, length);
                }
                Log.d(LocalDatabaseHelper.class.getClass().getName(), "コピー");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LocalDatabaseHelper.class.getClass().getName(), "ファイルをコピーできなかった");
            // A partial copy is not kept, so the next call copies again.
            file.delete();
        }
    }
}
