package did.chicapps.beckyg;

import android.os.Binder;

/**
 * Hands the service it is made with to a client bound in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
