package com.ixrevia.core.spi.mapper;

import com.ixrevia.core.MissingDependencyException;
import com.google.a.e;

import java.util.concurrent.Callable;

public class GsonProvider implements JsonSupplier
{

  private final Callable gsonFactory;

  public GsonProvider()
  {
      // The class is probed first so that a missing dependency fails here with
      // MissingDependencyException, not later when the factory is called.
      try {
        Class.forName("com.google.a.e");
        gsonFactory = new Callable<e>() {
          @Override
          public e call() {
            return createGson();
          }

          public e createGson() {
            return new e();
          }
        };
      } catch (ClassNotFoundException e) {
        throw new MissingDependencyException("Gson not found on path", e);
      }
    }

}
