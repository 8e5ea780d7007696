package gartevel.jsoc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Creo l'abstract per i permessi                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    abstract class Comandi_permessi extends Activity {

        //Oggetti
          private SparseIntArray mErrorString;
          private String btn_attiva;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *    Metodi                                                                                                  *
//    *                                                                                                            *
//    **************************************************************************************************************
         //Parto con l'inizializzazione dell'activity
          @Override
          protected void onCreate(@Nullable Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             mErrorString = new SparseIntArray();

             btn_attiva = getString(R.string.attiva_in_grande);
          }

    //Vedo se ho tutti i permessi già accettati
    public void requestAppPermissions(final String[] Permessi,
                                      int MessaggioView,
                                      final int RisultatoPermessi) {

        //Metto la label del messaggio con tutti i permessi da mostrare all'utente
        mErrorString.put(RisultatoPermessi, MessaggioView);

        //Adesso verifico lo stato dei permessi
        int Permesso = 0;
        boolean Razionale = false;

        for (final String S : Permessi) {

            //Verifico i permessi
            Permesso += ContextCompat.checkSelfPermission(this, S);
            Razionale = Razionale || ActivityCompat.shouldShowRequestPermissionRationale(this, S);

        }//for (String S : Permessi)

        //Definisco l'operazione da compiere e creo lo snackbar per visualizzare la richiesta di permessi
        //solo se Razionale è true e i permessi non sono tutti concessi
        if (Permesso != PackageManager.PERMISSION_GRANTED) {

            //Costruisco la snackBar per richiedere l'autorizzazione dei permessi
            if (Razionale) {

                //messaggio Toast
                messaggioToastBlocco();

                Snackbar.make(findViewById(android.R.id.content),
                              MessaggioView,
                              Snackbar.LENGTH_INDEFINITE)

                        .setAction(btn_attiva, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(Comandi_permessi.this,
                                                                  Permessi,
                                                                  RisultatoPermessi);
                            }//public void onClick(View v)

                        }).show();

            }
            //Richiedo il permesso senza visualizzare lo snackbar
            else {

                ActivityCompat.requestPermissions(this, Permessi, RisultatoPermessi);

            }//if (Razionale)

        } else {

            onPermissionGranted(RisultatoPermessi);

        }//if (Permesso != PackageManager.PERMISSION_GRANTED)

    }//public void requestAppPermissions

    //Vedo la risposta dell'utente sui permessi
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int somma_risultati = 0;
        for(int ir : grantResults) {
          somma_risultati += ir;
        }//for(int ir : grantResults)

        //Definisco l'operazione da compiere
        //L'utente ha cliccato accetto
        if (grantResults.length > 0 && somma_risultati == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        //L'utente ha cliccato no
        } else {

            //messaggio Toast
            messaggioToastBlocco();

            Snackbar.make(findViewById(android.R.id.content),
                          mErrorString.get(requestCode),
                          Snackbar.LENGTH_INDEFINITE)

                    .setAction(btn_attiva, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(Comandi_permessi.this,
                                                              permissions,
                                                              requestCode);
                        }//public void onClick(View v)

                    }).show();

        }//if (grantResults.length > 0 && somma_risultati == PackageManager.PERMISSION_GRANTED)

    }//public void onRequestPermissionsResult

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Messaggio Toast di informazione                                     *
//    *                                                                                                            *
//    **************************************************************************************************************
    private void messaggioToastBlocco() {

        //Creo il mio toast
        View layout = getLayoutInflater().inflate(R.layout.mio_toast,
                        findViewById(R.id.MioToast_sfondo));

        //Inserisco i riferimenti del layout toast / da ripetere per ogni testo da mostrare
        TextView tvTesto = layout.findViewById(R.id.MioToast_testo);
        tvTesto.setText("PERMESSI BLOCCATI!");

        //Creo il toast, visualizzo e lo mostro all'utente
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.setView(layout);

        //Mostro il Toast
        toast.show();

    }

//    **************************************************************************************************************
//    *                                                                                                            *
//    *    Metodi astratti                                                                                         *
//    *                                                                                                            *
//    **************************************************************************************************************
    public abstract void onPermissionGranted(int requestCode);

}//abstract class Comandi_permessi extends Activity
