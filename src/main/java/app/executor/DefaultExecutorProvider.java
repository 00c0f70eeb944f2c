package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import app.concurrent.SerialExecutorImpl;

/**
 * Main-thread tasks are posted to the main looper; background tasks run one at a time through a
 * serial wrapper.
 */
public class DefaultExecutorProvider implements ExecutorProvider {

	final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final SerialExecutorImpl serialExecutor;
	private final Executor mainExecutor = new Executor() {
		@Override
		public void execute(Runnable command) {
			// Posting always defers the task, even when already on the main thread.
			mainHandler.post(command);
		}
	};

	/**
	 * The given executor runs the work; the wrapper only orders it.
	 */
	public DefaultExecutorProvider(Executor executor) {
		serialExecutor = new SerialExecutorImpl(executor);
	}

	@Override
	public Executor getMainExecutor() {
		return mainExecutor;
	}

	@Override
	public SerialExecutorImpl getSerialExecutor() {
		return serialExecutor;
	}
}
