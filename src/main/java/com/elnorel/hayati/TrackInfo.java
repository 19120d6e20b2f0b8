/*
 * An immutable holder of three strings; the year is kept as text rather than as a number.
 */
package com.elnorel.hayati;

/**
 * The metadata read from a track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
