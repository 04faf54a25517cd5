/*
 * Job entry point: runs exec. Returning true keeps the job alive until exec's callback calls
 * jobFinished without rescheduling.
 */
package com.bramerex.jobs

import android.app.job.JobParameters
import android.app.job.JobService

class AlarmLimitTimeJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        AlarmLimitTime("JOBSERVICE").exec(baseContext) { jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters?) = false


}
