/*
 * Runs one API request on mApiLoop, turning any thrown exception into the API's Error type, then
 * passes the outcome to mCallbackLoop, where the RetryHandle sees it before the client Callback
 * does. go() must be called to start the task; run() and callback() then execute on their two
 * loops and share mResult and mError. Cancellation is checked on both loops, and around the
 * posting step under the task's own lock.
 */
package ashy.earl.net

import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.Task
import ashy.earl.common.util.RetryPolicyBase

/**
 * Simple asynchronous task for API request.
 */
class ApiTask<Engine, Result, Error: Throwable>(
  private val mEngine: Engine,
  private val mApi: AbsApiBase<in Engine, out Result, out Error>,
  private val mCallback: Callback <Result, Error>,
  policy: RetryPolicyBase<Error>,
  private val mApiLoop: MessageLoop,
  private val mCallbackLoop: MessageLoop = MessageLoop.current()!!
) : Task() {

  private var mResult: Result? = null

  private var mError: Error? = null

  private val mRetryHandle: RetryHandle<Error> = RetryHandle<Error>(
    this, policy, mApi.method, policy
  )

  private val mCallbackRun: Task = object : Task() {
    public override fun run() {
      callback()
    }
  }

  /**
   * Dispatches the [ApiTask] to work.
   *
   * @return this [ApiTask]
   */
  fun go(): ApiTask< Engine, Result, Error> {
    mRetryHandle.markWorking()
    mApiLoop.postTask(this)
    return this
  }

  override fun run() {
    if (isCanceled) {
      return
    }
    // A retry must not see the error of the previous attempt.
    mError = null
    try {
      mResult = mApi.request(mEngine)
    } catch(e: Throwable) {
      // Failures never escape run(); the converted error is delivered through the callback loop
      // instead.
      mError = mApi.convertError(e)
    }
    synchronized(this) {
      if (isCanceled) {
        return
      }
      mCallbackLoop.postTask(mCallbackRun)
    }
  }

  override fun onCancel() {
    super.onCancel()
    synchronized(this) {
      if (isCanceled) {
        return
      }
      mCallbackRun.cancel()
      mRetryHandle.cancelRetry()
    }
  }

  private fun callback() {
    if (isCanceled) {
      return
    }
    if (mError != null) {
      // A true return skips the client callback for this attempt.
      if (mRetryHandle.markError(mError!!)) {
        return
      }
    } else {
      mRetryHandle.markOk()
    }
    // On success the client gets the result with a null error; on failure it gets the error along
    // with whatever mResult currently holds.
    mCallback.onResult(mResult, mError)
  }
}
