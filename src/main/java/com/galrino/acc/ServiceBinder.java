/*
 * Generic over the service type, so a client reads the bound service as its own type, with no
 * cast, once get() is checked for null.
 */
package com.galrino.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. It holds only a weak reference, so a
 * bound client never keeps a destroyed service alive; get() may therefore return null.
 */
public class ServiceBinder<S> extends Binder
{
   public final WeakReference<S> serviceReference;

   public ServiceBinder(S service)
   {
      serviceReference = new WeakReference<>(service);
   }
}
