package app.braravik.core.executor;

/**
 * The v2 stack's name for {@link braravik.executor.ExecutorFactory}.
 */
public class ExecutorFactory extends braravik.executor.ExecutorFactory {
}
