// Stand-in for Anko (org.jetbrains.anko, not served by any registry): runOnUiThread on any
// Context, and doAsync / uiThread / AnkoAsyncContext for work off the main thread.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

/** Runs [f] at once when called on the main thread, else posts it there. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (isMainThread()) f() else mainHandler.post { f() }
}

/** What a doAsync task runs in: it holds its receiver weakly, so a task does not keep it alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs [f] with the receiver on the main thread: at once when already there, else posted.
 * Returns false, running nothing, when the receiver is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (isMainThread()) f(ref) else mainHandler.post { f(ref) }
    return true
}

internal object BackgroundExecutor {
    // Daemon threads, so pending work does not keep the process from exiting.
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-async").apply { isDaemon = true }
    }
}

/**
 * Runs [task] on a background thread. A throwable from the task goes to [exceptionHandler] when
 * one is given, and is kept in the returned Future either way.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr)
            throw thr
        }
    }
}
