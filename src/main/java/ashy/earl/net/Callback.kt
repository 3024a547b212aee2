/*
 * One method takes both outcomes; check which argument is non-null.
 */
package ashy.earl.net

/**
 * Result of an [ApiTask]: either (result, null) or (null, error).
 */
interface Callback<Result, Error> {
  fun onResult(result: Result?, error: Error?)
}
