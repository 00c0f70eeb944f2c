package app.coroutine;

public abstract class ContinuationImpl extends CoroutineBase {
}
