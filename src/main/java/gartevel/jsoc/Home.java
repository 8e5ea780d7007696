/*
 * Runs a team's main screen over Firebase Realtime Database, under the Z_JSOC node. It shows the
 * current event with live lists of present and absent members, and lets the signed-in user switch
 * sides. Users whose stored livello is not "0" also get controls to create, cancel or delete
 * events, move members, add members and send a push through an HTTP GET. Three persistent
 * listeners drive the screen: the event date, the present count and the absent count. The
 * sonoPresente field, shared by the list adapters and the counters, decides which answer button is
 * enabled.
 */
package gartevel.jsoc;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * All state lives in fields of this one activity. The Firebase, Task and Volley callbacks used
 * here run on the main thread, so fields such as sonoPresente, preNum and the cambio flags are
 * read and written by UI code and callbacks without locking.
 */
public class Home extends AppCompatActivity {

    private TextView tvBtnNome, tvNome;
    private Button btnCS, btnPresenze, btnPresente, btnAssente, btnCreaEvento, btnAnnullaEvento, btnNuovoMembro, btnCambioPass, btnFatto, btnSpese, btnSepara;
    private LinearLayout llMenu, llNome, llImp, llImpCambio, llData;
    private EditText etCambio;
    private ScrollView swMenu;
    private RelativeLayout rlEvento, rlImpo;
    private RecyclerView rwPresente, rwAssente;
    private ImageButton ibImpo, ibNotifica, ibEliminaEvento, ibMessaggi, ibGlobal;

    private ImageView ivBandiera, ivVotanti;
    private TextView tvDesc, tvCazzata, tvCazzata_2, tvData;
    /**
     * True when the signed-in user is among the present members. It is set true by elencoPre's
     * binding and false by elencoAss's binding. mettiPresente and mettiAssente also set it, and
     * event creation clears it. quanteRisposte and both onCreateViewHolder methods read it to
     * decide which of btnPresente and btnAssente is clickable.
     */
    private boolean sonoPresente;
    /**
     * Latest child counts of Evento/Presente and Evento/Assente, kept by contaRisposte. Their sum
     * is the number of voters shown in tvNumeroVotanti, and both fall back to 0 when the node is
     * missing.
     */
    private long preNum = 0, assNum = 0;
    private TextView tvNumeroVotanti;
    /**
     * Blocking progress dialog. It is shown before each remote operation and dismissed in the
     * success and failure branches of the callbacks that follow.
     */
    private Creo_progress mProgress;

    /**
     * Shared enter (anim_up) and exit (anim_dw) animations. Every transition first replaces their
     * listeners, then starts anim_dw. Its onAnimationEnd hides the outgoing views and starts
     * anim_up, whose onAnimationStart makes the incoming views visible. An Animation keeps one
     * listener, so the one set most recently applies to every view using it.
     */
    private Animation anim_up, anim_dw;

    private DatabaseReference mData;
    private FirebaseAuth mAuto;
    private NotificationManager mNotifica;
    /**
     * Reused map for database writes. In member creation it holds the new member's whole profile.
     * In event creation it is cleared and then holds one member's nome and uid at a time,
     * overwritten for each member before that member's write.
     */
    private HashMap datiEvento = new HashMap();
    /**
     * Kept so onDestroy can detach the three persistent listeners from the same paths they were
     * added to.
     */
    private ValueEventListener ascoltoData, ascoltoPresenti, ascoltoAssenti;
    private HashMap datiPresente = new HashMap();
    private HashMap datiAssente = new HashMap();

    /**
     * Adapters and queries for the two lists, rebuilt by leggi_evento every time the event date
     * changes. They stay null until an event has been read once, which is why onResume, onStop and
     * the date listener check them before use.
     */
    private FirebaseRecyclerAdapter<Lettura_evento, elenco_risposta> elencoPre;
    private FirebaseRecyclerOptions<Lettura_evento> optionsPre;
    private Query queryPre;
    private FirebaseRecyclerAdapter<Lettura_evento, elenco_dx_risposta> elencoAss;
    private FirebaseRecyclerOptions<Lettura_evento> optionsAss;
    private Query queryAss;

    /**
     * Double-press guard for the back key on the main screen. When true, the next press only shows
     * a hint and arms the exit. When false, for 3000 ms, the next press leaves to the launcher.
     */
    private Boolean chiudoApp;
    private SharedPreferences datiCondivisi;
    private SharedPreferences.Editor modDatiCond;
    /**
     * Each flag is false while its input panel is open: cambioPass for a new password,
     * cambioCreaEvento for an event description, cambioNuovoMembro for a new member's name.
     * btnFatto runs every action whose flag is false. A successful action sets its flag back to
     * true, and the back key on the input panel resets all three.
     */
    private boolean cambioPass = true, cambioCreaEvento = true, cambioNuovoMembro = true;

    /**
     * GET URL that triggers the push notification. It is built once in onCreate and used by both
     * the create-event flow and ibNotifica; only success or error of the response matters.
     */
    private String link;
    private RequestQueue queue;
    private StringRequest stringRequest;

    /**
     * Short clips played by suono_ok (six) and suono_no (eight). All fourteen are created in
     * onCreate and released in onDestroy.
     */
    private MediaPlayer ok1, ok2, ok3, ok4, ok5, momma_si, no1, no2, no3, no4, no5, momma_no, snake_cade, pentirsi;
    private AudioManager audioM;

    private Typeface stile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Custom font loaded from assets and applied only to the two tvCazzata labels.
        stile = Typeface.createFromAsset(getAssets(), "fonts/arm.ttf");
        // Inizzializzo firebase e tutte le variabili
        mAuto = FirebaseAuth.getInstance();
        // Every read and write in this activity goes through this reference, so all paths below
        // are relative to the Z_JSOC child of the database root.
        mData = FirebaseDatabase.getInstance().getReference().child("Z_JSOC");
        mNotifica = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Starts armed, so the first back press on the main screen shows a hint instead of
        // leaving.
        chiudoApp = true;
        mProgress = new Creo_progress(this);
        // Transparent window background, so only the dialog's own content is drawn over the
        // screen.
        mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        anim_up = AnimationUtils.loadAnimation(this, R.anim.anim_up_entra);
        anim_dw = AnimationUtils.loadAnimation(this, R.anim.anim_dw_esci);
        // Private preference file read throughout. livello gates the admin controls. email and
        // password are used to sign back in after creating a member and to reauthenticate before a
        // password change. app_aperta follows the lifecycle.
        datiCondivisi = getApplicationContext().getSharedPreferences("accesso", MODE_PRIVATE);
        modDatiCond = datiCondivisi.edit();
        // Records jsoc as the team key (squadra) each time this screen is created.
        modDatiCond.putString("squadra", "jsoc");
        modDatiCond.apply();
        // Opening the screen clears the launcher badge and cancels every notification this app has
        // shown. onStart, onResume and onRestart repeat the same two calls.
        ShortcutBadger.removeCount(Home.this);
        mNotifica.cancelAll();

        // Per le notifiche
        queue = Volley.newRequestQueue(this);
        link = "http://notifiche.example/notifiche_app/YOUR_SECRET_KEY/notif3.php?send_notification="+"notifica";
        audioM = (AudioManager) getSystemService(AUDIO_SERVICE);
        // MediaPlayer.create returns a player that is already prepared, so suono_ok and suono_no
        // can call start() directly.
        ok1 = MediaPlayer.create(this, R.raw.ok_1);
        ok2 = MediaPlayer.create(this, R.raw.ok_2);
        ok3 = MediaPlayer.create(this, R.raw.ok_3);
        ok4 = MediaPlayer.create(this, R.raw.ok_4);
        ok5 = MediaPlayer.create(this, R.raw.ok_5);
        momma_si = MediaPlayer.create(this, R.raw.momma_si);
        no1 = MediaPlayer.create(this, R.raw.no_1);
        no2 = MediaPlayer.create(this, R.raw.no_2);
        no3 = MediaPlayer.create(this, R.raw.no_3);
        no4 = MediaPlayer.create(this, R.raw.no_4);
        no5 = MediaPlayer.create(this, R.raw.no_5);
        momma_no = MediaPlayer.create(this, R.raw.momma_no);
        snake_cade = MediaPlayer.create(this, R.raw.snake);
        pentirsi = MediaPlayer.create(this, R.raw.pentirsi);

