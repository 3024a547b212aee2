/*
 * Never retries: maybeRetryImpl returns false and cancelling has nothing to undo.
 */
package ashy.earl.common.util

/**
 * 重试策略: 禁止重试.
 */
class NoRetry<Error> : RetryPolicyBase<Error>() {
    override fun maybeRetryImpl(api: Retryable<in Error>, e: Error): Boolean {
        return false
    }

    override fun cancelRetryImpl(api: Retryable<in Error>) {
    }


}
