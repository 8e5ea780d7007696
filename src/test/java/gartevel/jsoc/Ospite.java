package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Date;
import java.util.concurrent.Callable;

import notifiche.ServerNotifiche;

/** The host's part for the tests: a fresh install, media for the sounds, time, taps and toasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class Ospite {

    static final String PASSWORD = "segreta1";

    DatabaseReference radice;
    DatabaseReference dati;

    @Before
    public void nuovaInstallazione() {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        radice = FirebaseDatabase.getInstance().getReference();
        dati = radice.child("Z_JSOC");
        ShadowMediaPlayer.setMediaInfoProvider(sorgente -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static void attendi(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    static void finche(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call()) {
                return;
            }
            if (System.currentTimeMillis() > fine) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    /** The texts of the toasts shown so far, oldest first. */
    static List<String> toasts() {
        List<String> testi = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            testi.add(testo(t.getView()));
        }
        return testi;
    }

    static String ultimoToast() {
        List<String> testi = toasts();
        return testi.isEmpty() ? null : testi.get(testi.size() - 1);
    }

    private static String testo(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = testo(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void scrivi(Activity a, int id, String testo) {
        ((EditText) a.findViewById(id)).setText(testo);
    }

    static void tocca(Activity a, int id) {
        tocca(a.findViewById(id));
    }

    /** A tap as the user makes it: only on a view that is on screen and clickable. */
    static void tocca(View v) {
        assertTrue("view not on screen", v.isShown());
        assertTrue("view not clickable", v.isClickable());
        v.performClick();
        attendi(100);
    }

    /** The row that a list shows at the given place, top first. */
    static View riga(Activity a, int lista, int i) {
        return ((ViewGroup) a.findViewById(lista)).getChildAt(i);
    }

    /** The user leaves the app with Home and comes back to the same screen. */
    static void esciERientra(Activity a) {
        Instrumentation strumento = new Instrumentation();
        strumento.callActivityOnPause(a);
        strumento.callActivityOnStop(a);
        strumento.callActivityOnRestart(a);
        strumento.callActivityOnStart(a);
        strumento.callActivityOnResume(a);
        attendi(500);
    }

    static void indietro(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        attendi(500);
    }

    /** Opens Home's menu from the name, through its animations. */
    static void apriMenu(Home h) {
        tocca(h, R.id.tvBtnNome_home);
        attendi(1000);
        assertTrue(h.findViewById(R.id.swMenu_home).isShown());
    }

    /** Opens the screen that a button of Home's menu starts. */
    static <T extends Activity> T dalMenu(Home h, int bottone, Class<T> classe) {
        apriMenu(h);
        tocca(h, bottone);
        attendi(1000);
        return seguente(h, classe);
    }

    /** The text of each row that a list shows, top to bottom. */
    static List<String> righe(Activity a, int id) {
        ViewGroup lista = a.findViewById(id);
        List<String> testi = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            testi.add(testo(lista.getChildAt(i)));
        }
        return testi;
    }

    static HashMap<String, Object> mappa(Object... chiaviEValori) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < chiaviEValori.length; i += 2) {
            m.put((String) chiaviEValori[i], chiaviEValori[i + 1]);
        }
        return m;
    }

    static String anno() {
        return new SimpleDateFormat("yyyy").format(new Date());
    }

    static void serverAcceso() throws Exception {
        ServerNotifiche.start(Integer.getInteger("notifiche.port", 18089));
    }

    static String testoDi(Activity a, int id) {
        return testoDi(a.getWindow().getDecorView(), id);
    }

    static String testoDi(View dentro, int id) {
        return ((TextView) dentro.findViewById(id)).getText().toString();
    }

    /** The value at the reference, read through the database's own API: a String, a Map or null. */
    static Object valore(DatabaseReference ref) {
        final Object[] letto = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                letto[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        attendi(10);
        return letto[0];
    }

    /** How many value listeners the database holds: one per screen part that listens. */
    static int ascolti() throws Exception {
        Field campo = FirebaseDatabase.class.getDeclaredField("ascolti");
        campo.setAccessible(true);
        return ((List<?>) campo.get(FirebaseDatabase.getInstance())).size();
    }

    /** A team member as an admin would have made him: an account and his Utenti record. */
    String membro(String nome, String livello) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(nome.toLowerCase() + "@esempio.example", PASSWORD);
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        HashMap<String, String> utente = new HashMap<>();
        utente.put("attivo", "si");
        utente.put("livello", livello);
        utente.put("nome", nome);
        utente.put("password", PASSWORD);
        utente.put("email", nome.toLowerCase() + "@esempio.example");
        utente.put("telefono", "0");
        utente.put("uid", uid);
        dati.child("Utenti").child(uid).setValue(utente);
        return uid;
    }

    /** Welcome after its splash, with the login form shown. */
    static ActivityController<Welcome> welcome() {
        ActivityController<Welcome> c = Robolectric.buildActivity(Welcome.class).setup();
        attendi(4500);
        return c;
    }

    /** Welcome after the user typed the name and password and tapped Entra. */
    static Welcome entra(String nome, String password) {
        Welcome w = welcome().get();
        scrivi(w, R.id.etNome_welc, nome);
        scrivi(w, R.id.etPass_welc, password);
        tocca(w, R.id.btnEntra_welc);
        attendi(500);
        return w;
    }

    /** Logs in through Welcome as the user would and opens the Home it starts. */
    static Home accedi(String nome, String password) {
        return seguente(entra(nome, password), Home.class);
    }

    /** The app's saved login and state. */
    static SharedPreferences accesso() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("accesso", Context.MODE_PRIVATE);
    }

    /** The user's answer to the permission dialog: the same for each permission asked. */
    static void rispondi(MainActivity main, PermissionsRequest richiesta, int risposta) {
        int[] esiti = new int[richiesta.requestedPermissions.length];
        Arrays.fill(esiti, risposta);
        if (risposta == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(richiesta.requestedPermissions);
        }
        main.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, esiti);
    }

    static <T extends Activity> T apri(Class<T> classe, Intent intent) {
        T a = Robolectric.buildActivity(classe, intent).setup().get();
        attendi(500);
        return a;
    }

    /** Opens the activity that the given one started last. */
    static <T extends Activity> T seguente(Activity da, Class<T> classe) {
        Intent i = shadowOf(da).getNextStartedActivity();
        assertNotNull(classe.getSimpleName() + " not started", i);
        assertEquals(classe.getName(), i.getComponent().getClassName());
        return apri(classe, i);
    }
}
