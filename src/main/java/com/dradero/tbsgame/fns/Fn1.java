/*
 * Function of one argument returning a value, usable as a lambda target.
 */
package com.dradero.tbsgame.fns;

public interface Fn1<A1, R> {
    R run(A1 a1);
}
