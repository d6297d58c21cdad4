package com.pelrerex.concurrent;

/**
 * Stand-in for the analytics server's clock. The backup job does not read it.
 */
public interface Clock {
}
