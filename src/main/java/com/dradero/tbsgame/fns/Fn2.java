/*
 * Function of two arguments returning a value, usable as a lambda target.
 */
package com.dradero.tbsgame.fns;

public interface Fn2<A1, A2, R> {
    R run(A1 a1, A2 a2);
}
