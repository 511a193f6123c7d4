package t9;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import kh.ipay.mobile.models.merchant.UtilityMerchantCategoryResponse;
import kh.ipay.mobile.models.sqlite.utility.UtilityCategory;

/**
 * Local store of the utility merchant categories, in the order the server sent them. Opening it
 * empties it, because the screen that uses it always refills it from a fresh server list; the
 * merchants of each category live in {@link UtilityMerchantDb}.
 */
public class UtilityCategoryDb {

    private final UtilityDbHelper helper;
    private final Gson gson = new Gson();
    private SQLiteDatabase db;

    public UtilityCategoryDb(Context context) {
        helper = new UtilityDbHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
        db.delete(UtilityDbHelper.CATEGORY_TABLE, null, null);
    }

    public void close() {
        helper.close();
        db = null;
    }

    /** Stores the category without its merchant list; a category with the same code is replaced. */
    public void insertCategory(UtilityMerchantCategoryResponse category) {
        JsonObject json = gson.toJsonTree(category).getAsJsonObject();
        json.remove("merchantList");
        ContentValues values = new ContentValues();
        values.put("code", category.getCode());
        values.put("json", json.toString());
        db.insertWithOnConflict(UtilityDbHelper.CATEGORY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<UtilityCategory> getAllCategories() {
        ArrayList<UtilityCategory> categories = new ArrayList<>();
        Cursor cursor = db.query(UtilityDbHelper.CATEGORY_TABLE, new String[]{"json"},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                categories.add(gson.fromJson(cursor.getString(0), UtilityCategory.class));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }
}
