/*
 * Works for any service type T; service.get() returns null once the service has been collected, so
 * clients must check for null.
 */
package com.mivorio.dev781143.app1014473;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service back with
 * service.get(); the reference is weak so a connection left open does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }
}
