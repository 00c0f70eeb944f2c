package app.callback;

import app.result.Result;

/**
 * Receives a finished result; implementations decide which thread they run on.
 */
public interface ResultCallback {
	void onResult(Result result);
}
