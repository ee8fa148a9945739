/*
 * Checks during construction that Gson can be loaded and then keeps a Callable that builds a new
 * Gson on every call. If Gson is absent, the constructor throws MissingDependencyException
 * instead.
 */
package com.ixrevia.core.spi.mapper;

import com.ixrevia.core.MissingDependencyException;
import com.google.gson.Gson;

import java.util.concurrent.Callable;

public class GsonProvider implements JsonSupplier
{

  private final Callable gsonFactory;

  public GsonProvider()
  {
      try {
        // Class.forName loads the class here, so a missing Gson fails at construction time.
        Class.forName("com.google.gson.Gson");
        gsonFactory = new Callable<Gson>() {
          @Override
          public Gson call() {
            return createGson();
          }

          public Gson createGson() {
            return new Gson();
          }
        };
      } catch (ClassNotFoundException e) {
        throw new MissingDependencyException("Gson not found on path", e);
      }
    }

}
