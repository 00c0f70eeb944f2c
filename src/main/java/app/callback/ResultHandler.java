package app.callback;

import app.result.Result;

/**
 * Result handler that carries a fixed low and high bound set at construction.
 */
public abstract class ResultHandler {

	public final int low;
	public final int high;

	public ResultHandler(int low, int high) {
		this.low = low;
		this.high = high;
	}

	public abstract void onResult(Result result);
}
