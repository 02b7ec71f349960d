/*
 * Serves the stored account email as a one-column cursor through a content provider query, while
 * inserts, updates, deletes and type lookups do nothing. The email is reread from the private
 * "prefs" preferences on every query and also kept in a static field.
 */
package com.landato.trinus.analytics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class AccountProvider extends ContentProvider {
    static final Uri accountUri = Uri.parse(
            "content://"+"com.landato.trinus"+"/account");
    static String accountEmail = null;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort order are ignored, so every query gets the same
        // result.
        accountEmail = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("email", null);
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "account"
        });
        // With no stored email the cursor has the column but zero rows, an empty result rather
        // than null.
        if (accountEmail != null) {
            cursor.addRow(new Object[]{
                    accountEmail
            });
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
