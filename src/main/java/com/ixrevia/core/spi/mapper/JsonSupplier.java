package com.ixrevia.core.spi.mapper;

/**
 * Marks a provider of the JSON mapper.
 */
public interface JsonSupplier {
}
