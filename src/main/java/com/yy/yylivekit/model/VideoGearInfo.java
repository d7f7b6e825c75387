/*
 * Holds one gear with value equality, so it can key the map that
 * LiveInfo.streamsForCurrentProperties builds.
 */
package com.yy.yylivekit.model;

/**
 * A video gear (quality step) as offered to viewers.
 */
public class VideoGearInfo {
    public final int gear;
    public final String name;
    public final int seq;
    public final int rate;

    public VideoGearInfo(int gear, String name, int seq, int rate) {
        this.gear = gear;
        this.name = name;
        this.seq = seq;
        this.rate = rate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoGearInfo that = (VideoGearInfo) o;
        // All four fields take part. name must not be null, or equals and hashCode throw
        // NullPointerException.
        return gear == that.gear && seq == that.seq && rate == that.rate && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Folds the fields with the multiplier 31. Gear 1, seq 2 and rate 3 give ((31 + h) * 31 +
        // 2) * 31 + 3, where h is name.hashCode(). Overflow wraps as int arithmetic does.
        return ((gear * 31 + name.hashCode()) * 31 + seq) * 31 + rate;
    }

    @Override
    public String toString() {
        return "VideoGearInfo{" + gear + ", " + name + ", seq=" + seq + ", rate=" + rate + "}";
    }
}
