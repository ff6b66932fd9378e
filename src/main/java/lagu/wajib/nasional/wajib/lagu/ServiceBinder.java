package lagu.wajib.nasional.wajib.lagu;

import android.os.Binder;

/**
 * The binder a bound client gets from onBind, through which it reaches the service.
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
