package com.dranotia.util;

import java.text.NumberFormat;

/**
 * A size in bytes, shown in the largest unit (bytes, KB, MB, GB, TB) in which it is at least one,
 * with the given number of fraction digits. The scale multiplies the byte count first.
 */
public class StorageSize {
    static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    long _bytes;
    int _fractionDigits;
    double _scale;

    public StorageSize(long bytes, int fractionDigits, double scale) {
        _bytes = bytes;
        _fractionDigits = fractionDigits;
        _scale = scale;
    }

    /** For example 1536 bytes with one fraction digit gives "1.5 KB". */
    public String getNormalizedString() {
        double value = _bytes * _scale;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(unit == 0 ? 0 : _fractionDigits);
        format.setMinimumFractionDigits(0);
        return format.format(value) + " " + UNITS[unit];
    }

    public String toString() {
        return getNormalizedString();
    }
}