        rlEvento = findViewById(R.id.rlEvento_home);
        rlImpo = findViewById(R.id.rlImpo_home);
        swMenu = findViewById(R.id.swMenu_home);
        llMenu = findViewById(R.id.llMenu_home);
        llNome = findViewById(R.id.llNome_home);
        llImp = findViewById(R.id.llImpo_home);
        llImpCambio = findViewById(R.id.llImpoScelta_home);
        llData = findViewById(R.id.llData_home);
        ivBandiera = findViewById(R.id.ivBandiera_home);
        ivBandiera.setImageDrawable(getResources().getDrawable(R.drawable.sfondo_bandiera));

        tvData = findViewById(R.id.tvData_home);
        tvDesc = findViewById(R.id.tvDesc_home);
        tvNome = findViewById(R.id.tvNome_home);
        tvBtnNome = findViewById(R.id.tvBtnNome_home);
        tvNumeroVotanti = findViewById(R.id.tvNumero_home);
        tvCazzata = findViewById(R.id.tvCazzata_home);
        tvCazzata_2 = findViewById(R.id.tvCazzata_2_home);
        tvCazzata.setTypeface(stile);
        tvCazzata_2.setTypeface(stile);
        btnPresente = findViewById(R.id.btnPresente_home);
        btnSepara = findViewById(R.id.separaRw_home);
        btnAssente = findViewById(R.id.btnAssente_home);
        btnPresenze = findViewById(R.id.btnPresenze_home);
        btnCS = findViewById(R.id.btnCS_home);
        btnCreaEvento = findViewById(R.id.btnEvento_home);
        btnAnnullaEvento = findViewById(R.id.btnAnnullaEvento_home);
        btnNuovoMembro = findViewById(R.id.btnAggiungi_home);
        btnCambioPass = findViewById(R.id.btnCambioPass_home);
        btnFatto = findViewById(R.id.btnFatto_home);
        btnSpese = findViewById(R.id.btnSoldi_home);
        rwPresente = findViewById(R.id.rwPresente_home);
        rwAssente = findViewById(R.id.rwAssente_home);
        ibImpo = findViewById(R.id.ibImpo_home);
        ibNotifica = findViewById(R.id.ibNotifica_home);
        ibEliminaEvento = findViewById(R.id.ibEliminaEvento_home);
        ibMessaggi = findViewById(R.id.ibMessaggi_home);
        ibGlobal = findViewById(R.id.ibGlobal_home);
        ivVotanti = findViewById(R.id.ivUtenti_home);
        etCambio = findViewById(R.id.etCambio_home);

        // The dialog stays up until the event state is known. It is dismissed when Evento/data is
        // absent, or when a list adapter creates a row in onCreateViewHolder.
        mProgress.show();
        mProgress.setCancelable(false);   // Impedisco all'utente di spegnare il caricamento
        mProgress.setCanceledOnTouchOutside(false);

        // Setto in alto il nome
        tvBtnNome.setText(mAuto.getCurrentUser().getDisplayName());
        // The activity expects a signed-in user when it starts. Both the header button and the
        // panel title show that user's display name.
        tvNome.setText(mAuto.getCurrentUser().getDisplayName());

        // Se l'utente non è di livello 0 fa vedere altri bottoni
        if (!datiCondivisi.getString("livello", "").equals("0")){
            ibNotifica.setVisibility(View.VISIBLE);
            ibMessaggi.setVisibility(View.VISIBLE);
            btnCreaEvento.setVisibility(View.VISIBLE);
            btnAnnullaEvento.setVisibility(View.VISIBLE);
            btnNuovoMembro.setVisibility(View.VISIBLE);
            ibEliminaEvento.setVisibility(View.VISIBLE);
            btnSpese.setVisibility(View.VISIBLE);
            // Admin listeners are wired only here, so level-0 users keep these buttons hidden and
            // without handlers.
            attivaBottoni_speciali();
            // Attivo notifiche
            FirebaseMessaging.getInstance().subscribeToTopic("comunicazione_jsoc");
        }

