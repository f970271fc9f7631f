// Stand-in for the NotifyUtil library (not served by any registry): a plain text notification,
// with or without the default sound, removed when tapped.
package com.hss01248.notifyutil.builder;

public class MediaSoundBuilder extends BaseBuilder {
    public MediaSoundBuilder(int id, int smallIcon, String title, String text, boolean sound) {
        super(id, smallIcon, title, sound);
        builder.setContentText(text).setAutoCancel(true);
    }
}
