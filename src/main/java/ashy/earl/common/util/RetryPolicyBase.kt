/*
 * Base for retry policies tied to the thread that constructs them: maybeRetry and cancelRetry
 * first check that thread, then hand the task to the subclass's implementation.
 */
package ashy.earl.common.util

abstract class RetryPolicyBase<Error> {
    /**
     * Captured at construction, so any later call from another thread throws IllegalAccessError.
     */
    private val mCreateThread = Thread.currentThread()

    protected fun throwIfNotCreateThread() {
        if (Thread.currentThread() !== mCreateThread) {
            throw IllegalAccessError("This method must access in create thread[$mCreateThread], current is:${Thread.currentThread()}")
        }
    }

    internal fun maybeRetry(task: Retryable<in Error>, e: Error): Boolean {
        throwIfNotCreateThread()
        return maybeRetryImpl(task, e)
    }

    internal fun cancelRetry(task: Retryable<in Error>) {
        throwIfNotCreateThread()
        cancelRetryImpl(task)
    }

    protected abstract fun cancelRetryImpl(api: Retryable<in Error>)
    protected abstract fun maybeRetryImpl(api: Retryable<in Error>, e: Error): Boolean
}
