package app.executor;

import java.util.concurrent.Executor;

public interface ExecutorProvider {
	Executor getMainExecutor();

	SerialExecutor getSerialExecutor();

	/**
	 * Convenience that always routes the task through the serial executor.
	 */
	default void executeOnSerial(Runnable task) {
		getSerialExecutor().execute(task);
	}
}
