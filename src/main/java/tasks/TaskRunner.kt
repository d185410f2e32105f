/*
 * Runs a Callable on a chosen executor and lets a callback receive its result or its error on
 * another executor.
 */
package tasks

import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.BiConsumer

object TaskRunner {
    /** When false, work meant for TaskExecutors.shared runs on [fallbackExecutor] instead. */
    var allowSharedExecutor = true
    /**
     * Each task gets a fresh daemon thread of its own.
     */
    val fallbackExecutor: Executor = Executor { Thread(it).apply { isDaemon = true }.start() }

    /**
     * supplyAsync runs the callable on the executor; an exception it throws completes the future
     * exceptionally instead of reaching the caller.
     */
    fun <T> submit(executor: Executor, callable: Callable<T>): Task<T> =
        Task(CompletableFuture.supplyAsync({ callable.call() }, executor))

    class Task<T>(private val future: CompletableFuture<T>) {
        /** Runs [callback] on [executor] with the answer, or with the error. */
        fun whenDone(callback: BiConsumer<in T?, in Throwable?>, executor: Executor) {
            // The callback gets (answer, null) on success or (null, error) on failure; the error
            // from a failed supplyAsync arrives wrapped in a CompletionException.
            future.whenCompleteAsync(callback, executor)
        }
    }
}
