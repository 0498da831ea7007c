package ru.ixsalia.tracker.helper;

import android.content.Context;

public class TBitConverter {
    public TBitConverter(Context context) {
    }

    /**
     * Whole number in an NMEA field ("1", "08"). An empty field, or a slot not filled yet, gives 0:
     * TGPS reads these outside any try block.
     */
    public int str2Int(String value) {
        if (value == null || value.trim().isEmpty())
            return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
