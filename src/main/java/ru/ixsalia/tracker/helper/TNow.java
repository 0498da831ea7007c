/*
 * Values holds the clock reading taken at construction. AddSeconds and AddMinutes read the current
 * clock on each call and return epoch milliseconds.
 */
package ru.ixsalia.tracker.helper;

public class TNow {
    public long Values;

    public TNow() {
        this.Values = System.currentTimeMillis();
    }

    public long AddSeconds(int second) {
        return System.currentTimeMillis() + second * 1000;
    }

    public long AddMinutes(int minutes) {
        return System.currentTimeMillis() + minutes * 60000;
    }

    public int Hour() {
        return 0;
    }

    public int Second() {
        return 0;
    }
}