        // Persistent listener on Evento/data, whose presence marks an active event. Every change
        // reruns leggi_evento, which rebuilds both list adapters; this includes the write made
        // when an admin creates an event. When the node disappears, the event panel is hidden and
        // both adapters stop listening.
        ascoltoData = mData.child("Evento").child("data").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotEvento) {
                if (dataSnapshotEvento.exists()){
                    rlEvento.setVisibility(View.VISIBLE);
                    // The value is the display date in dd-MM-yyyy, as written by the create-event
                    // flow, and is passed on to be shown in tvData.
                    leggi_evento(dataSnapshotEvento.getValue().toString());
                } else {
                    rlEvento.setVisibility(View.GONE);
                    if (elencoPre!= null){
                        elencoPre.stopListening();
                    }
                    if (elencoAss!= null){
                        elencoAss.stopListening();
                    }
                    // With no event there is nothing more to load, so the start-up progress dialog
                    // closes here.
                    mProgress.dismiss();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // Wiring order after the view lookups: everyone's buttons, then the counters, then the
        // Fatto button. None of these waits for the event to load.
        attivaBottoni_normali();

        // Per conta le scelte
        contaRisposte();

        // Per fare le operazioni con il Fatto!
        bottone_fatto();
    }

    /**
     * Reads the description once for the given date, then sets up both RecyclerViews. Each gets a
     * FirebaseRecyclerAdapter over Evento/Presente or Evento/Assente, sorted by nome. If the
     * description is not there yet, the method calls itself again with the same date. The
     * create-event flow writes data before descrizione, so the first read can arrive before the
     * description exists.
     */
    private void leggi_evento(final String dataEvento){
        mData.child("Evento").child("descrizione").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshotDesc) {
                if (dataSnapshotDesc.exists()){
                    // Apro la recyclerview dove ci sono gli elenchi
                    rwPresente.setHasFixedSize(true);
                    rwPresente.setItemViewCacheSize(20);
                    rwPresente.setDrawingCacheEnabled(true);
                    rwPresente.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    rwPresente.setLayoutManager(new LinearLayoutManager(Home.this));
                    rwAssente.setHasFixedSize(true);
                    rwAssente.setItemViewCacheSize(20);
                    rwAssente.setDrawingCacheEnabled(true);
                    rwAssente.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    rwAssente.setLayoutManager(new LinearLayoutManager(Home.this));

                    // cerco nel database
                    queryPre = mData.child("Evento").child("Presente").orderByChild("nome");
                    queryAss = mData.child("Evento").child("Assente").orderByChild("nome");

                    // Inizzio la recyclerview con i nomi
                    optionsPre = new FirebaseRecyclerOptions.Builder<Lettura_evento>().setQuery(queryPre, Lettura_evento.class).build();
                    optionsAss = new FirebaseRecyclerOptions.Builder<Lettura_evento>().setQuery(queryAss, Lettura_evento.class).build();
                    elencoPre = new FirebaseRecyclerAdapter<Lettura_evento, elenco_risposta>(optionsPre) {
                        @Override
                        protected void onBindViewHolder(@NonNull final elenco_risposta elenco_risposta, int position, @NonNull final Lettura_evento model) {
                            // Inserisco il nome e l'id della risposta nelle variabili presente nel mioutente_evento
                            elenco_risposta.setNome(model.getNome());
                            elenco_risposta.setUid(model.getUid());

                            // Per sapere se sono nelle presenze, mi faccio un confronto con tutti quelli che sono nella recytemview
                            if (mAuto.getCurrentUser().getUid().equals(model.getUid())){
                                sonoPresente = true;
                            }

                            // One-element array, so both the click listener and the delayed
                            // Runnable can change it. Each bound row gets its own flag. True means
                            // the next tap only asks for confirmation; false means the next tap
                            // within 2000 ms performs the move.
                            final boolean[] eliminare = {true};
                            // Admins only. Tapping another member's present row twice within 2000
                            // ms moves that member to absent. Taps on the signed-in user's own row
                            // are ignored here.
                            if (!datiCondivisi.getString("livello", "").equals("0")){
                                elenco_risposta.llTotale.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!mAuto.getCurrentUser().getUid().equals(model.getUid())){
                                            if (eliminare[0] == false){
                                                mProgress.show();
                                                mProgress.setCancelable(false);   // Impedisco all'utente di spegnare il caricamento
                                                mProgress.setCanceledOnTouchOutside(false);

                                                final Calendar cal = Calendar.getInstance();
                                                // Year bucket for the Presenze history, taken from
                                                // the device clock at tap time.
                                                final String dataPerQualeAnno = new SimpleDateFormat("yyyy").format(cal.getTime());

                                                // Evento/quale holds the event's creation key in
                                                // yyyyMMddHHmmss form. Without it no move is made
                                                // and the dialog just closes.
                                                mData.child("Evento").child("quale").addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshotQuale) {
                                                        if (dataSnapshotQuale.exists()){
                                                            // Elimino al numero seguente dall'elenco costituito dai presente il nome
                                                            mData.child("Evento").child("Presente").child(model.getUid()).removeValue();

                                                            // Elimino dai presenti all'evento in quella data
                                                            mData.child("Presenze").child(dataPerQualeAnno).child(model.getUid())
                                                                    .child("presente").child(dataSnapshotQuale.getValue().toString()).removeValue();

                                                            // Ci metto dentro i presenti e assenti
                                                            datiAssente.put("nome", model.getNome());
                                                            datiAssente.put("uid", model.getUid());
                                                            mData.child("Evento").child("Assente").child(model.getUid()).setValue(datiAssente);
                                                            mData.child("Presenze").child(dataPerQualeAnno).child(model.getUid())
                                                                    .child("assente").child(dataSnapshotQuale.getValue().toString()).setValue(dataSnapshotQuale.getValue().toString());

                                                            mProgress.dismiss();
                                                        } else {
                                                            mProgress.dismiss();
                                                        }
                                                    }
                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    }
                                                });
                                            } else {
                                                // First tap: warn with the member's name, arm the
                                                // flag, then disarm it after 2000 ms, so a later
                                                // single tap starts the confirmation over.
                                                String messaggio = "Tocca di nuovo per spostare "+model.getNome();
                                                new Creo_toast_red(getApplicationContext(), Home.this, messaggio).show();
                                                eliminare[0] = false;

                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        eliminare[0] = true;
                                                    }
                                                }, 2000);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        @NonNull
                        @Override
                        public elenco_risposta onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                            // Creating a row reapplies the button state from sonoPresente and
                            // closes the progress dialog. This way the start-up dialog ends once
                            // the list draws a row.
                            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mio_utente_evento, viewGroup,false);

                            // Per controllo che sono presente oppure assente, nel caso setto i tasti
                            if (sonoPresente){
                                btnPresente.setClickable(false);
                                btnPresente.setBackgroundResource(R.drawable.btn_dw_pre);
                                btnPresente.setTextColor(getResources().getColor(R.color.colorGrigioDisattiva));
                                btnAssente.setClickable(true);
                                btnAssente.setBackgroundResource(R.drawable.btn_sfondo_ass);
                                btnAssente.setTextColor(getResources().getColor(R.color.colorBianco));
                            } else {
                                btnAssente.setClickable(false);
                                btnAssente.setBackgroundResource(R.drawable.btn_dw_ass);
                                btnAssente.setTextColor(getResources().getColor(R.color.colorGrigioDisattiva));
                                btnPresente.setClickable(true);
                                btnPresente.setBackgroundResource(R.drawable.btn_sfondo_pre);
                                btnPresente.setTextColor(getResources().getColor(R.color.colorBianco));
                            }

                            mProgress.dismiss();
                            return new elenco_risposta(view);
                        }
                    };

                    // Absent list. Rows show names only, and no move handler is attached, so
                    // admins can move members only from present to absent by tapping.
                    elencoAss = new FirebaseRecyclerAdapter<Lettura_evento, elenco_dx_risposta>(optionsAss) {
                        @Override
                        protected void onBindViewHolder(@NonNull final elenco_dx_risposta elenco_dx_risposta, int position, @NonNull final Lettura_evento model) {
                            elenco_dx_risposta.setNome(model.getNome());
                            elenco_dx_risposta.setUid(model.getUid());

                            // Per sapere se sono negli assenti, mi faccio un confronto con tutti quelli che sono nella recytemview
                            if (mAuto.getCurrentUser().getUid().equals(model.getUid())){
                                sonoPresente = false;
                            }
                        }
                        @NonNull
                        @Override
                        public elenco_dx_risposta onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mio_utente_dx_evento, viewGroup,false);

                            // Per controllo che sono presente oppure assente, nel caso setto i tasti
                            if (sonoPresente){
                                btnPresente.setClickable(false);
                                btnPresente.setBackgroundResource(R.drawable.btn_dw_pre);
                                btnPresente.setTextColor(getResources().getColor(R.color.colorGrigioDisattiva));
                                btnAssente.setClickable(true);
                                btnAssente.setBackgroundResource(R.drawable.btn_sfondo_ass);
                                btnAssente.setTextColor(getResources().getColor(R.color.colorBianco));
                            } else {
                                btnAssente.setClickable(false);
                                btnAssente.setBackgroundResource(R.drawable.btn_dw_ass);
                                btnAssente.setTextColor(getResources().getColor(R.color.colorGrigioDisattiva));
                                btnPresente.setClickable(true);
                                btnPresente.setBackgroundResource(R.drawable.btn_sfondo_pre);
                                btnPresente.setTextColor(getResources().getColor(R.color.colorBianco));
                            }

                            mProgress.dismiss();
                            return new elenco_dx_risposta(view);
                        }
                    };

                    // Avvio il risultato
                    rwPresente.setAdapter(elencoPre);
                    rwAssente.setAdapter(elencoAss);

                    tvData.setText(dataEvento);
                    tvDesc.setText(dataSnapshotDesc.getValue().toString());

                    // Listening starts here. It stops in onStop or when the event disappears, and
                    // restarts in onResume.
                    elencoPre.startListening();
                    elencoAss.startListening();
                } else {
                    leggi_evento(dataEvento);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Plays one of six confirmation clips, but only in normal ringer mode; silent and vibrate
     * modes just log. nextInt(6) yields 0 to 5: 0 to 4 pick ok1 to ok5 and 5 picks momma_si. For
     * example, a draw of 3 plays ok4. The number is drawn even when nothing plays.
     */
    private void suono_ok(){
        Random r = new Random();
        int pescaNum = r.nextInt(6);
        switch (audioM.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp","Silent mode");

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp","Vibrate mode");

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("MyApp","Normal mode");
                if (pescaNum == 0){
                    ok1.start();
                } else if (pescaNum == 1){
                    ok2.start();
                } else if (pescaNum == 2){
                    ok3.start();
                } else if (pescaNum == 3){
                    ok4.start();
                } else if (pescaNum == 4){
                    ok5.start();
                } else {
                    momma_si.start();
                }

                break;
        }
    }

    /**
     * Same as suono_ok with eight clips. nextInt(8) yields 0 to 7: 0 to 4 pick no1 to no5, 5
     * momma_no, 6 snake_cade and 7 pentirsi. For example, a draw of 6 plays snake_cade. Only
     * normal ringer mode makes a sound.
     */
    private void suono_no(){
        Random r = new Random();
        int pescaNum = r.nextInt(8);
        switch (audioM.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp","Silent mode");

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp","Vibrate mode");

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("MyApp","Normal mode");
                if (pescaNum == 0){
                    no1.start();
                } else if (pescaNum == 1){
                    no2.start();
                } else if (pescaNum == 2){
                    no3.start();
                } else if (pescaNum == 3){
                    no4.start();
                } else if (pescaNum == 4){
                    no5.start();
                } else if (pescaNum == 5){
                    momma_no.start();
                } else if (pescaNum == 6){
                    snake_cade.start();
                } else {
                    pentirsi.start();
                }

                break;
        }
    }

    /**
     * Single confirm button for the shared input field etCambio. It checks the three cambio flags
     * in the order member, event, password, and runs each action whose flag is false. Level-0
     * users can only reach the password change. The flags are lowered by the buttons that opened
     * the panel.
     */
    private void bottone_fatto(){
        btnFatto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!datiCondivisi.getString("livello", "").equals("0")){
                    // Per creare un membro
                    if (!cambioNuovoMembro){
                        // Rejects an empty name, and also a whitespace-only name through the trim
                        // test below, which catches what isEmpty lets through.
                        if (etCambio.getText().toString().isEmpty()){
                            mProgress.dismiss();
                            new Creo_toast(Home.this, Home.this, "Nome utente non scritto!").show();
                        } else {
                            if (etCambio.getText().toString().trim().isEmpty()){
                                mProgress.dismiss();
                                new Creo_toast(Home.this, Home.this, "Nome utente non scritto!").show();
                            } else {
                                mProgress.show();
                                mProgress.setCancelable(false);   // Impedisco all'utente di spegnare il caricamento
                                mProgress.setCanceledOnTouchOutside(false);

                                String nome = etCambio.getText().toString().toLowerCase();
                                String email = nome.replace(" ", "").trim();
                                final String nomeFinalePrimaLetteraGrande = email.substring(0, 1).toUpperCase() + email.substring(1).toLowerCase();
                                final String emailNuovoMembro = email+"@esempio.example"; // Per il database
                                final String password = "YOUR_DEFAULT_PASSWORD"; // Per il database
                                final String telefono = "0";

                                // Creating the account signs the new user in, so getCurrentUser()
                                // in the callbacks below returns the new member, not the admin.
                                // The profile is stored under Utenti/<new uid>. Then the admin is
                                // signed out and signed back in with the email and password kept
                                // in preferences.
                                mAuto.createUserWithEmailAndPassword(emailNuovoMembro, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()){
                                            datiEvento.put("attivo", "si");
                                            datiEvento.put("livello", "0");
                                            datiEvento.put("nome", nomeFinalePrimaLetteraGrande);
                                            // Stores the hash of the new uid and the password
                                            // produced by impronta, not the password itself.
                                            datiEvento.put("password", impronta(mAuto.getCurrentUser().getUid(), password));
                                            datiEvento.put("email", emailNuovoMembro);
                                            datiEvento.put("telefono", telefono);
                                            datiEvento.put("uid", mAuto.getCurrentUser().getUid());

                                            mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).setValue(datiEvento).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()){
                                                        mAuto.signOut();
                                                        // Relies on the preference password being current;
                                                        // inviare_nuova_pass updates it after every change.
                                                        // If this sign-in fails, the app stays signed out
                                                        // and shows an error.
                                                        mAuto.signInWithEmailAndPassword(datiCondivisi.getString("email", ""), datiCondivisi.getString("password", ""))
                                                                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                                                        if (task.isSuccessful()){
                                                                            etCambio.setText("");
                                                                            // Closing sequence used after each successful
                                                                            // action. anim_dw slides the input panel out. Its
                                                                            // end hides rlImpo and llImpCambio, then slides back
                                                                            // in the name button, ibGlobal and, for admins,
                                                                            // ibMessaggi.
                                                                            anim_up.setAnimationListener(new Animation.AnimationListener() {
                                                                                @Override
                                                                                public void onAnimationStart(Animation animation) {
                                                                                    if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                                        ibMessaggi.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    tvBtnNome.setVisibility(View.VISIBLE);
                                                                                    ibGlobal.setVisibility(View.VISIBLE);
                                                                                }
                                                                                @Override
                                                                                public void onAnimationEnd(Animation animation) {
                                                                                }
                                                                                @Override
                                                                                public void onAnimationRepeat(Animation animation) {
                                                                                }
                                                                            });
                                                                            anim_dw.setAnimationListener(new Animation.AnimationListener() {
                                                                                @Override
                                                                                public void onAnimationStart(Animation animation) {
                                                                                }
                                                                                @Override
                                                                                public void onAnimationEnd(Animation animation) {
                                                                                    rlImpo.setVisibility(View.INVISIBLE);
                                                                                    llImpCambio.setVisibility(View.INVISIBLE);
                                                                                    tvBtnNome.startAnimation(anim_up);
                                                                                    ibGlobal.startAnimation(anim_up);
                                                                                    if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                                        ibMessaggi.startAnimation(anim_up);
                                                                                    }
                                                                                }
                                                                                @Override
                                                                                public void onAnimationRepeat(Animation animation) {
                                                                                }
                                                                            });
                                                                            llImpCambio.startAnimation(anim_dw);
                                                                            // Flag back to true, so the next Fatto press does
                                                                            // not try to create the member again.
                                                                            cambioNuovoMembro = true;

                                                                            mProgress.dismiss();
                                                                            new Creo_toast(Home.this, Home.this, "Membro "+nomeFinalePrimaLetteraGrande+" aggiunto!").show();
                                                                        } else {
                                                                            mProgress.dismiss();
                                                                            new Creo_toast(Home.this, Home.this,"Errore non riesco a riconnettermi!").show();
                                                                        }
                                                                    }
                                                                });
                                                    } else {
                                                        mProgress.dismiss();
                                                        new Creo_toast(Home.this, Home.this, "ERRORE CRITICO, CONTATTA IL MIO CREATORE!").show();
                                                    }
                                                }
                                            });
                                        } else {
                                            mProgress.dismiss();
                                            // Compares against the exact English message Firebase
                                            // Auth gives for a duplicate email and shows two
                                            // hints. Any other failure shows its localized message
                                            // as it is.
                                            if (task.getException().getLocalizedMessage().equals("The email address is already in use by another account.")){
                                                new Creo_toast(Home.this, Home.this, "Questo utente esiste già in archivio!").show();
                                                new Creo_toast_red(Home.this, Home.this, "Se lo hai eliminato in precedenza contatta il mio creatore per aggiungerlo!").show();
                                            } else {
                                                new Creo_toast(Home.this, Home.this, task.getException().getLocalizedMessage()).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }

                    // Per creare l'evento
                    if (!cambioCreaEvento){
                        if (etCambio.getText().toString().isEmpty()){
                            mProgress.dismiss();
                            new Creo_toast(Home.this, Home.this, "Descrizione vuota!").show();
                        } else {
                            if (etCambio.getText().toString().equals(" ")){
                                mProgress.dismiss();
                                new Creo_toast(Home.this, Home.this, "Descrizione vuota!").show();
                            } else {
                                // Se c'era prima svuoto completamente l'evento e lo ricreo
                                mData.child("Evento").removeValue();
                                sonoPresente = false;

                                mProgress.show();
                                mProgress.setCancelable(false);   // Impedisco all'utente di spegnare il caricamento
                                mProgress.setCanceledOnTouchOutside(false);

                                // One Calendar reading gives three keys. dataInVista (dd-MM-yyyy)
                                // is for display. dataMomentoCreazione (yyyyMMddHHmmss) is the
                                // event's key in the history. The four-digit year groups that
                                // history under Presenze.
                                final Calendar cal = Calendar.getInstance();
                                final SimpleDateFormat sdfDataVista = new SimpleDateFormat("dd-MM-yyyy");
                                final SimpleDateFormat sdfDataQuale = new SimpleDateFormat("yyyyMMddHHmmss");
                                SimpleDateFormat data_dell_anno = new SimpleDateFormat("yyyy");
                                final String dataInVista = sdfDataVista.format(cal.getTime());
                                final String dataMomentoCreazione = sdfDataQuale.format(cal.getTime());
                                final String dataPerQualeAnno = data_dell_anno.format(cal.getTime());

                                // Every child of Utenti starts as absent. For each member the code
                                // writes Evento/Assente/<uid>, the member's name under
                                // Presenze/<year>/<uid>/nome, and an assente entry whose key and
                                // value are both the creation key.
                                mData.child("Utenti").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        datiEvento.clear();
                                        for (DataSnapshot ds : dataSnapshot.getChildren()){
                                            Lettura_evento lettura_evento = ds.getValue(Lettura_evento.class);
                                            String identificativo = lettura_evento.getUid();
                                            String nome = lettura_evento.getNome();

                                            // Salvo i nomi nella lista
                                            datiEvento.put("nome", nome);
                                            datiEvento.put("uid", identificativo);
                                            // Creo l'evento -> Evento -> Assente -> Identificativo
                                            // Creo l'evento -> Presenze -> DataAnno -> Identificativo
                                            mData.child("Evento").child("Assente").child(identificativo).setValue(datiEvento);
                                            mData.child("Presenze").child(dataPerQualeAnno).child(identificativo).child("nome").setValue(nome);
                                            mData.child("Presenze").child(dataPerQualeAnno).child(identificativo).child("assente").child(dataMomentoCreazione).setValue(dataMomentoCreazione);
                                        }

                                        // Scrivo la data
                                        mData.child("Evento").child("data").setValue(dataInVista).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()){
                                                    mData.child("Evento").child("descrizione").setValue(etCambio.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()){
                                                                mData.child("Evento").child("quale").setValue(dataMomentoCreazione).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if (task.isSuccessful()){
                                                                            // Invio la notifica
                                                                            stringRequest = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
                                                                                @Override
                                                                                public void onResponse(String response) {
                                                                                    new Creo_toast(Home.this, Home.this, "Notifica inviata!").show();
                                                                                }
                                                                            }, new Response.ErrorListener() {
                                                                                @Override
                                                                                public void onErrorResponse(VolleyError error) {
                                                                                    new Creo_toast(Home.this, Home.this, "Errore invio notifica!").show();
                                                                                }
                                                                            });
                                                                            queue.add(stringRequest);

                                                                            etCambio.setText("");
                                                                            anim_up.setAnimationListener(new Animation.AnimationListener() {
                                                                                @Override
                                                                                public void onAnimationStart(Animation animation) {
                                                                                    if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                                        ibMessaggi.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    tvBtnNome.setVisibility(View.VISIBLE);
                                                                                    ibGlobal.setVisibility(View.VISIBLE);
                                                                                }
                                                                                @Override
                                                                                public void onAnimationEnd(Animation animation) {
                                                                                }
                                                                                @Override
                                                                                public void onAnimationRepeat(Animation animation) {
                                                                                }
                                                                            });
                                                                            anim_dw.setAnimationListener(new Animation.AnimationListener() {
                                                                                @Override
                                                                                public void onAnimationStart(Animation animation) {
                                                                                }
                                                                                @Override
                                                                                public void onAnimationEnd(Animation animation) {
                                                                                    rlImpo.setVisibility(View.INVISIBLE);
                                                                                    llImpCambio.setVisibility(View.INVISIBLE);
                                                                                    tvBtnNome.startAnimation(anim_up);
                                                                                    ibGlobal.startAnimation(anim_up);
                                                                                    if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                                        ibMessaggi.startAnimation(anim_up);
                                                                                    }
                                                                                }
                                                                                @Override
                                                                                public void onAnimationRepeat(Animation animation) {
                                                                                }
                                                                            });
                                                                            llImpCambio.startAnimation(anim_dw);
                                                                            // Flag reset and keyboard hidden, so the buttons
                                                                            // behind the panel can be tapped again.
                                                                            cambioCreaEvento = true;

                                                                            chiudiTastiera();
                                                                            mProgress.dismiss();
                                                                        } else {
                                                                            mProgress.dismiss();
                                                                            new Creo_toast(Home.this, Home.this, "Errore connessione, riprova!").show();
                                                                        }
                                                                    }
                                                                });
                                                            } else {
                                                                mProgress.dismiss();
                                                                new Creo_toast(Home.this, Home.this, "Errore connessione, riprova!").show();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    mProgress.dismiss();
                                                    new Creo_toast(Home.this, Home.this, "Errore connessione, riprova!").show();
                                                }
                                            }
                                        });
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }
                        }
                    }

                    // Per cambio password
                    if (!cambioPass){
                        inviare_nuova_pass();
                    }
                } else {
                    // The password change is the only Fatto action open to level-0 users.
                    if (!cambioPass){
                        inviare_nuova_pass();
                    }
                }
            }
        });
    }

    /**
     * Installs two persistent listeners. They keep preNum and assNum equal to the child counts of
     * Evento/Presente and Evento/Assente, label the buttons "Presente - n" and "Assente - n", and
     * call quanteRisposte. A missing node counts as 0, which is the case when no event exists.
     */
    private void contaRisposte(){
        ascoltoPresenti = mData.child("Evento").child("Presente").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotPresenti) {
                if (dataSnapshotPresenti.exists()){
                    preNum = dataSnapshotPresenti.getChildrenCount();
                    btnPresente.setText("Presente - "+preNum);
                    quanteRisposte();
                } else {
                    preNum = 0;
                    btnPresente.setText("Presente - 0");
                    quanteRisposte();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        ascoltoAssenti = mData.child("Evento").child("Assente").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotAssente) {
                if (dataSnapshotAssente.exists()){
                    assNum = dataSnapshotAssente.getChildrenCount();
                    btnAssente.setText("Assente - "+assNum);
                    quanteRisposte();
                } else {
                    assNum = 0;
                    btnAssente.setText("Assente - 0");
                    quanteRisposte();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Refreshes the answer buttons from sonoPresente and shows the voter total. For example,
     * preNum 3 and assNum 5 show "8". After mettiPresente writes the user into Presente, the
     * present listener lands here with sonoPresente true and greys out btnPresente.
     */
    private void quanteRisposte(){
        // Per controllo che sono presente oppure assente, nel caso setto i tasti
        if (sonoPresente){
            btnPresente.setClickable(false);
            btnPresente.setBackgroundResource(R.drawable.btn_dw_pre);
            btnPresente.setTextColor(getResources().getColor(R.color.colorGrigioDisattiva));
            btnAssente.setClickable(true);
            btnAssente.setBackgroundResource(R.drawable.btn_sfondo_ass);
            btnAssente.setTextColor(getResources().getColor(R.color.colorBianco));
        } else {
            btnAssente.setClickable(false);
            btnAssente.setBackgroundResource(R.drawable.btn_dw_ass);
            btnAssente.setTextColor(getResources().getColor(R.color.colorGrigioDisattiva));
            btnPresente.setClickable(true);
            btnPresente.setBackgroundResource(R.drawable.btn_sfondo_pre);
            btnPresente.setTextColor(getResources().getColor(R.color.colorBianco));
        }
        long numeroVotanti = preNum+assNum;
        // Concatenating with an empty string turns the long into the text shown.
        tvNumeroVotanti.setText(""+numeroVotanti);
    }

    /**
     * Wires the admin controls; called once from onCreate for users whose level is not "0". Most
     * handlers either open the input panel and lower one cambio flag for btnFatto, or act on
     * Evento directly.
     */
    private void attivaBottoni_speciali(){
        ibMessaggi.setVisibility(View.VISIBLE);
        ibGlobal.setVisibility(View.VISIBLE);

        ibMessaggi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Home.this, Messaggi.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Creo un accesso
        btnNuovoMembro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers the flag, so btnFatto will create a member from the typed name. The menu
                // slides out, then the input panel slides in with an empty field.
                cambioNuovoMembro = false;

                etCambio.setHint("Nome nuovo membro ...");
                etCambio.setText("");
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llImpCambio.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        swMenu.setVisibility(View.INVISIBLE);
                        rlImpo.setVisibility(View.VISIBLE);
                        llImpCambio.startAnimation(anim_up);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                swMenu.startAnimation(anim_dw);
            }
        });

        // Creo un evento
        btnCreaEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same input panel as the member form, but the lowered flag makes btnFatto create
                // an event with the typed text as its description.
                cambioCreaEvento = false;

                etCambio.setHint("Descrizione ...");
                etCambio.setText("");
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llImpCambio.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        swMenu.setVisibility(View.INVISIBLE);
                        rlImpo.setVisibility(View.VISIBLE);
                        llImpCambio.startAnimation(anim_up);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                swMenu.startAnimation(anim_dw);
            }
        });

        // Elimino l'evento
        ibEliminaEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the whole Evento node at once, without confirmation. The Presenze
                // history written for the event stays. The date listener then hides the panel and
                // stops both lists.
                mData.child("Evento").removeValue();
            }
        });

        // Invio la notifica
        ibNotifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgress.show();
                mProgress.setCancelable(false);
                mProgress.setCanceledOnTouchOutside(false);

                // Sends the same GET as event creation. On success the menu slides out and a toast
                // confirms; on error only the dialog closes and a toast shows.
                stringRequest = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        anim_up.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (!datiCondivisi.getString("livello", "").equals("0")){
                                    ibMessaggi.setVisibility(View.VISIBLE);
                                }
                                tvBtnNome.setVisibility(View.VISIBLE);
                                ibGlobal.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        anim_dw.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                swMenu.setVisibility(View.INVISIBLE);
                                tvBtnNome.startAnimation(anim_up);
                                ibGlobal.startAnimation(anim_up);
                                if (!datiCondivisi.getString("livello", "").equals("0")){
                                    ibMessaggi.startAnimation(anim_up);
                                }
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        swMenu.startAnimation(anim_dw);
                        mProgress.dismiss();
                        new Creo_toast_red(Home.this, Home.this, "Notifica inviata!").show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgress.dismiss();
                        new Creo_toast_red(Home.this, Home.this, "Errore invio notifica!").show();
                    }
                });
                queue.add(stringRequest);
            }
        });

        // Annullo l'evento
        btnAnnullaEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the event and also erases its history. It reads quale, then for each
                // member removes both the presente and the assente entries stored under the
                // current year and that key.
                mProgress.show();
                mProgress.setCancelable(false);   // Impedisco all'utente di spegnare il caricamento
                mProgress.setCanceledOnTouchOutside(false);

                // Per avere la data
                Calendar cal = Calendar.getInstance();
                final String quale = new SimpleDateFormat("yyyy").format(cal.getTime());

                mData.child("Evento").child("quale").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshotQuale) {
                        if (dataSnapshotQuale.exists()){
                            mData.child("Utenti").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot ds : dataSnapshot.getChildren()){
                                        Lettura_evento lettura_evento = ds.getValue(Lettura_evento.class);
                                        String identificativo = lettura_evento.getUid();

                                        mData.child("Presenze").child(quale).child(identificativo)
                                                .child("presente").child(dataSnapshotQuale.getValue().toString()).removeValue();
                                        mData.child("Presenze").child(quale).child(identificativo)
                                                .child("assente").child(dataSnapshotQuale.getValue().toString()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()){
                                                    mData.child("Evento").removeValue();

                                                    anim_up.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                            if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                ibMessaggi.setVisibility(View.VISIBLE);
                                                            }
                                                            tvBtnNome.setVisibility(View.VISIBLE);
                                                            ibGlobal.setVisibility(View.VISIBLE);
                                                        }
                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                        }
                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }
                                                    });
                                                    anim_dw.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }
                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            swMenu.setVisibility(View.INVISIBLE);
                                                            tvBtnNome.startAnimation(anim_up);
                                                            ibGlobal.startAnimation(anim_up);
                                                            if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                ibMessaggi.startAnimation(anim_up);
                                                            }
                                                        }
                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }
                                                    });
                                                    swMenu.startAnimation(anim_dw);
                                                    mProgress.dismiss();
                                                } else {
                                                    mProgress.dismiss();
                                                    // Perchè non lo ha eliminato
                                                    new Creo_toast(Home.this, Home.this,"Errore eliminazione evento, riprova!").show();
                                                }
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        } else {
                            mProgress.dismiss();
                            // Nessun evento attivo
                            new Creo_toast(Home.this, Home.this,"Nessun evento da eliminare!").show();
                        }

                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }
        });

        // Operazioni soldi
        btnSpese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next screen starts from anim_up's onAnimationStart, so the menu has already
                // slid out and the header is restored before leaving.
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.setVisibility(View.VISIBLE);
                        }
                        tvBtnNome.setVisibility(View.VISIBLE);
                        ibGlobal.setVisibility(View.VISIBLE);
                        // Passo all'attività
                        Intent i = new Intent(Home.this, Spese.class);
                        startActivity(i);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        swMenu.setVisibility(View.INVISIBLE);
                        tvBtnNome.startAnimation(anim_up);
                        ibGlobal.startAnimation(anim_up);
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.startAnimation(anim_up);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                swMenu.startAnimation(anim_dw);
            }
        });
    }

    /**
     * Moves the signed-in user from absent to present for the current event. The sound plays at
     * once, before it is known whether an event exists; without Evento/quale nothing is written.
     * The list entry carries the display name. The history entry under
     * Presenze/<year>/<uid>/presente uses the event key as both key and value.
     */
    private void mettiPresente(){
        mProgress.show();
        mProgress.setCancelable(false);   // Impedisco all'utente di spegnare il caricamento
        mProgress.setCanceledOnTouchOutside(false);

        suono_ok();

        // Per avere la data
        Calendar cal = Calendar.getInstance();
        // Year taken from the device clock now, used to pick the history bucket.
        final String quale = new SimpleDateFormat("yyyy").format(cal.getTime());

        // Mi tolgo dagli assenti e mi metto tra i presenti con il mio nickname
        mData.child("Evento").child("quale").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // Elimino dagli assenti il mio nome
                    mData.child("Evento").child("Assente").child(mAuto.getCurrentUser().getUid()).removeValue();
                    mData.child("Presenze").child(quale).child(mAuto.getCurrentUser().getUid()).child("assente").child(dataSnapshot.getValue().toString()).removeValue();
                    // Ora metto me stesso presente
                    datiPresente.put("nome", mAuto.getCurrentUser().getDisplayName());
                    datiPresente.put("uid", mAuto.getCurrentUser().getUid());
                    mData.child("Evento").child("Presente").child(mAuto.getCurrentUser().getUid()).setValue(datiPresente);
                    mData.child("Presenze").child(quale).child(mAuto.getCurrentUser().getUid()).child("presente").child(dataSnapshot.getValue().toString()).setValue(dataSnapshot.getValue().toString());

                    // Only btnAssente is re-enabled here. btnPresente is greyed out by
                    // quanteRisposte when the present count listener fires.
                    sonoPresente = true;
                    // Riattivo il bottone assente
                    btnAssente.setClickable(true);
                    btnAssente.setBackgroundResource(R.drawable.btn_sfondo_ass);
                    btnAssente.setTextColor(getResources().getColor(R.color.colorBianco));
                    mProgress.dismiss();
                } else {
                    mProgress.dismiss();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Mirror of mettiPresente. It plays a refusal sound, removes the user from Presente and the
     * presente history, adds them to Assente and the assente history, and re-enables btnPresente.
     */
    private void mettiAssente(){
        mProgress.show();
        mProgress.setCancelable(false);   // Impedisco all'utente di spegnare il caricamento
        mProgress.setCanceledOnTouchOutside(false);

        suono_no();

        // Per avere la data
        Calendar cal = Calendar.getInstance();
        final String quale = new SimpleDateFormat("yyyy").format(cal.getTime());

        // Mi tolgo dai presenti e mi metto tra gli assenti
        mData.child("Evento").child("quale").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // Elimino dai presenti il mio nome
                    mData.child("Evento").child("Presente").child(mAuto.getCurrentUser().getUid()).removeValue();
                    mData.child("Presenze").child(quale).child(mAuto.getCurrentUser().getUid()).child("presente").child(dataSnapshot.getValue().toString()).removeValue();
                    // Ora metto me stesso assente
                    datiAssente.put("nome", mAuto.getCurrentUser().getDisplayName());
                    datiAssente.put("uid", mAuto.getCurrentUser().getUid());
                    mData.child("Evento").child("Assente").child(mAuto.getCurrentUser().getUid()).setValue(datiAssente);
                    mData.child("Presenze").child(quale).child(mAuto.getCurrentUser().getUid()).child("assente").child(dataSnapshot.getValue().toString()).setValue(dataSnapshot.getValue().toString());

                    sonoPresente = false;
                    btnPresente.setClickable(true);
                    btnPresente.setBackgroundResource(R.drawable.btn_sfondo_pre);
                    btnPresente.setTextColor(getResources().getColor(R.color.colorBianco));
                    mProgress.dismiss();
                } else {
                    mProgress.dismiss();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Wires the controls every user has: the global screen, the two answer buttons, the header
     * menu, settings, the password panel, and the screens opened from the menu.
     */
    private void attivaBottoni_normali(){
        ibGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Home.this, Global.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        btnPresente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps reach this listener only while the button is clickable. quanteRisposte and
                // the adapters toggle that from sonoPresente.
                mettiPresente();
            }
        });

        btnAssente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mettiAssente();
            }
        });

        tvBtnNome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the menu. The header items slide out, are hidden at the end, and the
                // scrolling menu slides in.
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        swMenu.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tvBtnNome.setVisibility(View.INVISIBLE);
                        ibGlobal.setVisibility(View.INVISIBLE);
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.setVisibility(View.INVISIBLE);
                        }
                        swMenu.startAnimation(anim_up);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                tvBtnNome.startAnimation(anim_dw);
                ibGlobal.startAnimation(anim_dw);
                // ibMessaggi is animated only for admins, since it stays hidden for level 0.
                if (!datiCondivisi.getString("livello", "").equals("0")){
                    ibMessaggi.startAnimation(anim_dw);
                }
            }
        });

        btnPresenze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.setVisibility(View.VISIBLE);
                        }
                        tvBtnNome.setVisibility(View.VISIBLE);
                        ibGlobal.setVisibility(View.VISIBLE);
                        // Passo all'attività
                        Intent i = new Intent(Home.this, Presenze.class);
                        startActivity(i);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        swMenu.setVisibility(View.INVISIBLE);
                        tvBtnNome.startAnimation(anim_up);
                        ibGlobal.startAnimation(anim_up);
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.startAnimation(anim_up);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                swMenu.startAnimation(anim_dw);
            }
        });

        // Settings: the menu slides out, then the header and menu are hidden and llImp slides in.
        ibImpo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llImp.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tvBtnNome.setVisibility(View.INVISIBLE);
                        ibGlobal.setVisibility(View.INVISIBLE);
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.setVisibility(View.INVISIBLE);
                        }
                        swMenu.setVisibility(View.INVISIBLE);
                        llImp.setVisibility(View.VISIBLE);
                        llImp.startAnimation(anim_up);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                swMenu.startAnimation(anim_dw);
            }
        });

        // Password panel. llImp slides out and llImpCambio slides in with an empty field. Lowering
        // cambioPass makes btnFatto call inviare_nuova_pass.
        btnCambioPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llImpCambio.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llImp.setVisibility(View.INVISIBLE);
                        rlImpo.setVisibility(View.VISIBLE);
                        llImpCambio.startAnimation(anim_up);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                llImp.startAnimation(anim_dw);
                etCambio.setHint("Nuova password...");
                etCambio.setText("");
                cambioPass = false;
            }
        });

        // Tapping the backdrop of the input panel closes it. Unlike the back key, this leaves the
        // cambio flags as they are.
        rlImpo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.setVisibility(View.VISIBLE);
                        }
                        tvBtnNome.setVisibility(View.VISIBLE);
                        ibGlobal.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rlImpo.setVisibility(View.INVISIBLE);
                        llImpCambio.setVisibility(View.INVISIBLE);
                        tvBtnNome.startAnimation(anim_up);
                        ibGlobal.startAnimation(anim_up);
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.startAnimation(anim_up);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                llImpCambio.startAnimation(anim_dw);
            }
        });

        // Comportamento scorretto
        btnCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anim_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.setVisibility(View.VISIBLE);
                        }
                        tvBtnNome.setVisibility(View.VISIBLE);
                        ibGlobal.setVisibility(View.VISIBLE);
                        Intent i = new Intent(Home.this, Comportamento_scorretto.class);
                        startActivity(i);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim_dw.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        swMenu.setVisibility(View.INVISIBLE);
                        tvBtnNome.startAnimation(anim_up);
                        ibGlobal.startAnimation(anim_up);
                        if (!datiCondivisi.getString("livello", "").equals("0")){
                            ibMessaggi.startAnimation(anim_up);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                swMenu.startAnimation(anim_dw);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the adapters stopped in onStop. They are null until leggi_evento has run once.
        if (elencoPre != null){
            elencoPre.startListening();
        }
        if (elencoAss!= null){
            elencoAss.startListening();
        }
        ShortcutBadger.removeCount(Home.this);
        mNotifica.cancelAll();
        // app_aperta is "si" while the screen is started or resumed. It becomes "no" in onStop or
        // when the back key sends the user to the launcher.
        modDatiCond.putString("app_aperta", "si");
        modDatiCond.apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        modDatiCond.putString("app_aperta", "si");
        modDatiCond.apply();
        ShortcutBadger.removeCount(Home.this);
        mNotifica.cancelAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ShortcutBadger.removeCount(Home.this);
        mNotifica.cancelAll();
        modDatiCond.putString("app_aperta", "si");
        modDatiCond.apply();
    }

    @Override
    protected void onStop() {
        // Stops the list adapters while the screen is hidden. The three ValueEventListeners stay
        // attached until onDestroy.
        super.onStop();
        if (elencoPre != null) {
            elencoPre.stopListening();
        }
        if (elencoAss != null) {
            elencoAss.stopListening();
        }
        modDatiCond.putString("app_aperta", "no");
        modDatiCond.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the same paths the listeners were added to in onCreate and contaRisposte.
        mData.child("Evento").child("data").removeEventListener(ascoltoData);
        mData.child("Evento").child("Presente").removeEventListener(ascoltoPresenti);
        mData.child("Evento").child("Assente").removeEventListener(ascoltoAssenti);
        // Frees each of the fourteen players created in onCreate.
        for (MediaPlayer suono : new MediaPlayer[]{ok1, ok2, ok3, ok4, ok5, momma_si, no1, no2, no3, no4, no5, momma_no, snake_cade, pentirsi}) {
            suono.release();
        }
    }

    // Impronta SHA-256 della password, con l'uid come sale: in database non va la password in chiaro
    private static String impronta(String uid, String password) {
        // Hashes the uid, a colon and the password as UTF-8 bytes. Each of the 32 digest bytes is
        // written as two lowercase hex digits, giving 64 characters; for example, byte 0x0a
        // becomes "0a". The same uid and password always give the same string.
        try {
            StringBuilder esadecimale = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8))) {
                esadecimale.append(String.format("%02x", b));
            }
            return esadecimale.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected. The
            // checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Validates the new password: not empty, not exactly one space, and at least 6 characters, so
     * "abc12" is rejected. It then reads the user's email and stored hash, reauthenticates with
     * that email and the old password from preferences, and updates the password. Finally it
     * stores the new hash in the database and the new plain password in preferences.
     */
    private void inviare_nuova_pass(){
        if (TextUtils.isEmpty(etCambio.getText().toString())) {
            new Creo_toast(Home.this, Home.this, "Password vuota!").show();
        } else {
            if (etCambio.getText().toString().equals(" ")){
                new Creo_toast(Home.this, Home.this, "Password vuota!").show();
            } else {
                if (etCambio.getText().length() < 6){
                    new Creo_toast(Home.this, Home.this, "Password corta, 6 caratteri minimo!").show();
                } else {
                    mProgress.show();
                    mProgress.setCancelable(false);
                    mProgress.setCanceledOnTouchOutside(false);

                    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // The email used for reauthentication comes from the database record. The
                    // stored hash is read below only to check that it exists; its value is not
                    // compared.
                    mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("email").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot dataSnapshotEmail) {
                            if (dataSnapshotEmail.exists()){
                                mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("password").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshotPass) {
                                        if (dataSnapshotPass.exists()){
                                            AuthCredential credential = EmailAuthProvider.getCredential(dataSnapshotEmail.getValue().toString(), datiCondivisi.getString("password", ""));

                                            // Prima riconnetto la vecchia pass poi la altero
                                            user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // Ora posso cambiare la pass
                                                    if (task.isSuccessful()){
                                                        user.updatePassword(etCambio.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()){
                                                                    // Cambio l'impronta della password in database
                                                                    mData.child("Utenti").child(mAuto.getCurrentUser().getUid()).child("password").setValue(impronta(mAuto.getCurrentUser().getUid(), etCambio.getText().toString()));
                                                                    // Keeps the preference password equal to the new
                                                                    // one. The member-creation flow signs back in with
                                                                    // it, and the next change reauthenticates with it.
                                                                    modDatiCond.putString("password", etCambio.getText().toString()).apply();
                                                                    anim_up.setAnimationListener(new Animation.AnimationListener() {
                                                                        @Override
                                                                        public void onAnimationStart(Animation animation) {
                                                                            if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                                ibMessaggi.setVisibility(View.VISIBLE);
                                                                            }
                                                                            tvBtnNome.setVisibility(View.VISIBLE);
                                                                            ibGlobal.setVisibility(View.VISIBLE);
                                                                        }
                                                                        @Override
                                                                        public void onAnimationEnd(Animation animation) {
                                                                        }
                                                                        @Override
                                                                        public void onAnimationRepeat(Animation animation) {
                                                                        }
                                                                    });
                                                                    anim_dw.setAnimationListener(new Animation.AnimationListener() {
                                                                        @Override
                                                                        public void onAnimationStart(Animation animation) {
                                                                        }
                                                                        @Override
                                                                        public void onAnimationEnd(Animation animation) {
                                                                            rlImpo.setVisibility(View.INVISIBLE);
                                                                            llImpCambio.setVisibility(View.INVISIBLE);
                                                                            tvBtnNome.startAnimation(anim_up);
                                                                            ibGlobal.startAnimation(anim_up);
                                                                            if (!datiCondivisi.getString("livello", "").equals("0")){
                                                                                ibMessaggi.startAnimation(anim_up);
                                                                            }
                                                                        }
                                                                        @Override
                                                                        public void onAnimationRepeat(Animation animation) {
                                                                        }
                                                                    });
                                                                    llImpCambio.startAnimation(anim_dw);
                                                                    cambioPass = true;
                                                                    mProgress.dismiss();
                                                                    new Creo_toast(Home.this, Home.this, "Password cambiata!").show();
                                                                } else {
                                                                    mProgress.dismiss();
                                                                    new Creo_toast(Home.this, Home.this, "Errore connesione, roprova!").show();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        String messaggio = task.getException().getMessage();
                                                        mProgress.dismiss();
                                                        new Creo_toast(Home.this, Home.this, messaggio).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            mProgress.dismiss();
                                        }
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            } else {
                                mProgress.dismiss();
                                new Creo_toast(Home.this, Home.this, "Errore di connessione, riprova!").show();
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key handling depends on what is shown. On the main screen, a second press within
        // 3000 ms leaves. Otherwise it closes whichever is open, checked in the order menu, input
        // panel, settings. The method returns false in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tvBtnNome.getVisibility() == View.VISIBLE){
                if (chiudoApp == false){
                    modDatiCond.putString("app_aperta", "no");
                    modDatiCond.apply();
                    // Sends the user to the launcher instead of finishing the activity, after
                    // marking the app as not open.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    new Creo_toast_red(Home.this, Home.this, "Tocca di nuovo per uscire").show();
                    chiudoApp = false;

                    Handler handler = new Handler();
                    // Disarms after 3000 ms, so two presses further apart only show the hint
                    // again.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            chiudoApp = true;
                        }
                    }, 3000);
                }
            } else {
                if (swMenu.getVisibility() == View.VISIBLE){
                    anim_up.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (!datiCondivisi.getString("livello", "").equals("0")){
                                ibMessaggi.setVisibility(View.VISIBLE);
                            }
                            tvBtnNome.setVisibility(View.VISIBLE);
                            ibGlobal.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    anim_dw.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            swMenu.setVisibility(View.INVISIBLE);
                            tvBtnNome.startAnimation(anim_up);
                            ibGlobal.startAnimation(anim_up);
                            if (!datiCondivisi.getString("livello", "").equals("0")){
                                ibMessaggi.startAnimation(anim_up);
                            }
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    swMenu.startAnimation(anim_dw);
                } else {
                    // Closing the input panel with the back key also sets all three cambio flags
                    // back to true, so btnFatto does nothing until a panel is opened again.
                    if (rlImpo.getVisibility() == View.VISIBLE){
                        anim_up.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (!datiCondivisi.getString("livello", "").equals("0")){
                                    ibMessaggi.setVisibility(View.VISIBLE);
                                }
                                tvBtnNome.setVisibility(View.VISIBLE);
                                ibGlobal.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        anim_dw.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                rlImpo.setVisibility(View.INVISIBLE);
                                llImpCambio.setVisibility(View.INVISIBLE);
                                tvBtnNome.startAnimation(anim_up);
                                ibGlobal.startAnimation(anim_up);
                                if (!datiCondivisi.getString("livello", "").equals("0")){
                                    ibMessaggi.startAnimation(anim_up);
                                }
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        llImpCambio.startAnimation(anim_dw);
                        // Serve per i tasti nel caso se premuti da errore o da sbadato
                        cambioPass = true;
                        cambioCreaEvento = true;
                        cambioNuovoMembro = true;
                    } else {
                        if (llImp.getVisibility() == View.VISIBLE){
                            anim_up.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    if (!datiCondivisi.getString("livello", "").equals("0")){
                                        ibMessaggi.setVisibility(View.VISIBLE);
                                    }
                                    tvBtnNome.setVisibility(View.VISIBLE);
                                    ibGlobal.setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            anim_dw.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    llImp.setVisibility(View.INVISIBLE);
                                    tvBtnNome.startAnimation(anim_up);
                                    ibGlobal.startAnimation(anim_up);
                                    if (!datiCondivisi.getString("livello", "").equals("0")){
                                        ibMessaggi.startAnimation(anim_up);
                                    }
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            llImp.startAnimation(anim_dw);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hides the soft keyboard for the focused view. With no focused view, nothing happens.
     */
    private void chiudiTastiera(){
        // Metto la tastiera giù cosi da poter ripremere bottoni
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Row holder for the present list. llTotale is the tap target used by the admin move handler
     * in elencoPre, and setNome writes the member name.
     */
    private static class elenco_risposta extends RecyclerView.ViewHolder{

        private View mView;

        private LinearLayout llTotale;
        private TextView tvNome;

        public elenco_risposta(View itemView) {
            super(itemView);
            mView = itemView;

            llTotale = mView.findViewById(R.id.mioUtente_sfondo);
            tvNome = mView.findViewById(R.id.mioUtente_testo);
        }

        private void setNome(String nome){
            tvNome.setText(nome);
        }

        private void setUid(String uid){

        }
    }

    /**
     * Row holder for the absent list, inflated from mio_utente_dx_evento. setNome writes the
     * member name into mioUtenteDX_testo.
     */
    private static class elenco_dx_risposta extends RecyclerView.ViewHolder{

        private View mView;

        private RelativeLayout rlTotale;
        private LinearLayout llTotale;
        private TextView tvNome;

        public elenco_dx_risposta(View itemView) {
            super(itemView);
            mView = itemView;

            rlTotale = mView.findViewById(R.id.mioUtenteDX_struttura);
            llTotale = mView.findViewById(R.id.mioUtenteDX_sfondo);
            tvNome = mView.findViewById(R.id.mioUtenteDX_testo);
        }

        private void setNome(String nome){
            tvNome.setText(nome);
        }

        private void setUid(String uid){

        }
    }
}
