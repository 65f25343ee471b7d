/*
 * Callback taking one argument and returning nothing, usable as a lambda target.
 */
package com.dradero.tbsgame.fns;

public interface Act1<A1> {
    void run(A1 a1);
}
