/*
 * Retries an ApiTask by calling go again, skipping a task already canceled; tag and policy go to
 * the Retryable base.
 */
package ashy.earl.net

import ashy.earl.common.util.RetryPolicyBase
import ashy.earl.common.util.Retryable

/**
 * The [Retryable] of an [ApiTask]: a retry dispatches the task again.
 *
 * @param retryPolicy the same policy as [policy]; ApiTask passes it twice.
 */
class RetryHandle<Error>(
  private val mTask: ApiTask<*, *, *>,
  @Suppress("UNUSED_PARAMETER") retryPolicy: RetryPolicyBase<Error>,
  tag: String,
  policy: RetryPolicyBase<Error>
) : Retryable<Error>(tag, policy) {

  override fun retryImpl() {
    if (!mTask.isCanceled) mTask.go()
  }
}
