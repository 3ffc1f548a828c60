/*
 * Lets a client bound to a local service in the same process reach the service object through
 * getService.
 */
package com.galberia.gusanishawimbognako;

import android.os.Binder;

/**
 * <p>
 * A binder that hands a bound client the service itself.
 * </p>
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(final T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
