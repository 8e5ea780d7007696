/*
 * Checks the push service from both sides. The manifest must route the Firebase messaging action
 * to Notifiche. A message with a title and text posts one notification, while an empty message
 * posts nothing. Creating the service broadcasts a badge count only when the saved app_aperta flag
 * is "no".
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The push service, started and handed a message as Google Play services would. */
public class NotificheTest extends Ospite {

    /**
     * Action that badge-aware launchers resolve; badge reads its count extra.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Test
    public void messaggioMostraLaNotifica() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the service as Play services would, limited to this package.
        List<ResolveInfo> servizi = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(Notifiche.class.getName(), servizi.get(0).serviceInfo.name);

        Notifiche servizio = Robolectric.buildService(Notifiche.class).create().get();
        servizio.onMessageReceived(new RemoteMessage("Nuovo evento", "Allenamento alle 21"));
        List<Notification> notifiche = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, notifiche.size());
        assertEquals("Nuovo evento", notifiche.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Allenamento alle 21", notifiche.get(0).extras.getString(Notification.EXTRA_TEXT));

        // An empty message adds no notification, so the count stays 1.
        servizio.onMessageReceived(new RemoteMessage());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    private static int badge() {
        // -1 means no badge broadcast was sent; when there are several, the last one wins.
        int conteggio = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BADGE.equals(i.getAction())) {
                conteggio = i.getIntExtra("badge_count", -1);
            }
        }
        return conteggio;
    }

    @Test
    public void badgeSoloAdAppChiusa() {
        Application app = RuntimeEnvironment.getApplication();
        // A launcher that resolves the badge action, so the broadcast has a target.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.launcher";
        launcher.activityInfo.name = "org.example.launcher.Badge";
        launcher.resolvePackageName = "org.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);

        // With the app marked open, creating the service sends no badge.
        accesso().edit().putString("app_aperta", "si").apply();
        Robolectric.buildService(Notifiche.class).create();
        assertEquals(-1, badge());
        accesso().edit().putString("app_aperta", "no").apply();
        Robolectric.buildService(Notifiche.class).create();
        assertEquals(1, badge());
    }
}
