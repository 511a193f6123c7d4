package t9;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.util.ArrayList;

import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;

/**
 * Local store of the utility merchants, each under the code of its category (set by the caller
 * in merchantUtilityCategory before insert). Like {@link UtilityCategoryDb}, opening it empties
 * it.
 */
public class UtilityMerchantDb {

    private final UtilityDbHelper helper;
    private final Gson gson = new Gson();
    private SQLiteDatabase db;

    public UtilityMerchantDb(Context context) {
        helper = new UtilityDbHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
        db.delete(UtilityDbHelper.MERCHANT_TABLE, null, null);
    }

    public void close() {
        helper.close();
        db = null;
    }

    /** A merchant already stored under the same category is replaced. */
    public void insertMerchant(UtilityMerchantRequest merchant) {
        ContentValues values = new ContentValues();
        values.put("merchant_id", merchant.getUtilityMerchantId());
        values.put("category_code", merchant.getMerchantUtilityCategory());
        values.put("name", merchant.getUtilityMerchantName());
        values.put("json", gson.toJson(merchant));
        db.insertWithOnConflict(UtilityDbHelper.MERCHANT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The merchants of one category whose name contains the filter text, ignoring case (for
     * ASCII letters), in the order they were stored. An empty filter matches every merchant.
     */
    public ArrayList<UtilityMerchantRequest> getMerchantsByCategory(String categoryCode, String filter) {
        String pattern = "%" + escapeLike(filter == null ? "" : filter) + "%";
        ArrayList<UtilityMerchantRequest> merchants = new ArrayList<>();
        Cursor cursor = db.query(UtilityDbHelper.MERCHANT_TABLE, new String[]{"json"},
                "category_code = ? AND IFNULL(name, '') LIKE ? ESCAPE '\\'",
                new String[]{categoryCode, pattern}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                merchants.add(gson.fromJson(cursor.getString(0), UtilityMerchantRequest.class));
            }
        } finally {
            cursor.close();
        }
        return merchants;
    }

    /** Makes %, _ and the escape character itself match literally in a LIKE pattern. */
    private static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
