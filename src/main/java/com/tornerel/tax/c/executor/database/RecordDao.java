/*
 * Writes messages into the record table and deletes batches of rows through one helper built from
 * the SDK's global context. insert stores a single message column and returns the new row id, or
 * -1 on failure. delete builds a selection with one placeholder per entry and binds each entry's
 * count.
 */
package com.tornerel.tax.c.executor.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.tornerel.tax.api.TorneRelAds;
import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.c.executor.TaskExecutor.TaskInfo;

import java.util.List;

public class RecordDao {
    public DatabaseHelper helper;
    public String tableName;

    public RecordDao() {
        Decryptor.decrypt(new byte[]{
          }, new byte[]{
          });
        // TorneRelAds must hold a context before construction. The database file itself is opened
        // lazily on the first getWritableDatabase call.
        helper = new DatabaseHelper(TorneRelAds.getContext(), DatabaseHelper.defaultDatabaseName());
        tableName = DatabaseContract.getTableName();
    }

    public long insert(String msg) {
        // The first call may create or open the file on the calling thread and throws if it cannot
        // be opened.
        SQLiteDatabase db = helper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(Decryptor.decrypt(new byte[]{
                    
                }, new byte[]{
                    -11, -5}), msg);

        // Insert the new row, returning the primary key value of the new row
        return db.insert(tableName, null, values);
    }

    public int delete(List<TaskInfo> taskInfoList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // An empty list gives a builder capacity of -1, which makes the StringBuilder constructor
        // throw, so at least one entry is required.
        final int size = taskInfoList.size();
        StringBuilder selection = new StringBuilder()
                .append(Decryptor.decrypt(new byte[]{
                    
                }, new byte[]{
                    }));
        // one placeholder per id, joined by separators
        StringBuilder placeholders = new StringBuilder(size * 2 - 1);
        // The first placeholder goes in alone and the loop adds one separator-plus-placeholder per
        // further entry. Three entries therefore give three placeholders for three bound args.
        placeholders.append(Decryptor.decrypt(new byte[]{
                          -83}, new byte[]{
                                -110, 87}));
        for (int i = 1; i < size; i++) {
            placeholders.append(Decryptor.decrypt(new byte[]{
                             -12,
                             -68
                },
                                    new byte[]{
                           
            }));
        }
        selection.append(placeholders.toString())
                .append(Decryptor.decrypt(new byte[]{
                      1
                },
                            new byte[]{
                      40, 60
            }));

        // Args are bound in list order, so the i-th placeholder gets the i-th entry's count. The
        // return value is the number of rows removed.
        String[] args = new String[size];
        for (int i = 0; i < size; i++) {
            args[i] = String.valueOf(taskInfoList.get(i).count);
        }
        return db.delete(tableName, selection.toString(), args);

    }
}
