package ashy.earl.common.task

/**
 * 构造一个[KtRarTask].
 *
 * @param R Task执行任务得到的结果
 * @param mRun 执行任务，调用[Closure.call]执行任务.
 * @param mCallback 任务完成后的回调, 在[mCallbackLoop]中执行.
 * @param mCallbackLoop 回调消息循环，默认为当前消息循环.
 * @param mRelease 任务被取消时用来释放结果.
 * @param mReleaseLoop 执行[mRelease]的消息循环.
 */
class KtRarTask<R>(
        private val mRun: Closure<out R>,
        private val mCallback: ((R?, Throwable?) -> Any)?,
        private val mCallbackLoop: MessageLoop = MessageLoop.current()!!,
        private val mRelease: ((R) -> Any)? = null,
        private val mReleaseLoop: MessageLoop? = null
) : Task() {

    private var mResult: R? = null
    private var mError: Throwable? = null
    private var mCallbackTask: Task? = null

    /**
     * 运行异步任务.
     */
    override fun run() {
        // A task cancelled before it starts never calls mRun, posts no callback and has nothing to
        // release.
        if (this.isCanceled) {
            return
        }

        try {
            val res = this.mRun.call()
            // If cancelled while mRun ran, the new result goes to mRelease (on mReleaseLoop if
            // given, else on this thread) and no callback is posted.
            if (this.isCanceled) {
                if (this.mReleaseLoop != null) {
                    this.mReleaseLoop.postTask(Closure1(this.mRelease!!, res))
                } else {
                    this.mRelease?.invoke(res)
                }
                return
            }

            this.mResult = res
        } catch (e: Throwable) {
            this.mError = e
        }

        // This shares a lock with onCancel, so a cancel either finds mCallbackTask (cancelled
        // unless a release is due) or comes first; innerCallback then sees isCanceled if it runs.
        synchronized(this) {
            if (this.mCallback != null) {
                // Callback keeps the loop that ran this task; without mReleaseLoop, a late release
                // is posted back there.
                this.mCallbackTask = Callback(this, MessageLoop.current()!!)
                this.mCallbackLoop.postTask(this.mCallbackTask!!)
            }
        }
    }

    /**
     * [Task.run]执行完成后, 回调到[MessageLoop]中执行此方法.
     */
    private fun innerCallback(callLoop: MessageLoop) {
        // If cancelled after run finished, the result is released instead of delivered; an error
        // or null result has nothing to release.
        if (this.isCanceled) {
            val result = this.mResult
            if (this.mRelease != null && result != null) {
                val runnable = Closure1(this.mRelease, result)
                if (this.mReleaseLoop != null) {
                    this.mReleaseLoop.postTask(runnable)
                } else {
                    callLoop.postTask(runnable)
                }
            }

            return
        }

        // The callback gets either (result, null) or (null, error), never both.
        if (this.mError != null) {
            this.mCallback?.invoke(null, this.mError)
        } else {
            this.mCallback?.invoke(this.mResult, null)
        }
    }

    /**
     * 取消任务.
     */
    override fun onCancel() {
        super.onCancel()

        synchronized(this) {
            // A pending callback with a release to do still runs: innerCallback releases the result.
            this.mCallbackTask?.takeIf { this@KtRarTask.mRelease == null }?.run {
                this.cancel()
                this@KtRarTask.mCallbackTask = null
            }
        }
    }

    /**
     * [Task.run]执行完成后用来回调到[MessageLoop]线程的任务.
     */
    private class Callback<R> constructor(
            private val rar: KtRarTask<out R>, private val loop: MessageLoop
    ) : Task() {
        override fun run() {
            this.rar.innerCallback(this.loop)
        }
    }

}
