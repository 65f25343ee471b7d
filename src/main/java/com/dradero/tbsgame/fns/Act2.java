/*
 * Callback taking two arguments and returning nothing, usable as a lambda target.
 */
package com.dradero.tbsgame.fns;

public interface Act2<A1, A2> {
    void run(A1 a1, A2 a2);
}
