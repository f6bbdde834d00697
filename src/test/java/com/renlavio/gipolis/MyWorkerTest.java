/*
 * Runs MyWorker through WorkManager itself and checks that its work ends as SUCCEEDED.
 */
package com.renlavio.gipolis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyWorkerTest {

    @Test
    public void workManagerRunsTheWorkerToSuccess() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Installs a WorkManager whose executors run each task at once on the calling thread, so
        // enqueue has run the worker by the time it returns and the state read below is final.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, new Configuration.Builder()
                .setExecutor(Runnable::run).setDefaultProcessName(ctx.getPackageName()).build(),
                new WorkManagerTaskExecutor(Runnable::run), true));
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();

        WorkManager.getInstance(ctx).enqueue(work);
        // Lets anything WorkManager posted to the main looper run before the state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(work.getId()).get().getState());
    }
}
