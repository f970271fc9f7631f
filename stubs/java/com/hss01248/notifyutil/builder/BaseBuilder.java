// Stand-in for the NotifyUtil library (not served by any registry): the part its two builders
// share, a framework Notification.Builder on a NotificationChannel (API 26+), shown by show().
package com.hss01248.notifyutil.builder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.hss01248.notifyutil.NotifyUtil;

public class BaseBuilder {
    protected final int id;
    protected final Notification.Builder builder;

    protected BaseBuilder(int id, int smallIcon, String title, boolean sound) {
        this.id = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = sound ? "notify_sound" : "notify_quiet";
            NotifyUtil.getNm().createNotificationChannel(new NotificationChannel(channel, sound ? "通知" : "静默通知",
                    sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(NotifyUtil.context, channel);
        } else {
            builder = new Notification.Builder(NotifyUtil.context);
            if (sound) builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        builder.setSmallIcon(smallIcon).setContentTitle(title).setWhen(System.currentTimeMillis());
    }

    public BaseBuilder setBigIcon(int drawableRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setLargeIcon(Icon.createWithResource(NotifyUtil.context, drawableRes));
        }
        return this;
    }

    public BaseBuilder setContentIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public void show() {
        NotifyUtil.getNm().notify(id, builder.build());
    }
}
