package gartevel.jsoc;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Servizio che mostra le notifiche ricevute
 */

public class Notifiche extends FirebaseMessagingService {

    private SharedPreferences datiCondivisi;
    private NotificationManager mNotifica;  //variabile per le notifiche
    private NotificationCompat.Builder creaNotifica;    //variabile per la struttura della notifica
    private int mNotificaId; //variabile per il suo id unico

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        //Un messaggio di soli dati non ha niente da mostrare
        if (remoteMessage.getNotification() == null) {
            return;
        }
        creaNotifica = new NotificationCompat.Builder(
                    this, getString(R.string.default_notification_channel_id))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setSmallIcon(R.mipmap.ic_launcher_round).setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setColor(getResources().getColor(android.R.color.black));

        //creo una notifica unica cambiando il valore
        mNotificaId = (int) System.currentTimeMillis();
        mNotifica = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        //Creo con tutti i parametri insieme !!
        mNotifica.notify(mNotificaId, creaNotifica.build());

    }
    //distrutto il service
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ZZZZZZZZZZZZZZZZZZZZZZ:", "App distrutta");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ZZZZZZZZZZZZZZZZZZZZZZ:", "App creata");
        datiCondivisi = getSharedPreferences("accesso", MODE_PRIVATE);
        if (datiCondivisi.getString("app_aperta", "").equals("no")){
            ShortcutBadger.applyCount(this, 1);
        }
    }
}
