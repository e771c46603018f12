/*
 * Keeps a local SQLite store of radio stations in three tables that share one column layout: a
 * cache of the downloaded station list, the user's favourites, and alarm entries keyed by a number
 * the caller supplies. Each add method opens a writable handle, copies an Istasyon into
 * ContentValues and inserts one row. Each reader runs a query and builds one Istasyon per cursor
 * row. Most methods close the handle before returning, so the next call reopens it through
 * SQLiteOpenHelper. The cache is emptied as a whole with removeAll, while favourites are added and
 * removed one stream URL at a time.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import models.Istasyon;

public class Database extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that already hold version 1; a
     * new install runs only onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "selvilio_turk_database";

    /**
     * The table named "favourites" holds the cached station list written by addIstasyon and read
     * by getIstasyonlar, getIstasyon and removeAll.
     */
    private static final String TABLE_NAME_ISTASYONLAR = "favourites";

    /**
     * User favourites, written by addIstasyonFavori and read by getIstasyonlarFavori, isFavourite
     * and getUserCount.
     */
    private static final String TABLE_NAME_FAVORILER = "favourites2";
    /**
     * Alarm rows, looked up through the _IDA column rather than through a primary key.
     */
    private static final String TABLE_NAME_ALARMS = "alarms";


    /**
     * Every CREATE statement and query is built from these column names. onCreate runs only once
     * per database file, so renaming a column here changes new installs but not existing ones.
     */
    public static String _ID = "id";

    /**
     * Declared as a plain INTEGER with no key, so addAlarm can store the same number twice;
     * getAlarm then returns the last such row.
     */
    public static String _IDA = "ida";
    public static String ISTASYON_ADI = "i_adi";
    public static String ISTASYON_SLOGANI = "i_slogani";
    public static String ISTASYON_LOGO = "i_logo";
    public static String YAYIN_URL = "i_yayinurl";
    public static String LIKE = "i_like";
    public static String DISLIKE = "i_dislike";
    public static String IZLENME = "i_dinlenme";

    Context ctx;
    /**
     * The file opens lazily on the first getWritableDatabase or getReadableDatabase call, and
     * onCreate or onUpgrade runs at that moment.
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes the id SQLite's rowid alias. A row inserted without an id gets
        // the next rowid, so ordering by id follows insertion order.
        String CREATE_TABLE_ISTASYONLAR = "CREATE TABLE " + TABLE_NAME_ISTASYONLAR + "("
                + _ID + " INTEGER PRIMARY KEY," + ISTASYON_ADI + " TEXT,"
                + ISTASYON_SLOGANI + " TEXT," + YAYIN_URL + " TEXT,"
                + ISTASYON_LOGO + " TEXT," + LIKE + " INTEGER," + IZLENME + " INTEGER," + DISLIKE + " INTEGER)";

        String CREATE_TABLE_FAVORILER = "CREATE TABLE " + TABLE_NAME_FAVORILER + "("
                + _ID + " INTEGER PRIMARY KEY," + ISTASYON_ADI + " TEXT,"
                + ISTASYON_SLOGANI + " TEXT," + YAYIN_URL + " TEXT,"
                + ISTASYON_LOGO + " TEXT," + LIKE + " INTEGER," + IZLENME + " INTEGER," + DISLIKE + " INTEGER)";

        // Same columns as the other two tables except the first, which is _IDA with no key
        // constraint.
        String CREATE_TABLE_ALARMS = "CREATE TABLE " + TABLE_NAME_ALARMS + "("
                + _IDA + " INTEGER,"+ ISTASYON_ADI + " TEXT,"
                + ISTASYON_SLOGANI + " TEXT," + YAYIN_URL + " TEXT,"
                + ISTASYON_LOGO + " TEXT," + LIKE + " INTEGER," + IZLENME + " INTEGER," + DISLIKE + " INTEGER)";

        // All three tables are created here: the station cache, the favourites and the alarms.
        db.execSQL(CREATE_TABLE_ISTASYONLAR);
        db.execSQL(CREATE_TABLE_FAVORILER);
        db.execSQL(CREATE_TABLE_ALARMS);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ISTASYONLAR);
        // Only the cache and alarm tables are dropped; favourites2 keeps its rows across a version
        // change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ALARMS);
    }

    /**
     * Stores one downloaded station in the cache without an id, so SQLite assigns it.
     */
    public void addIstasyon(Istasyon istasyon) {
        Log.d("istasyon", istasyon.getIstasyonAdi());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ISTASYON_ADI, istasyon.getIstasyonAdi());
        values.put(ISTASYON_SLOGANI, istasyon.getIstasyonSlogani());
        values.put(ISTASYON_LOGO, istasyon.getLogoURL());
        values.put(YAYIN_URL, istasyon.getYayinURL());
        values.put(LIKE, istasyon.getLike());
        // A dislike count above the like count is stored as 0. For example, like 3 and dislike 5
        // store dislike 0, while like 5 and dislike 3 store 3.
        if (istasyon.getDislike() > istasyon.getLike()) {
            values.put(DISLIKE, 0);
        }else {
            values.put(DISLIKE, istasyon.getDislike());
        }

        values.put(IZLENME, istasyon.getIzlenme());


        db.insert(TABLE_NAME_ISTASYONLAR, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Keeps the station's own id as the primary key. SQLiteDatabase.insert reports a duplicate id
     * by returning -1 instead of throwing, so adding the same station twice leaves one row.
     */
    public void addIstasyonFavori(Istasyon istasyon) {
        Log.d("istasyon", istasyon.getIstasyonAdi());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(_ID, istasyon.getId());
        values.put(ISTASYON_ADI, istasyon.getIstasyonAdi());
        values.put(ISTASYON_SLOGANI, istasyon.getIstasyonSlogani());
        values.put(ISTASYON_LOGO, istasyon.getLogoURL());
        values.put(YAYIN_URL, istasyon.getYayinURL());
        values.put(LIKE, istasyon.getLike());
        // Same dislike clamp as in addIstasyon.
        if (istasyon.getDislike() > istasyon.getLike()) {
            values.put(DISLIKE, 0);
        }else {
            values.put(DISLIKE, istasyon.getDislike());
        }
        values.put(IZLENME, istasyon.getIzlenme());


        db.insert(TABLE_NAME_FAVORILER, null, values);
        // Logs the favourites row count after the insert.
        Log.d("sayi", String.valueOf(getUserCount()));
        db.close(); // Closing database connection
    }
    /**
     * Stores a station under the caller's alarm number; unlike the other two add methods, it
     * stores the dislike count as given, without clamping.
     */
    public void addAlarm(Istasyon istasyon, int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(_IDA, id);
        values.put(ISTASYON_ADI, istasyon.getIstasyonAdi());
        values.put(ISTASYON_SLOGANI, istasyon.getIstasyonSlogani());
        values.put(ISTASYON_LOGO, istasyon.getLogoURL());
        values.put(YAYIN_URL, istasyon.getYayinURL());
        values.put(LIKE, istasyon.getLike());
        values.put(DISLIKE, istasyon.getDislike());
        values.put(IZLENME, istasyon.getIzlenme());


        db.insert(TABLE_NAME_ALARMS, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Returns the whole cache in id order, or an empty list when the table has no rows.
     */
    public ArrayList<Istasyon> getIstasyonlar() {
        ArrayList<Istasyon> playlist = new ArrayList<Istasyon>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME_ISTASYONLAR + " ORDER BY "+ _ID+ " ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Istasyon tempSong = new Istasyon(cursor);
                playlist.add(tempSong);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return playlist;
    }

    public ArrayList<Istasyon> getIstasyonlar(String query) {
        ArrayList<Istasyon> playlist = new ArrayList<Istasyon>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Stations whose name contains the query
        String selectQuery = "SELECT * FROM " + TABLE_NAME_ISTASYONLAR + " WHERE "+ISTASYON_ADI+" LIKE ? ORDER BY "+ _ID+ " ASC";
        // The query is bound as a parameter, but % or _ inside it still act as wildcards. SQLite's
        // LIKE ignores case for ASCII letters, so "fm" matches a name such as "Radyo FM".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + query + "%"});

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Istasyon tempSong = new Istasyon(cursor);
                playlist.add(tempSong);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return playlist;
    }

    /**
     * Same read as getIstasyonlar, over the favourites table.
     */
    public ArrayList<Istasyon> getIstasyonlarFavori() {
        ArrayList<Istasyon> playlist = new ArrayList<Istasyon>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME_FAVORILER + " ORDER BY "+ _ID+ " ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Istasyon tempSong = new Istasyon(cursor);
                playlist.add(tempSong);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return playlist;
    }

    /**
     * Returns null when no cache row has this id; the int goes into the SQL text directly rather
     * than being bound.
     */
    public Istasyon getIstasyon(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String Query = "SELECT * FROM " + TABLE_NAME_ISTASYONLAR + " WHERE " + _ID + " = " + id;
        Cursor cursor = db.rawQuery(Query, null);

        Istasyon tempSong =  null;

        // The last matching row wins
        if (cursor.moveToFirst()) {
            do {
                tempSong = new Istasyon(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return tempSong;
    }

    public boolean isFavourite(String yayinurl) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The URL is matched exactly, case and all.
        String Query = "SELECT * FROM " + TABLE_NAME_FAVORILER + " WHERE " + YAYIN_URL + " = ?";
        // Only the row count is used. A null URL is searched for as the text "null" because
        // String.valueOf turns null into that text.
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(yayinurl)});

        int count = cursor.getCount();
        cursor.close();
        db.close();

        if (count > 0)
            return true;
        else
            return false;
    }

    /**
     * Looks up the alarms table by _IDA and builds the result with the two-argument Istasyon
     * constructor; returns null when no row matches.
     */
    public Istasyon getAlarm(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String Query = "SELECT * FROM " + TABLE_NAME_ALARMS + " WHERE " + _IDA + " = " + id;
        Cursor cursor = db.rawQuery(Query, null);

        Istasyon tempSong =  null;

        // The last matching row wins
        if (cursor.moveToFirst()) {
            do {
                tempSong = new Istasyon(cursor, 0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return tempSong;
    }

    /**
     * Removes a user favourite by stream URL, with the same exact matching as isFavourite.
     */
    public void deleteSong(String yayinurl) {
        // Deletes every favourite with this URL, and leaves the handle open.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_FAVORILER, YAYIN_URL + " = ?", new String[]{String.valueOf(yayinurl)});
    }

    /**
     * Deletes the cache row whose stream URL matches; no column is updated.
     */
    public void updateLikeDislike(String yayinurl) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_ISTASYONLAR, YAYIN_URL + " = ?", new String[]{String.valueOf(yayinurl)});
    }

    /**
     * Counts favourites by loading every row and reading the cursor's count; returns 0 for an
     * empty table.
     */
    public int getUserCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME_FAVORILER;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();
        return rowCount;
    }

    /**
     * Deletes every cached station; MusicsFragment calls this before downloading the list again.
     */
    public void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_ISTASYONLAR, null, null);
    }
}
