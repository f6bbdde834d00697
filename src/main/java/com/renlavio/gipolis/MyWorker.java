/*
 * Defines the WorkManager job that scheduleJob in the messaging service enqueues; doWork only logs
 * a line and returns success, so WorkManager never retries a run.
 */
package com.renlavio.gipolis;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Handle long-running messages in a scheduled job via WorkManager's worker.
 */
public class MyWorker extends Worker {

    private static final String TAG = "MyWorker";

    public MyWorker(Context context, WorkerParameters parms) {
        super(context, parms);
    }

    @Override
    public Result doWork() {

        Log.d(TAG, "Performing long running task in scheduled job");

        return Result.success();
    }

}
