/*
 * Schedules retries of a failed Retryable with delays that grow in steps: 5 seconds, then 1, 5 and
 * 30 minutes. Each api gets one RetryContextInner, created lazily and kept on api.retryContext.
 * Every failure advances its policy and posts a delayed retry on the message loop of the thread
 * that created the context. Cancelling stops the context and clears it from the api, so the next
 * failure starts over at 5 seconds.
 */
package ashy.earl.common.util

import android.annotation.SuppressLint
import ashy.earl.common.task.Closure0
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.Task

/**
 * 默认重试策略: 失败后5秒重试.如果重试N次后还失败,则逐步采用更长的间隔.
 */
open class DefaultRetryPolicy<Error> : RetryPolicyBase<Error>() {

    /**
     * Always accepts the retry; the cast assumes any existing context was made by this policy.
     */
    override fun maybeRetryImpl(api: Retryable<in Error>, e: Error): Boolean {
        @Suppress("UNCHECKED_CAST")
        val retryContext = if (api.retryContext == null) {
            RetryContextInner(api).also { api.retryContext = it }
        } else {
            api.retryContext as RetryContextInner<Error>
        }

        retryContext.advancePolicy(e.toString())
        retryContext.makeRetry()
        return true
    }

    override fun cancelRetryImpl(api: Retryable<in Error>) {
        if (api.retryContext == null) {
            return
        }

        // A retry already scheduled is cancelled with the context.
        (api.retryContext as RetryContextInner<*>).stopRetry()
        api.retryContext = null
    }

    class RetryContextInner<Error>(private val mRetry: Retryable<in Error>) : RetryContext {

        companion object {
            /** 不重试 */
            const val POLICY_NONE = 0
            /** 5秒后重试 */
            const val POLICY_5_SECOND_LATER = 1
            /** 1分钟后重试 */
            const val POLICY_1_MINUTE_LATER = 2
            /** 5分钟后重试 */
            const val POLICY_5_MINUTE_LATER = 3
            /** 30分钟后重试 */
            const val POLICY_30_MINUTE_LATER = 4

            /**
             * Retries allowed at each level before moving on: 10 at 5 seconds, 20 at 1 minute, 30
             * at 5 minutes; after Int.MAX_VALUE - 100 at 30 minutes the cycle restarts at 5
             * seconds.
             */
            const val MAX_COUNT_5_SECOND = 10
            const val MAX_COUNT_1_MINUTE = 20
            const val MAX_COUNT_5_MINUTE = 30
            const val MAX_COUNT_30_MINUTE = Int.MAX_VALUE - 100

            @Suppress("DEPRECATION")
            @SuppressLint("SwitchIntDef")
            private fun policyToString(@Policy policy: Int): String {
                return when (policy) {
                    POLICY_NONE -> "none"
                    POLICY_5_SECOND_LATER -> "5-second"
                    POLICY_1_MINUTE_LATER -> "1-minute"
                    POLICY_5_MINUTE_LATER -> "5-minute"
                    POLICY_30_MINUTE_LATER -> "30-minute"
                    else -> "unknow-$policy"
                }
            }
        }

        @Retention(AnnotationRetention.SOURCE)
        annotation class Policy

        /**
         * Captured at construction, so the creating thread must have a current MessageLoop or the
         * !! throws.
         */
        private val mPolicyLoop = MessageLoop.current()!!
        /**
         * Held once so every posted Closure0 wraps the same bound reference to retry.
         */
        private val retryFun = this::retry

        @Policy
        private var mCurrentPolicy = POLICY_NONE
        private var mRetryCount = 0
        private var mRetryPendingTask: Task? = null

        internal fun stopRetry() {
            this.mCurrentPolicy = POLICY_NONE
            this.mRetryCount = 0
            this.cancelPendingRetry()
        }

        internal fun cancelPendingRetry() {
            if (this.mRetryPendingTask == null) {
                return
            }

            this.mRetryPendingTask!!.cancel()
            this.mRetryPendingTask = null
        }

        /**
         * mRetryCount is the retry number within the current level. Example: the first call moves
         * NONE to 5-second with count 1, and calls two to ten stay at 5 seconds. The eleventh call
         * makes the count 11, which is above MAX_COUNT_5_SECOND, so the count resets to 1 and the
         * policy becomes 1-minute.
         */
        internal fun advancePolicy(reason: String) {
            // These keep the old values only for the log line below.
            var policy = this.mCurrentPolicy
            var count = this.mRetryCount++

            when (this.mCurrentPolicy) {
                POLICY_NONE -> this.mCurrentPolicy = POLICY_5_SECOND_LATER
                POLICY_5_SECOND_LATER -> if (this.mRetryCount > MAX_COUNT_5_SECOND) {
                    this.mRetryCount = 1
                    this.mCurrentPolicy = POLICY_1_MINUTE_LATER
                }
                POLICY_1_MINUTE_LATER -> if (this.mRetryCount > MAX_COUNT_1_MINUTE) {
                    this.mRetryCount = 1
                    this.mCurrentPolicy = POLICY_5_MINUTE_LATER
                }
                POLICY_5_MINUTE_LATER -> if (this.mRetryCount > MAX_COUNT_5_MINUTE) {
                    this.mRetryCount = 1
                    this.mCurrentPolicy = POLICY_30_MINUTE_LATER
                }
                POLICY_30_MINUTE_LATER -> if (this.mRetryCount > MAX_COUNT_30_MINUTE) {
                    this.mRetryCount = 1
                    this.mCurrentPolicy = POLICY_5_SECOND_LATER
                }
            }

            L.w("base", "advancePolicy[$reason]" +
                    " for ${this.mRetry.tag}-${this.mRetry.hashCode()}: " +
                    "${policyToString(policy)}($count) -> " +
                    "${policyToString(this.mCurrentPolicy)}(${this.mRetryCount})")
        }

        /**
         * Cancelling first keeps at most one delayed retry pending per context.
         */
        internal fun makeRetry() {
            this.cancelPendingRetry()
            this.mRetryPendingTask = this.mPolicyLoop.postTaskDelayed(
                    Closure0(this.retryFun), getRetryDelay(this.mCurrentPolicy))
        }

        /**
         * Used on reconnect: it drops the scheduled retry so the api isn't retried twice, and
         * leaves the policy level unchanged.
         */
        internal fun retryNow() {
            this.cancelPendingRetry()
            this.mRetry.retry()
        }

        /**
         * Runs from the delayed task. The reference is cleared first because that task has already
         * fired, so a new failure reported during mRetry.retry schedules afresh.
         */
        private fun retry() {
            this.mRetryPendingTask = null
            this.mRetry.retry()
        }

        @SuppressLint("SwitchIntDef")
        private fun getRetryDelay(@Policy policy: Int): Long {
            return when (policy) {
                POLICY_NONE -> 0L
                POLICY_5_SECOND_LATER -> 5000L
                POLICY_1_MINUTE_LATER -> 60000L
                POLICY_5_MINUTE_LATER -> 300000L
                POLICY_30_MINUTE_LATER -> 1800000L
                else -> 5000L
            }
        }

    }

}
