/*
 * Checks push messaging end to end under Robolectric. GCM.Register must start the registration
 * service, and running that service must set GCM.Token and save it in the default preferences. A
 * message delivered to the listener service must then post a notification whose title, text and
 * tap target are asserted.
 */
package com.zalsaria.pushno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Push: GCM.Register with the registration service it starts, and a message given to the listener service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void registerYieldsTokenAndMessageShowsNotificationOpeningGame() throws Exception {
        // LocalBroadcastManager keeps the Application of the first test that used it
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes LocalBroadcastManager rebuild for this test's
        // Application, so broadcasts from the service reach it.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Reset so that the length check below proves this registration set the token.
        GCM.Token = null;
        GCM.Register(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        // Runs what the service posted to the main looper before the token is read.
        ShadowLooper.idleMainLooper();
        assertTrue(GCM.Token.length() > 0);
        assertEquals(GCM.Token, PreferenceManager.getDefaultSharedPreferences(app).getString(Preferences.TOKEN, null));

        Bundle data = new Bundle();
        data.putString("message", "The event starts now");
        // Delivers a message straight to the listener service; its "message" value must become the
        // notification text.
        Robolectric.buildService(MGGcmListenerService.class).create().get().onMessageReceived("sender", data);
        // The push notification is expected under ID 0.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Orbit Saga", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The event starts now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open the game's native activity.
        assertEquals("com.zalsaria.scarlet.ScarletNativeActivity",
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
