package ashy.earl.net

/**
 * Base class for API request.
 *
 * @param Engine     the type you (the client) want to execute the request
 * @param Result     the type of the result
 * @param Error      the type of the exception to be thrown when an failure occurs
 * @param method     the unique method name of the request
 */
abstract class AbsApiBase < Engine, Result, Error > constructor(
  val method: String
) {

  /**
   * Converts the [Throwable] thrown from the API to the user defined exception type.
   *
   * @param e the [Throwable] thrown by the API
   * @return converted exception
   */
  abstract fun convertError(e: Throwable): Error

  /**
   * Implements the request.
   *
   * @param engine the engine which you wrote your business logic
   * @return the result of the request
   */
  abstract fun request(engine: Engine): Result?
}
