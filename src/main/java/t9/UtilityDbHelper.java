package t9;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database that caches the utility merchant list: one table of categories and one of
 * merchants, each row keeping the server's JSON for the item.
 */
class UtilityDbHelper extends SQLiteOpenHelper {

    static final String CATEGORY_TABLE = "utility_category";
    static final String MERCHANT_TABLE = "utility_merchant";
    private static final String DATABASE_NAME = "ipay_utility.db";
    private static final int DATABASE_VERSION = 1;

    UtilityDbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CATEGORY_TABLE + " ("
                + "code TEXT PRIMARY KEY, "
                + "json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + MERCHANT_TABLE + " ("
                + "merchant_id INTEGER NOT NULL, "
                + "category_code TEXT, "
                + "name TEXT, "
                + "json TEXT NOT NULL, "
                + "PRIMARY KEY (merchant_id, category_code))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables only cache the server's list, so they are rebuilt rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MERCHANT_TABLE);
        onCreate(db);
    }
}
