/*
 * Provides the two executors that line requests use: a background pool and the main thread.
 */
package tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object TaskExecutors {
    /** The background pool; its threads don't keep the process alive. */
    val shared: Executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /** Runs each task on the main looper. */
    val main: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
