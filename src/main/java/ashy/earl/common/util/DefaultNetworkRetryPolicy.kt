/*
 * Extends the default retry schedule so that retries follow connectivity reported by the shared
 * NetworkChangeHelper. Each api with a live retry context is kept in mRetrys. A failure while
 * online advances the schedule and posts a delayed retry, while a failure while offline only
 * cancels any pending retry and waits. When the network returns, each tracked idle api is retried
 * at once without advancing its schedule; when it drops, pending retries are cancelled but their
 * schedule level is kept. Subclasses decide through shouldRetry whether a given failure is retried
 * at all.
 */
package ashy.earl.common.util

import android.annotation.SuppressLint

@Suppress("MemberVisibilityCanPrivate", "CanBeParameter")
/**
 * 增加了网络状态监听的[DefaultRetryPolicy]
 */
abstract class DefaultNetworkRetryPolicy<Error> : DefaultRetryPolicy<Error>(), NetworkChangeHelper.NetworkListener {

    private val mRetrys = ArrayList<Retryable<in Error>>()

    @SuppressLint("StaticFieldLeak")
    private val mNetworkChangeHelper: NetworkChangeHelper = NetworkChangeHelper.get()

    /**
     * Registering during construction lets network changes reach the policy before any retry is
     * made.
     */
    init {
        this.mNetworkChangeHelper.addNetworkListener(this)
    }

    override fun cancelRetryImpl(api: Retryable<in Error>) {
        if (api.retryContext == null) {
            return
        }

        @Suppress("UNCHECKED_CAST")
        val retryContext = api.retryContext as RetryContextInner<Error>
        retryContext.stopRetry()
        api.retryContext = null
        this.mRetrys.remove(api)
    }

    override fun maybeRetryImpl(api: Retryable<in Error>, e: Error): Boolean {
        // If shouldRetry refuses, the context is stopped and dropped and the api leaves mRetrys, so
        // a later failure starts again at the 5-second policy.
        if (!this.shouldRetry(api, e)) {
            if (api.retryContext != null) {
                @Suppress("UNCHECKED_CAST")
                val retryContext = api.retryContext as RetryContextInner<Error>
                retryContext.stopRetry()
                api.retryContext = null
                this.mRetrys.remove(api)
            }
            return false
        }

        @Suppress("UNCHECKED_CAST")
        val retryContext = if (api.retryContext == null) {
            RetryContextInner(api).also {
                api.retryContext = it
                this.mRetrys.add(api)
            }
        } else {
            api.retryContext as RetryContextInner<Error>
        }

        // Offline failures don't advance the policy, so time spent without a network doesn't push
        // the api toward longer delays.
        if (this.mNetworkChangeHelper.hasActiveNetwork()) {
            retryContext.advancePolicy(e.toString())
            retryContext.makeRetry()
        } else {
            retryContext.cancelPendingRetry()
            logv("base", "maybe retry wait on network[$e] for ${api.tag}-${api.hashCode()}")
        }

        return true
    }

    override fun onNetworkChanged(hasActiveNetwork: Boolean, type: String?, name: String?) {
        if (hasActiveNetwork) {
            // Over a copy: an api whose retry ends ok at once leaves mRetrys inside this loop.
            for (api in ArrayList(this.mRetrys)) {
                // An api with working set, or whose context was already cleared, gets no immediate
                // retry.
                if (api.working || api.retryContext == null) {
                    continue
                }

                @Suppress("UNCHECKED_CAST")
                val retryContext = api.retryContext as RetryContextInner<Error>
                retryContext.retryNow()
            }
        } else {
            // Only pending delayed retries are cancelled; contexts stay in mRetrys, so
            // reconnecting retries them at their current level.
            for (retryContext in this.mRetrys.filter { it.retryContext != null }.map {
                @Suppress("UNCHECKED_CAST")
                it.retryContext as RetryContextInner<Error>
            }) {
                retryContext.cancelPendingRetry()
            }
        }
    }

    /**
     * [maybeRetryImpl]会调用此方法判断是否需要提交重试.
     */
    abstract fun shouldRetry(api: Retryable<in Error>, e: Error): Boolean

}
