/*
 * Holds the service through a WeakReference from construction; get returns it, or null once it has
 * been garbage collected, so callers must check.
 */
package com.mivorio.dev706374.app743157;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to; weak, so a leaked binder keeps no service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<T>(service);
	}

	public T get() {
		return serviceReference.get();
	}
}
