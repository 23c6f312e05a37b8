package loaders;

import com.tapcrowd.app.utils.network.AsyncInputOperations;

/**
 * Runs the operations of an {@link AsyncOperationLoader}, off the main thread.
 */
public interface OperationService {

    /** The operation's result, or null when it failed. */
    Object execute(AsyncInputOperations operations);
}
