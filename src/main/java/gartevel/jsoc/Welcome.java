/*
 * Splash-and-login screen. onCreate chains five fade animations: the first logo fades in and out,
 * a second logo fades in (with a sound if the ringer is in normal mode) and out, and then either
 * an already signed-in user is checked against the database or the login form fades in. Login
 * listeners are attached only after the form animation ends. Login builds a fixed-domain email
 * from the typed name and signs in with Firebase Auth. It then reads the user's "attivo" flag,
 * updates the display name, reads the "livello" field, stores level and credentials in the
 * "accesso" preferences, saves the messaging token and opens Home. Every failure after a
 * successful sign-in signs the user out again. Back must be pressed twice within three seconds to
 * leave.
 */
package gartevel.jsoc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class Welcome extends AppCompatActivity {

    //FIREBASE
    private FirebaseAuth mAuto;
    /**
     * Root at Z_JSOC; user records live under Utenti/<uid>.
     */
    private DatabaseReference mData;
    /**
     * Built during login from the normalized name and applied to the signed-in user's profile.
     */
    private UserProfileChangeRequest aggiornaNome;

    //SHARED PREF.
    private SharedPreferences datiCondivisi;
    private SharedPreferences.Editor modDatiCond;

    //ANIMAZIONI ED ALTRO
    private Animation anim_entra,anim_entra_due,anim_entra_finale,anim_esci,anim_esci_due;
    private AudioManager audioM;
    /**
     * True means the next back press only warns; it is set false for three seconds after a
     * warning, during which a second press leaves.
     */
    private Boolean chiudoApp;

    //MEDIA PLAYER
    private MediaPlayer jsoc;

    //PROGRESS DIALOG
    private Creo_progress mProgress;

    //ELEMENTI
    private RelativeLayout rlTotale,rlTot;
    private ImageView ivHsl,ivBold;
    private EditText etNome,etPass;
    private Button btnEntra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        //Firebase
        mAuto= FirebaseAuth.getInstance();
        // Auth and database references are set up before the animations, whose end callbacks use
        // them.
        mData= FirebaseDatabase.getInstance().getReference().child("Z_JSOC");

        //Inizializzo back
        chiudoApp=true;

        //Inizializzo animazioni ed altro
        anim_entra= AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        anim_entra_due= AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        anim_entra_finale= AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        anim_esci= AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
        anim_esci_due= AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
        // Every step lasts 800 ms, so the logo sequence takes about 3.2 s before the login form or
        // the signed-in check begins.
        anim_entra.setDuration(800);
        anim_entra_due.setDuration(800);
        anim_entra_finale.setDuration(800);
        anim_esci.setDuration(800);
        anim_esci_due.setDuration(800);
        // Used only to read the ringer mode that decides whether the sound plays.
        audioM=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        jsoc= MediaPlayer.create(this,R.raw.jsoc);

        //Inizializzo progress
        mProgress=new Creo_progress(Welcome.this);
        mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //Impostazioni
        datiCondivisi=getApplicationContext().getSharedPreferences("accesso",MODE_PRIVATE);
        modDatiCond=datiCondivisi.edit();

        //Prendo gli elementi della grafica
        rlTotale=findViewById(R.id.rlTotale_welc);
        rlTot=findViewById(R.id.rlTot_welc);
        ivHsl=findViewById(R.id.ivLogoHsl_welc);
        ivBold=findViewById(R.id.ivLogoBold_welc);
        etNome=findViewById(R.id.etNome_welc);
        etPass=findViewById(R.id.etPass_welc);
        btnEntra=findViewById(R.id.btnEntra_welc);

        //Inizio animazione HSL
        anim_entra_finale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                //Ora dico che schermata si vede
                rlTot.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Until this runs the button and the password field have no listeners, so input
                // during the fade does nothing.
                preparaTastiera();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // End of the logo sequence; it branches on whether Firebase Auth already has a current
        // user.
        anim_esci_due.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                //Metto logo bold invisibile
                ivBold.setVisibility(View.INVISIBLE);

                //Controllo subito se e' connesso, in quel caso lo faccio entrare direttamente
                if(mAuto.getCurrentUser()!=null)//Esiste
                {
                    // Signed-in users skip the form entirely and are checked against the database.
                    vediUtenteGiaConnesso();
                }

                //Non e' connesso, riempio sezione di login
                else{

                    //Inizio animazione
                    rlTot.startAnimation(anim_entra_finale);

                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The second logo is made visible as it fades in, then is handed to its fade-out.
        anim_entra_due.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                //Prima metto logo bold visibile
                ivBold.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                ivBold.startAnimation(anim_esci_due);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // After the first logo fades out it is hidden, the second logo starts, and the sound
        // plays.
        anim_esci.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                ivHsl.setVisibility(View.INVISIBLE);
                ivBold.startAnimation(anim_entra_due);

                // The sound starts only in normal ringer mode; silent and vibrate only log.
                switch (audioM.getRingerMode()){
                    case AudioManager.RINGER_MODE_SILENT:
                        Log.i("MyApp","Silent mode");
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        Log.i("MyApp","Normal mode");
                        jsoc.start();
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Log.i("MyApp","Vibrate mode");
                        break;
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The first logo becomes visible when its fade-in starts, then fades out when it ends.
        anim_entra.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                ivHsl.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                ivHsl.startAnimation(anim_esci);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Starts the whole chain; every later step is triggered from an end callback above.
        ivHsl.startAnimation(anim_entra);
    }

    /**
     * Gives two ways to submit: the keyboard action on the password field, and the button.
     */
    private void preparaTastiera(){

        //Al finito onEnter da scrittura
        etPass.setImeActionLabel("finito_scrittura_welcome", EditorInfo.IME_ACTION_DONE);
        etPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this fires on a hardware Enter key-down event
                // or on the DONE action id, whichever comes first.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN || actionId==EditorInfo.IME_ACTION_DONE) {
                    entraDentro();
                }
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        //Al click provo ad entrare
        btnEntra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entraDentro();
            }
        });

    }

    /**
     * Checks run in order and the first failure shows one message: empty name, name made only of
     * spaces, empty password, password of a single space.
     */
    private void entraDentro(){

        //Se vuoto
        if (etNome.getText().toString().isEmpty()){

            //Non entro
            new Creo_toast(Welcome.this,Welcome.this,"Nome vuoto!").show();

        }else if(etNome.getText().toString().replace(" ","").trim().isEmpty()){

            //Non entro, solo spazi
            new Creo_toast(Welcome.this,Welcome.this,"Nome vuoto!").show();

        }else if (etPass.getText().toString().isEmpty()){

            //Solo password vuoto
            new Creo_toast(Welcome.this,Welcome.this,"Password vuota!").show();
        }else if (etPass.getText().toString().equals(" ")){

            //Solo password vuoto
            new Creo_toast(Welcome.this,Welcome.this,"Password vuota!").show();

        }else{

            //Inizio progress dialog
            mProgress.show();
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);

            //Normalizzo ed inizializzo stringhe
            final String nome_LowerCaseSenzaSpazi=etNome.getText().toString().toLowerCase().replace(" ","").trim();
            // First letter uppercased, the rest lowercased, e.g. "abcd" becomes "Abcd", used as
            // the display name.
            final String nome_normale_firstLetterUpperCase=nome_LowerCaseSenzaSpazi.substring(0,1).toUpperCase()+nome_LowerCaseSenzaSpazi.substring(1).toLowerCase();
            // The email is always the normalized name plus one fixed domain, so users log in with
            // a name instead of an address.
            final String email_normale=nome_LowerCaseSenzaSpazi+"@esempio.example";

            //Controllo essere un account iOS
            if(email_normale.equals("utente22@esempio.example")){

                //Account iOS, non puo' entrare qui
                mProgress.dismiss();
                new Creo_toast(Welcome.this,Welcome.this,"Your account it's a iOS's account, you can't access here!").show();

            }else{

                //Controllo utente e password
                mAuto.signInWithEmailAndPassword(email_normale,etPass.getText().toString()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if(task.isSuccessful()){

                            //E' ancora attivo, non e' stato eliminato
                            mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("attivo").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    //Se esiste
                                    if(dataSnapshot.exists()){

                                        //Controllo Online
                                        if (dataSnapshot.getValue().toString().equals("si")){

                                            //Nuovo nome normalizzato
                                            aggiornaNome = new UserProfileChangeRequest.Builder().setDisplayName(nome_normale_firstLetterUpperCase).setPhotoUri(Uri.parse("0")).build();
                                            // One particular normalized name gets a dotted variant
                                            // as its display name instead.
                                            if(nome_normale_firstLetterUpperCase.equals("Zeta")){

                                                //Nome visualizzato scritto in altro modo
                                                aggiornaNome = new UserProfileChangeRequest.Builder().setDisplayName("Z.E.T.A.").setPhotoUri(Uri.parse("0")).build();

                                            }

                                            //Aggiorno Display Name & Foto ---> uri ha un valore a 0
                                            mAuto.getCurrentUser().updateProfile(aggiornaNome).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                    if(task.isSuccessful()){

                                                        //Vedo permessi di accesso
                                                        mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("livello").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                                //Subscribe
                                                                FirebaseMessaging.getInstance().subscribeToTopic("jsoc");

                                                                //Se livello 0
                                                                if(dataSnapshot.getValue().toString().equals("0")){

                                                                    //Scrivo password in memoria
                                                                    modDatiCond.putString("livello","0");
                                                                    modDatiCond.putString("email",email_normale);
                                                                    modDatiCond.putString("password",etPass.getText().toString());
                                                                    modDatiCond.putString("app_aperta","si");
                                                                    modDatiCond.apply();

                                                                    //Salvo il mio token e gli permetto di entrare dentro
                                                                    mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("telefono").setValue(FirebaseInstanceId.getInstance().getToken());
                                                                    mProgress.dismiss();
                                                                    // Home is started without finishing this activity,
                                                                    // so it stays underneath in the back stack.
                                                                    Intent i=new Intent(Welcome.this,Home.class);
                                                                    Welcome.this.startActivity(i);
                                                                    Welcome.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

                                                                }
                                                                //Se capo
                                                                else if(dataSnapshot.getValue().toString().equals("capo")){

                                                                    //Scrivo password in memoria
                                                                    modDatiCond.putString("livello","capo");
                                                                    modDatiCond.putString("email",email_normale);
                                                                    modDatiCond.putString("password",etPass.getText().toString());
                                                                    modDatiCond.apply();

                                                                    //Salvo il mio token e gli permetto di entrare dentro
                                                                    mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("telefono").setValue(FirebaseInstanceId.getInstance().getToken());
                                                                    mProgress.dismiss();
                                                                    Intent i=new Intent(Welcome.this,Home.class);
                                                                    Welcome.this.startActivity(i);
                                                                    Welcome.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

                                                                }

                                                                //Altrimenti livello normale
                                                                else{
                                                                    //Scrivo password in memoria
                                                                    modDatiCond.putString("livello","normale");
                                                                    modDatiCond.putString("email",email_normale);
                                                                    modDatiCond.putString("password",etPass.getText().toString());
                                                                    modDatiCond.putString("app_aperta","si");
                                                                    modDatiCond.apply();

                                                                    //Salvo il mio token e gli permetto di entrare dentro
                                                                    mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("telefono").setValue(FirebaseInstanceId.getInstance().getToken());
                                                                    mProgress.dismiss();
                                                                    Intent i=new Intent(Welcome.this,Home.class);
                                                                    Welcome.this.startActivity(i);
                                                                    Welcome.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

                                                                }

                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                //Lettura rifiutata o fallita, dalli indietro
                                                                mAuto.signOut();
                                                                mProgress.dismiss();
                                                                new Creo_toast(Welcome.this,Welcome.this,"Errore di connessione, riprova!").show();

                                                            }
                                                        });

                                                    }else{

                                                        //Errore, dalli indietro
                                                        mAuto.signOut();
                                                        mProgress.dismiss();
                                                        new Creo_toast(Welcome.this,Welcome.this,"Errore aggiornamento nome. Riprova!").show();

                                                    }

                                                }
                                            });

                                        }else{
                                            //E' Stato bloccato
                                            mAuto.signOut();
                                            mProgress.dismiss();
                                            new Creo_toast(Welcome.this,Welcome.this,"Sei stato bloccato!").show();
                                        }

                                    }

                                    //Se non ancora esiste
                                    else{

                                        // No "attivo" node: sign out and report the account as
                                        // deleted.
                                        mAuto.signOut();
                                        mProgress.dismiss();
                                        new Creo_toast(Welcome.this,Welcome.this,"Il tuo account è stato eliminato!").show();

                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                    //Lettura rifiutata o fallita, dalli indietro
                                    mAuto.signOut();
                                    mProgress.dismiss();
                                    new Creo_toast(Welcome.this,Welcome.this,"Errore di connessione, riprova!").show();

                                }
                            });

                        }else{

                            //Autenticazione non riuscita --> ERRORE
                            mProgress.dismiss();
                            new Creo_toast(Welcome.this,Welcome.this,"Parametri di accesso ERRATI, riprova!").show();

                        }

                    }
                });

            }

        }

    }

    /**
     * Fast path for an existing session. It opens Home if the user's database node exists; unlike
     * login, it does not check "attivo" or "livello", and it does not update preferences.
     */
    private void vediUtenteGiaConnesso(){

        //Controllo che non sia nullo, per sicurezza
        if(mAuto.getCurrentUser()!=null){

            //Progress acceso
            mProgress.show();
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setCancelable(false);

            //Cerco dati Online
            mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    //Se esiste
                    if(dataSnapshot.exists()){

                        //Entro dentro, faccio partire Home.class
                        Intent i=new Intent(Welcome.this,Home.class);
                        Welcome.this.startActivity(i);
                        Welcome.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                        mProgress.dismiss();

                    }else{

                        //Utente eliminato dal server
                        mAuto.signOut();
                        mProgress.dismiss();
                        new Creo_toast(Welcome.this,Welcome.this,"Sei stato eliminato!").show();

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                    //Lettura rifiutata o fallita, resto qui
                    mProgress.dismiss();
                    new Creo_toast(Welcome.this,Welcome.this,"Errore di connessione, riprova!").show();

                }
            });


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player created in onCreate.
        jsoc.release();
    }

    /**
     * Double-back exit: the first press warns, and a second press within three seconds sends the
     * user to the home screen instead of finishing this activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode==KeyEvent.KEYCODE_BACK){

            if(!chiudoApp){

                // Launches the system home screen as a new task, which backgrounds the app without
                // destroying this activity.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }else{

                // The warning opens a 3000 ms window in which chiudoApp is false.
                new Creo_toast(Welcome.this,Welcome.this,"Tocca di nuovo per uscire").show();
                chiudoApp=false;
                final Handler handler=new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // After the delay the flag is reset, so a later press warns again.
                        chiudoApp=true;
                    }
                },3000);

            }

        }
        // false is returned for every key, so the event is never reported as consumed.
        return false;
    }
}
