// Stand-in for the NotifyUtil library (not served by any registry): the members this project
// calls, showing real notifications through the framework's NotificationManager.
package com.hss01248.notifyutil;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.hss01248.notifyutil.builder.MediaSoundBuilder;
import com.hss01248.notifyutil.builder.ProgressBuilder;

public class NotifyUtil {
    public static Context context;
    private static NotificationManager nm;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManager getNm() {
        return nm;
    }

    public static MediaSoundBuilder buildSundMedia(int id, int smallIcon, String title, String text, boolean sound) {
        return new MediaSoundBuilder(id, smallIcon, title, text, sound);
    }

    public static ProgressBuilder buildProgress(int id, int smallIcon, String title, int progress, int max, String text) {
        return new ProgressBuilder(id, smallIcon, title, progress, max, text);
    }

    /** Opens the given activity when the notification is tapped. */
    public static PendingIntent buildIntent(Class<?> activity) {
        Intent intent = new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
