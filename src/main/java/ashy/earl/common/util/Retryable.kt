package ashy.earl.common.util

/**
 * brief: 用作标识或者操作api的标示
 */
abstract class Retryable<Error>(val tag: String, private val mPolicy: RetryPolicyBase<Error>) {
    internal var retryContext: RetryContext? = null
    internal var working: Boolean = false

    /**
     * api 开始工作时，和 [markError][markError] /
     * [markOk][markOk] /
     * [cancelRetry][cancelRetry] 配对使用, 用于维护api的状态变化
     */
    fun markWorking() {
        // markWorking must alternate with markError or markOk, so a second call before them throws.
        if (working) {
            throw IllegalStateException("markWorking by already working!!! - $this")
        }

        working = true
    }

    /**
     * @return true 即将准备下一次重试
     */
    fun markError(e: Error): Boolean {
        if (!working) {
            throw IllegalStateException("markError by not working!!! - $this")
        }

        // Cleared before asking the policy, so a retry() started from inside maybeRetry passes its
        // working check instead of throwing.
        working = false
        return mPolicy.maybeRetry(this, e)
    }

    fun markOk() {
        if (!working) {
            throw IllegalStateException("markOk by not working!!! - $this")
        }
        working = false

        mPolicy.cancelRetry(this)
    }


    fun cancelRetry() {
        if (!working) {
            // 当api没有工作时，不做任何操作
            return
        }
        mPolicy.cancelRetry(this)
    }

    /**
     * 执行重试，api 正在工作时调用会抛出异常.
     */
    internal fun retry() {
        if (working) {
            throw IllegalStateException("retry by working!!! - $this")
        }
        retryImpl()
    }

    protected abstract fun retryImpl()
}
