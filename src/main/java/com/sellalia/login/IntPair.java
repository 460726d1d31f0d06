/*
 * Holds two ints with getters only. The one-argument constructor leaves second at its default of
 * 0.
 */
package com.sellalia.login;

public class IntPair {
    private int first = 0;
    private int second;

    public IntPair(int first) {
        this.first = first;
    }

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
