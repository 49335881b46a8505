/*
 * Bundles an item's index with its optional info and reading; either may be null and is then not
 * shown.
 */
package com.brasalia.fochica;

import java.io.Serializable;

public class SeatItem implements Serializable {
    int index;
    SeatInfo info;
    SeatReading reading;
    SeatItem(int index, SeatInfo info, SeatReading reading) {
        this.index = index;
        this.info = info;
        this.reading = reading;
    }
}
