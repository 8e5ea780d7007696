/*
 * Progress dialog that replaces the default look with the mio_progress layout and spins an image
 * with the rotazione_progress animation while shown. The dialog runs onCreate on its first show,
 * and that is where the views and the animation are set up. For that reason show calls super.show
 * before touching them, and dismiss stops the animation.
 */
package gartevel.jsoc;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                                                                            *
//    *                                      Nuovo Progress Dialog                                                 *
//    *                                                                                                            *
//    *                                                                                                            *
//    **************************************************************************************************************
class Creo_progress extends ProgressDialog{

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                                                                            *
//    *                                           Oggetti                                                          *
//    *                                                                                                            *
//    **************************************************************************************************************
    //Oggetti cursori
     private Animation animazione;

     //Oggetti in generale
     private RelativeLayout rlTotale;
     /**
      * Both views, like the animation, exist only after onCreate has run, and the first call to
      * show is what triggers it.
      */
     private ImageView ivBase;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                                                                            *
//    *                                         Creo la classe                                                     *
//    *                                                                                                            *
//    **************************************************************************************************************
    public Creo_progress(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole content is replaced by this layout, so the standard progress bar and message
        // of the dialog are never displayed.
        setContentView(R.layout.mio_progress);

        //Metto l'animazione al progressbar
        animazione = AnimationUtils.loadAnimation(getContext(), R.anim.rotazione_progress);

        //Richiamo gli oggetti
        rlTotale = findViewById(R.id.MioProgress_rlTotale);
        ivBase = findViewById(R.id.MioProgress_ivBase);
    }

    @Override
    public void show() {
        // super.show must come first. On the first call it runs onCreate, which fills rlTotale,
        // ivBase and animazione; used before that point they would be null.
        super.show();

        //Imposto l'imagine come background Resource
        rlTotale.setBackgroundResource(android.R.color.transparent);

        //Faccio girare il cursore
        ivBase.startAnimation(animazione);

    }

    @Override
    public void dismiss() {
        // The dialog is closed first, and the animation is then cancelled so it does not keep
        // running on the hidden image.
        super.dismiss();

        //Elimino l'animazione, se il dialog e' gia' stato creato
        if (animazione != null) {
            // Cancelling stops the rotation, so the next show starts it fresh through
            // startAnimation.
            animazione.cancel();
        }

    }
}
