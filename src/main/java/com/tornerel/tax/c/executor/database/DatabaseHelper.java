/*
 * Opens the record database through SQLiteOpenHelper and creates its single table the first time
 * the file is opened. The create statement is built from decrypted fragments around the table name
 * from DatabaseContract. Those fragments must therefore agree with the column names RecordDao
 * writes and filters on. The schema version is fixed at 1 and upgrades do nothing.
 */
package com.tornerel.tax.c.executor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tornerel.tax.crypto.Decryptor;

public class DatabaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;

    public static String defaultDatabaseName() {
        return Decryptor.decrypt(new byte[]{
                
            }, new byte[]{
                  });
    }

    /**
     * Rebuilds the statement on every call; onCreate is its only caller.
     */
    private static String getCreateSql() {
        StringBuilder builder = new StringBuilder();
        builder.append(Decryptor.decrypt(new byte[]{
                
            }, new byte[]{
                  }))
                .append(DatabaseContract.getTableName())
                .append(Decryptor.decrypt(new byte[]{
                      -46,
                      64
        }, new byte[]{
                      -14, 104
            }))
                .append(Decryptor.decrypt(new byte[]{
                      
            }, new byte[]{
                      }))
                .append(Decryptor.decrypt(new byte[]{
                      
            }, new byte[]{
                      }))
                .append(Decryptor.decrypt(new byte[]{
                      
            }, new byte[]{
                -79, 51
            }))
                .append(Decryptor.decrypt(new byte[]{
                      
            }, new byte[]{
                      }))
                ;
        return builder.toString();
    }

    public DatabaseHelper(Context context, String dbName) {
        // A null cursor factory selects the default cursors. With version 1, onCreate runs only
        // when the named database file does not exist yet.
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this inside its creation transaction, so if the SQL fails the open
        // fails too.
        db.execSQL(getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
