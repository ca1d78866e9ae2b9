/*
 * Holds the shared pieces that insert tasks use: a bounded thread pool, one record DAO and an
 * atomic insert counter. Tasks reach the tag, DAO and counter directly through their owner
 * reference.
 */
package com.tornerel.tax.c.executor;

import android.util.Log;

import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.c.executor.database.RecordDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *	Thread pool executor.
 */
public class TaskExecutor {
    public final String tag = Decryptor.decrypt(new byte[]{
            
    }, new byte[]{
          });
    public ExecutorService executor;
    public RecordDao dao;
    public AtomicInteger taskCount = new AtomicInteger();

    public TaskExecutor() {
        // setup thread pool
        executor = new ThreadPoolExecutor(4,
                8,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(200),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // Rejected tasks are only logged and dropped, so their messages are never
                        // inserted.
                        Log.e(tag, Decryptor.decrypt(new byte[]{
                              
                        },
                                new byte[]{
                                      }));
                    }
                });
        // Creating the DAO here means TorneRelAds must already hold a context when a TaskExecutor
        // is constructed.
        dao = new RecordDao();
    }

    /**
     * RecordDao.delete matches rows by the count field of each entry.
     */
    public static class TaskInfo {
        public int count;
        public String message;
    }
}
