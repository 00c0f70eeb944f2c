package app.coroutine;

abstract class CoroutineBase extends CoroutineBaseImpl {
  /**
   * Returns the shared suspension marker that suspending calls return when they pause.
   */
  public static Object getCOROUTINE_SUSPENDED() {
    return CoroutineState.COROUTINE_SUSPENDED;
  }
}
