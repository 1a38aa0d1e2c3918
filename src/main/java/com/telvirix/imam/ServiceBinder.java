package com.telvirix.imam;

import android.os.Binder;

//The Binder that a service returns from onBind, through which a bound component gets the service itself.
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
