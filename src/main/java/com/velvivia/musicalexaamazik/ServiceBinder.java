/*
 * Wraps a service in a Binder through a weak reference, so a local client can reach the service
 * object after binding without keeping it alive.
 */
package com.velvivia.musicalexaamazik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so serviceRef.get() may yield
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
