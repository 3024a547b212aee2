package ashy.earl.common.task

sealed class Closure<R> : Task() {
    abstract fun call(): R

    /**
     * @param function Called with the result of [call], or the error it threw.
     */
    infix fun reply(function: (R?, Throwable?) -> Any): KtRarTask<R> {
        return KtRarTask(this, function)
    }

    /**
     * Reply with a callback and a release callback, for results that need to
     * be disposed of.
     *
     * @param function Called with the result of [call], or the error it threw.
     * @param release  Called with the result to dispose it.
     */
    fun replyWithRelease(function: (R?, Throwable?) -> Any, release: (R) -> Any): KtRarTask<R> {
        // Must be called on a thread that has a MessageLoop, or this throws. That caller's loop is
        // captured, unlike reply.
        val loop = MessageLoop.current()!!
        return KtRarTask(this, function, loop, release)
    }

    /**
     * Post this task to run on target loop.
     */
    infix fun runOn(loop: MessageLoop): Task {
        // Returns whatever postTask returns for this closure.
        return loop.postTask(this)
    }

}
