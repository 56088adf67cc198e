/*
 * Creates the app's local SQLite database through SQLiteOpenHelper at version 1. The first time
 * the file is opened it builds a merchant table with text columns userId and accessToken, and a
 * one-column ordersource table of text. onUpgrade leaves existing tables as they are.
 */
package com.landevo.android.merchant.tool.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Sqlite extends SQLiteOpenHelper {
    //数据库版本
    public static final int DATABASE_VERSION = 1;
    //数据库名
    public static final String DATABASE_NAME = "Merchant.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Concatenation yields "CREATE TABLE merchant (userId TEXT,accessToken TEXT )".
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE "+ "merchant" + " (" +
                    "userId"+ TEXT_TYPE +
                    COMMA_SEP+
                    "accessToken" + TEXT_TYPE +
                    " )";
    private static final String SQL_CREATE_SOURCE_ENTRIES ="CREATE TABLE "+ "ordersource" + " (" +
                    "source"+ TEXT_TYPE +
                    " )";

    public Sqlite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements share one try, so if the first throws, the second is skipped and the
        // error is only printed.
        try{
            db.execSQL(SQL_CREATE_ENTRIES);
            db.execSQL(SQL_CREATE_SOURCE_ENTRIES);
        }catch (Throwable t){
            t.printStackTrace();
        }
        Log.d("YUDING","create table!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
