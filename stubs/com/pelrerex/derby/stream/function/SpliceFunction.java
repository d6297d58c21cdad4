package com.pelrerex.derby.stream.function;

import java.io.Serializable;

/**
 * Stand-in for the database's distributed function: one element in, one element out.
 */
public interface SpliceFunction<Op, From, To> extends Serializable {

    To call(From from) throws Exception;
}
