/*
 * Holds the state and level ints exactly as passed, with no range check; getSeatState hands it
 * out.
 */
package com.brasalia.fochica;

import java.io.Serializable;

/**
 * The adapter's seat state from its logical packet (2 is Alarm) and the alarm's level.
 */
public class SeatState implements Serializable {
    int state;
    int level;

    SeatState(int state, int level) {
        this.state = state;
        this.level = level;
    }
}
