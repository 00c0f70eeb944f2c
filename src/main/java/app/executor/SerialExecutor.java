package app.executor;

import java.util.concurrent.Executor;

/**
 * Executor that can report whether it is currently running a task.
 */
public interface SerialExecutor extends Executor {
	boolean isExecuting();
}
