package com.pelrerex.access.api;

/**
 * Stand-in for the database's table descriptor type.
 */
public interface TableDescriptor {
}
