package com.torteria.wificonfigurationapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class WiFiConfigDatabase extends ContentProvider {

    // Fields for ContentProvider
    static final String PROVIDER_NAME = "com.torteria.wifiprovisioningapp.WiFiConfigDatabase";
    static final String URL = "content://" + PROVIDER_NAME + "/WiFiConfigLogs";
    static final Uri contentUri = Uri.parse(URL);

    // generic fields for cursor
    static final String _ID = "_id";
    static final String NFC_TAG_ID = "nfc_tag_id";
    static final String MAC_ADDR = "mac_addr";
    static final String WIFI_RSSI = "wifi_rssi";
    static final String DEVICE_LOCATION = "device_location";
    static final String CURRENT_TIME = "current_time";

    // common fields for cursor
    static final String SSID = "ssid";
    static final String USER = "user";
    static final String ENCRYPTION_TYPE = "encryption_type";
    static final String SELECTED_MODE = "selected_mode";

    // static IP configuration fields
    static final String IP = "ip";
    static final String NETMASK = "netmask";
    static final String GATEWAY = "gateway";

    // fields for my content provider
    static final int uriCode = 1;
    static final UriMatcher uriMatcher;
    protected static HashMap<String, String> values;

    // content provider database variables
    protected SQLiteDatabase database;
    static final String DATABASE_NAME = "provisioningDatabase";
    static final String WIFICONFIG_TABLE_NAME = "WiFiConfigLogs";
    static final int DATABASE_VERSION = 2;
    static final String CREATE_DB_TABLE =
            " CREATE TABLE " + WIFICONFIG_TABLE_NAME
                    + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,  "
                    + NFC_TAG_ID + " TEXT NOT NULL,  "
                    + MAC_ADDR + " TEXT NOT NULL,  "
                    + WIFI_RSSI + " TEXT NOT NULL,  "
                    + DEVICE_LOCATION + " TEXT NOT NULL,  "
                    + CURRENT_TIME + " TEXT NOT NULL,  "
                    + SSID + " TEXT NOT NULL,  "
                    + USER + " TEXT NOT NULL,  "
                    + ENCRYPTION_TYPE + " TEXT NOT NULL,  "
                    + SELECTED_MODE + " TEXT NOT NULL,  "
                    + IP + " TEXT NOT NULL,  "
                    + NETMASK + " TEXT NOT NULL,  "
                    + GATEWAY + " TEXT NOT NULL"
                    + ");";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "WiFiConfigLogs", uriCode);
    }

    protected static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Log.d("dtabasehelper", "onCreate is called");
            sqLiteDatabase.execSQL(CREATE_DB_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("dtabasehelper", "onUpgrade is called");
            Log.d("dtabasehelper", "oldVersion" + String.valueOf(oldVersion) + " -- newVersion" +
                    String.valueOf(newVersion));

            db.execSQL("DROP TABLE IF EXISTS " + WIFICONFIG_TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case uriCode:
                count = database.delete(WIFICONFIG_TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            /**
             * Get all WiFiConfig logs
             */
            case uriCode:
                return "vnd.android.cursor.dir/vnd.example.WiFiConfigLogs";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long rowId = database.insert(WIFICONFIG_TABLE_NAME, null, contentValues);

        if (rowId > 0) {
            Uri _uri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        } else {
            throw new SQLException("Failed to add a record into " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        Log.d("onCreate", "wifiDatabase");
        Context context = getContext();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        database = databaseHelper.getWritableDatabase();
        return database != null;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(WIFICONFIG_TABLE_NAME);

        switch (uriMatcher.match(uri)) {
            case uriCode:
                sqLiteQueryBuilder.setProjectionMap(values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = sqLiteQueryBuilder.query(
                database,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        int count = 0;
        switch (uriMatcher.match(uri)) {
            case uriCode:
                count = database.update(WIFICONFIG_TABLE_NAME,
                        contentValues,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }


}
