package com.ixrevia.core;

/**
 * A library the code needs is not on the class path.
 */
public class MissingDependencyException extends RuntimeException {
    public MissingDependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
