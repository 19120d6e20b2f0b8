package com.elnorel.hayati;

import android.app.Activity;

/**
 * The player screen. (Outline: filled in with the start issue.)
 */
public class Audioplayer_1588447289_554db2c1ae extends Activity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;
    String loadErrorMessage;

    static void onTrackLookupLoaded(Audioplayer_1588447289_554db2c1ae owner, AudioItem item, LoadResult result) {
    }

    static void cancelRetrieveInfo(Audioplayer_1588447289_554db2c1ae owner) {
    }

    static void updateTrackInfo(Audioplayer_1588447289_554db2c1ae owner) {
    }

    static void prepareTrackInfoDialog(Audioplayer_1588447289_554db2c1ae owner) {
    }
}
