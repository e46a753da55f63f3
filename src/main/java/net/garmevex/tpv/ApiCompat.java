/*
 * Static factories that each return a new framework object: a Notification.Builder tied to a
 * channel id, a NotificationChannel, and an AudioFocusRequest.Builder. Nothing is cached or shared
 * between calls.
 */
package net.garmevex.tpv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;

/**
 * Constructores de API 26+ agrupados en un solo sitio.
 */
public final class ApiCompat {

    public static Notification.Builder newNotificationBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * focusGain is passed through unchecked, for example AudioManager.AUDIOFOCUS_GAIN.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void noOp() {}
}
