/*
 * A loader whose background work is one call of the service on the given operations.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.tapcrowd.app.utils.network.AsyncInputOperations;

/**
 * Runs one operation through a service in the background and delivers its result.
 */
public class AsyncOperationLoader<T> extends AsyncTaskLoader<T> {

    private final OperationService service;
    private final AsyncInputOperations operations;

    public AsyncOperationLoader(Context context, OperationService service, AsyncInputOperations operations) {
        super(context);
        this.service = service;
        this.operations = operations;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T loadInBackground() {
        // Null operations give a null result without calling the service. The cast is unchecked,
        // so a result of another type fails only where T is used.
        return operations == null ? null : (T) service.execute(operations);
    }
}
