/*
 * Toast that shows a given text inside the custom mio_toast layout, centred on screen for the
 * short duration. The constructor does all the setup, so callers only create it and call show.
 */
package gartevel.jsoc;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                                                                            *
//    *                                     Crea il Toast Personalizzato                                           *
//    *                                                                                                            *
//    *                                                                                                            *
//    **************************************************************************************************************
class Creo_toast extends Toast{

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                              Oggetti                                                       *
//    *                                                                                                            *
//    **************************************************************************************************************
    //Oggetti di disegno

      private LinearLayout llTotale;
      /**
       * Receives the message text. llTotale is looked up next to it, but nothing here changes it.
       */
      private TextView tvTesto;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                     Richiedo il costruttore                                                *
//    *                                                                                                            *
//    **************************************************************************************************************
    public Creo_toast(Context context, Activity activity, String testo) {
        super(context);

        //Creo una variabile del layout e richiedo il toast personalizzato
        View layout = activity.getLayoutInflater().inflate(R.layout.mio_toast, null);

        //Richiamo gli oggetti
        llTotale = layout.findViewById(R.id.MioToast_sfondo);
        tvTesto = layout.findViewById(R.id.MioToast_testo);
        tvTesto.setText(testo);

        //Imposto i parametri della pagina
        setGravity(Gravity.CENTER, 0, 0);
        setDuration(Toast.LENGTH_SHORT);
        // Setting a custom view is what makes the toast use this layout instead of the system
        // look.
        setView(layout);

    }

}//class Creo_toast extends Toast
