/*
 * Start screen that checks four permissions through the Comandi_permessi base and, once all are
 * granted, opens Welcome with a fade. The base calls onPermissionGranted either straight from
 * onCreate, when nothing is missing, or from its result handler after the user accepts. Otherwise
 * it asks for the permissions or shows a Snackbar offering a retry. Back is swallowed on this
 * screen, and the activity is not finished after Welcome starts.
 */
package gartevel.jsoc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class MainActivity extends Comandi_permessi {

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                              Oggetti                                                       *
//    *                                                                                                            *
//    **************************************************************************************************************
    private RelativeLayout rlTotale;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                         Permessi                                                           *
//    *                                                                                                            *
//    **************************************************************************************************************
        private static final int RICHIESTA_PERMESSI = 10;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                              On Create                                                     *
//    *                                                                                                            *
//    **************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first, because the base class creates its message map and the
        // Snackbar button label there, and requestAppPermissions below uses both. The layout is
        // also set before the check, so a Snackbar shown by the check has the content view to
        // attach to.
        super.onCreate(savedInstanceState);
        // Setto il layout
        setContentView(R.layout.activity_main);

    //Vedo se l'utente ha accettato  tutti i permessi
      requestAppPermissions(new String[]{android.Manifest.permission.ACCESS_NETWORK_STATE,
                                         android.Manifest.permission.INTERNET,
                                         android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                         android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            R.string.abilita_permessi,
                            RICHIESTA_PERMESSI);

    //Richiamo gli oggetti
      rlTotale = findViewById(R.id.rlPermessi_totale);

    }//protected void onCreate(Bundle savedInstanceState)

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                  Permessi accettati dall'utente                                            *
//    *                                                                                                            *
//    **************************************************************************************************************
    @Override
    public void onPermissionGranted(final int requestCode) {

        // The base sums checkSelfPermission results, where granted is 0 and denied is -1. Denying
        // both storage permissions, for example, gives -2 and leads to a request instead of this
        // call. When all four are already granted, this runs while onCreate is still executing.
        // The request code is not checked.
        Intent intent = new Intent(this, Welcome.class);
        startActivity(intent);
        // A fade in and out replaces the default transition. MainActivity is not finished here, so
        // it stays beneath Welcome in the back stack.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }//public void onPermissionGranted(int requestCode)

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                  Blocco il tasto indietro                                                  *
//    *                                                                                                            *
//    **************************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back returns false without reaching super, so the default handling that would close the
        // activity never starts. Every other key goes to super.
        switch (keyCode) {
            //Blocco il tasto indietro
            case KeyEvent.KEYCODE_BACK:
                return false;
        }//switch (keyCode)

        return super.onKeyDown(keyCode, event);

    }//onKeyDown

}//public class MainActivity extends Comandi_permessi
