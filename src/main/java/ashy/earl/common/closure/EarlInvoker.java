package ashy.earl.common.closure;

/**
 * Type of Method2_0's invoker field; nothing sets or reads it.
 */
public class EarlInvoker<Target> {
}
