package com.lansavio.push;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * A job service whose work is done at once, in startProcessing, when the job starts.
 */
public abstract class PBJobServiceBase extends JobService {

    abstract void startProcessing(JobService jobService, JobParameters params);

    @Override
    public boolean onStartJob(JobParameters params) {
        startProcessing(this, params);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
