/*
 * Opens the app's SQLite database through SQLiteAssetHelper, which copies a prebuilt database of
 * this name from the app's assets on first use.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.repository;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseOpenHelper extends SQLiteAssetHelper
{
    private static final String DATABASE_NAME = "bdbl11.sqlite";
    private static final int DATABASE_VERSION = 1;
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
