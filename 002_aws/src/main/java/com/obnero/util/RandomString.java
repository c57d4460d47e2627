/*
 * Builds strings of a fixed length by drawing each character from the symbol array with the
 * supplied Random, reusing one buffer.
 */
package com.obnero.util;

import java.util.Random;

/**
 * Random strings of a given length over a given set of symbols
 */
public class RandomString {

    private final Random random;
    private final char[] symbols;
    /**
     * The buffer is shared by every call, so an instance must not be used by several threads at
     * once.
     */
    private final char[] buffer;

    public RandomString(int length, Random random, String symbols) {
        // With a single symbol every string would be identical, hence the minimum of two.
        if (length < 1 || symbols.length() < 2) {
            throw new IllegalArgumentException("A random string needs a length of 1 or more and 2 symbols or more");
        }
        this.random = random;
        this.symbols = symbols.toCharArray();
        this.buffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = symbols[random.nextInt(symbols.length)];
        }
        return new String(buffer);
    }
}
