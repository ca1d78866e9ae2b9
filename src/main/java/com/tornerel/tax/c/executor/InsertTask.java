/*
 * Runnable that writes one message through its owner's DAO and then logs the owner's running
 * insert count.
 */
package com.tornerel.tax.c.executor;

import android.util.Log;

import com.tornerel.tax.crypto.Decryptor;

public class InsertTask implements Runnable {
    public final TaskExecutor owner;
    public final String message;

    public InsertTask(TaskExecutor owner, String msg) {
        this.owner = owner;
        this.message = msg;
    }

    @Override
    public void run() {
        try {
            // insert into db
            Log.d(owner.tag, 
                  Decryptor.decrypt(new byte[]{}, new byte[]{
                        88, 75}) + message);
            // The counter is bumped only after insert returns without throwing. A thrown failure
            // skips it, but a failed SQLite insert that returns -1 is still counted.
            owner.dao.insert(message);
            Log.d(owner.tag, 
                  Decryptor.decrypt(new byte[]{}, new byte[]{
                        71, -53}) + owner.taskCount.incrementAndGet());
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
