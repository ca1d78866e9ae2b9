/*
 * Supplies the record table name, decrypted on each call, and inherits the standard id column
 * names from BaseColumns.
 */
package com.tornerel.tax.c.executor.database;

import android.provider.BaseColumns;

import com.tornerel.tax.crypto.Decryptor;

public class DatabaseContract implements BaseColumns {
    static {
        Decryptor.decrypt(new byte[]{
            
        }, new byte[]{
              -17, -10});
    }

    public static String getTableName() {
        return Decryptor.decrypt(new byte[]{
            
        }, new byte[]{
              -105, -95});
    }
}
