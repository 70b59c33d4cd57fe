/*
 * Lets a bound client reach its local service through a weak reference.
 */
package com.prilezo.spanish.audio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service weakly so that a client
 * that outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
  /**
   * get() returns null once the service has been collected, so clients must check it.
   */
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
