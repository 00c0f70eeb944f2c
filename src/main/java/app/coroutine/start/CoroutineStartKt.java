package app.coroutine.start;

import app.coroutine.ContinuationImpl;

import app.function.ComposableContent;

import app.core.KotlinUnit;
import app.core.Result;
import app.core.ResultKt;

import app.continuation.Continuation;

import app.resume.ContinuationsKt;

public abstract class CoroutineStartKt {
  /**
   * Creates the coroutine, routes it through its interceptor, and resumes it with Unit to start
   * it.
   */
  public static final void startCoroutine(ComposableContent block, Object receiver, Continuation completion) {
    try {
      Continuation intercepted = ContinuationImpl.intercepted(ContinuationImpl.createCoroutineUnintercepted(block, receiver, completion));
      ContinuationsKt.resume(intercepted, Result.wrap(KotlinUnit.INSTANCE));
    } catch (Throwable e) {
      // A failure while starting is passed to completion and then thrown again to the caller.
      resumeWithException(completion, e);
    }
  }

  /**
   * Restarts an existing continuation the same way, reporting failures to completion.
   */
  public static final void resumeDirect(Continuation coroutine, Continuation completion) {
    try {
      Continuation intercepted = ContinuationImpl.intercepted(coroutine);
      ContinuationsKt.resume(intercepted, Result.wrap(KotlinUnit.INSTANCE));
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  private static final void resumeWithException(Continuation completion, Throwable exception) {
    // Completion is told of the failure first, so it sees it even though the throw then leaves
    // this method.
    completion.resumeWith(Result.wrap(ResultKt.createFailure(exception)));
    // Never returns normally; the throw form keeps the compiler satisfied.
    throw rethrow(exception);
  }

  // lets a checked Throwable pass without a throws clause
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
