package ashy.earl.common.util;

/**
 * Retry state a policy keeps on a {@link Retryable}.
 */
public interface RetryContext {
}
