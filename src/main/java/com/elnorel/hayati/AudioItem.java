/*
 * A plain holder of four strings fixed at construction; path is what the player loads and what
 * AudioService matches to find a track's index.
 */
package com.elnorel.hayati;

/**
 * One track of a playlist: its file or URL, title, description and track type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
