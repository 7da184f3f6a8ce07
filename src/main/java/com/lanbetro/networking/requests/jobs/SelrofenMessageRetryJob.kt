package com.lanbetro.networking.requests.jobs

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenMessage
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Background message resend (Connectivity settings): once a network is available, every unsent
 * outgoing message of the active session is handed to the upload manager again. It does nothing
 * while SelrofenCore.enableBackgroundRetry is off or no session is active.
 */
class SelrofenMessageRetryJob : JobService() {

    private var retryDisposable: Disposable? = null

    override fun onStartJob(params: JobParameters): Boolean {
        if (!SelrofenCore.enableBackgroundRetry) {
            Timber.d("Background retry is disabled")
            return false
        }
        val session = SelrofenCore.coreContext.sessionManager.activeSession ?: return false

        retryDisposable = SelrofenCore.coreContext.messageRepository.getMessages(null)
            .filter { !it.isInbox && it.sentState == SelrofenMessage.SentState.UNSENT }
            .toList()
            .subscribeOn(Schedulers.io())
            .subscribe({ messages ->
                Timber.i("Retrying ${messages.size} unsent messages")
                messages.forEach {
                    session.messageUploadManager.resendMessage(it.vGroupId, it.id)
                }
                jobFinished(params, false)
            }, {
                Timber.e(it, "Unable to load unsent messages")
                jobFinished(params, true)
            })
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        retryDisposable?.dispose()
        // Stopped before it finished, so it runs again when the network is back.
        return true
    }

    companion object {
        private const val JOB_ID = 1300

        /**
         * Schedules one run of the job for when any network is connected. A job that is already
         * pending is replaced.
         */
        @JvmStatic
        fun schedule(context: Context, jobScheduler: JobScheduler) {
            val jobInfo = JobInfo.Builder(JOB_ID, ComponentName(context, SelrofenMessageRetryJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            val result = jobScheduler.schedule(jobInfo)
            Timber.d("Scheduled message retry job: ${result == JobScheduler.RESULT_SUCCESS}")
        }
    }
}
