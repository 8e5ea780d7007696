/*
 * Shows the shared event that the jsoc team currently belongs to, using the Firebase Realtime
 * Database. Members can mark attendance, and users whose stored livello is not "0" can create,
 * leave or delete events. A listener on A_Elenco/jsoc drives the screen: its value is either "0"
 * or an event key. On each change it first detaches the previous Presenze listeners, then reads
 * creato and descrizione, then attaches a live attendee list and counter. Creating an event is a
 * panel flow (description, then team selection) that writes the event node, sends a first
 * notification request, then sends one request per selected team in turn, and only then publishes
 * the key in A_Elenco/jsoc. The callbacks share chiaveLettura, genera_evento and the three
 * selection lists, and onPause detaches the listeners and finishes the activity.
 */
package gartevel.jsoc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Global extends AppCompatActivity {

    //PRESENZE
    private HashMap datiPresente = new HashMap();
    //CREA
    private HashMap datiCrea_miaSq = new HashMap();
    /**
     * Event root that invia_e_crea writes under A_Global/<key>, holding chiave, creato and
     * descrizione. datiCrea_miaSq above holds the creator's own Squadre entry. datiPresente is the
     * {nome, team} map reused for every presence write, and each use puts the same two keys again
     * before writing.
     */
    private HashMap datiCrea_evento = new HashMap();
    /**
     * Message body stored under A_Messaggi/<team>/<event key> for each notified team. It is
     * refilled with the same three keys before each write.
     */
    private HashMap datiCrea_messaggio = new HashMap();
    /**
     * True while a creation that replaces the event already joined is under way. btnCrea sets it
     * when btnDisattiva is visible. It makes btnConferma open the description panel instead of
     * removing the team, and makes btnFinito_crea leave the old event first. It is cleared by the
     * back key on the confirmation or description panel, by onPause, and at the start of each
     * invio_notifiche_messaggi call.
     */
    private boolean genera_evento = false;
    //COLLEGAMENTO
    private Creo_progress mProgress;
    /**
     * Preferences file "accesso". The "livello" entry gates the create and deactivate controls,
     * and anything other than "0" enables them. The "squadra" entry is the user's team key, used
     * for Presenze, Quanti and the creator comparison.
     */
    private SharedPreferences datiCondivisi;
    private LinearLayout llComandi, llBottoni, llEvento, llDesc, llConferma, llCrea_testo, llCrea_lista, llCrea_et;
    private RelativeLayout rlInfo, rlTotale, rlEvento, rlConferma, rlCrea_testo, rlCrea_lista;
    private TextView tvTitolo, tvDesc, tvNumUtenti, tvConferma, tvCrea_titolo_1, tvCrea_titolo_2, tvNumSquadre_crea;
    private ScrollView swDesc, swCrea_et;
    private ImageView ivUtenti;
    private Button btnPreAss, btnDisattiva, btnCrea, btnConferma, btnCrea_testo_riempi_up, btnCrea_testo_riempi_dw, btnCrea_prosegui, btnCrea_lista_riempi_up, btnCrea_lista_riempi_dw, btnFinito_crea;
    private ImageButton ibInfo;
    private RecyclerView rwTotale, rwSquadre;
    private ListView lista_sq;
    private EditText etDesc;
    /**
     * Rebuilt each time they are used: query_utenti on every Presenze change of the current event,
     * and query_squadre on every info tap. Both sort by the nome child.
     */
    private Query query_utenti, query_squadre;
    private DatabaseReference mData;
    private FirebaseRecyclerOptions<Lettura_global> options_utenti, options_squadre;
    /**
     * Live adapters. elenco_utenti is stopped before it is replaced. Both adapters are stopped on
     * each path that clears the event and in onPause, and elenco_squadre is also stopped when back
     * closes the info panel, so neither keeps observing a removed node.
     */
    private FirebaseRecyclerAdapter<Lettura_global, elenco_global_utenti> elenco_utenti;
    private FirebaseRecyclerAdapter<Lettura_global, elenco_global_squadre> elenco_squadre;
    private InputMethodManager input_tastiera;
    private FirebaseAuth mAuto;

    /**
     * mValue_ascolto_se_esiste watches A_Elenco/jsoc from onCreate until onPause. mValue_presenze
     * is a field so it can be attached to each new event and removed later. mValue_conta is the
     * instance returned by addValueEventListener in conta_presenti, kept because
     * removeEventListener needs the same instance.
     */
    private ValueEventListener mValue_presenze, mValue_ascolto_se_esiste, mValue_conta;
    /** The Presenze nodes that mValue_presenze and mValue_conta are attached to. */
    private DatabaseReference rif_presenze, rif_conta;
    /**
     * Key of the event being shown, or "0" when there is none. Handlers that read this field see
     * its value at the moment they run. btnPreAss instead uses the key captured when
     * attiva_bottoni was called.
     */
    private String chiaveLettura;
    //NOTIFICA
    private RequestQueue queue;
    private StringRequest stringRequest;
    private String link;
    /**
     * Second queue, used for the per-team requests that invio_notifiche_messaggi sends one at a
     * time. link_richiesta ends with the key of the team being notified.
     */
    private RequestQueue queue_richiesta;
    private StringRequest stringRequest_richiesta;
    private String link_richiesta;

    /**
     * Adapter of the team selection list. It reads quale_toccati on each getView, so every change
     * to the selection lists is followed by notifyDataSetChanged.
     */
    private Adattamento_squadre lista_personalizzata = new Adattamento_squadre();
    //VETTORI PER LE SQUADRE DA NOTIFICARE
    private int[] squadre_foto = {
            R.drawable.boldeagles,
            R.drawable.skulls
    };
    /**
     * squadre_foto, squadre_nomi and squadre_chiavi are parallel arrays: list position i shows
     * foto[i] and nomi[i] and selects chiavi[i]. The adapter's row count comes from
     * squadre_chiavi, so all three must keep the same length.
     */
    private String[] squadre_nomi = {
            "Bold Eagles",
            "Skulls"};
    private String[] squadre_chiavi = {
            "boldeagles",
            "skulls",
    };

    /**
     * Selection state, kept aligned by index and in tap order. quale_toccati holds the tapped
     * positions as strings (for example "1"), quale_chiave the matching team keys and quale_nome
     * the labels.
     */
    private ArrayList<String> quale_toccati = new ArrayList<String>();
    private ArrayList<String> quale_chiave = new ArrayList<String>();
    private ArrayList<String> quale_nome = new ArrayList<String>();
    /**
     * Number of selected teams. It equals the size of each list above as long as it changes
     * together with them. invio_notifiche_messaggi uses quanti_toccati - 1 as the index of the
     * last entry.
     */
    private int quanti_toccati = 0;
    /**
     * Creator team of the current event, set by prepara_btn_disattiva from the creato node. "0"
     * means creato has not been read, which btnFinito_crea reports as a connection problem.
     */
    private String creatore_evento = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global);

        mAuto = FirebaseAuth.getInstance();
        mData = FirebaseDatabase.getInstance().getReference();
        chiaveLettura = "0";
        mProgress = new Creo_progress(Global.this);
        // A transparent window background leaves only the dialog's own layout visible.
        mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Values are read from this file at each check rather than copied into fields, so later
        // changes to it are seen.
        datiCondivisi = getApplicationContext().getSharedPreferences("accesso", Context.MODE_PRIVATE);

        rlTotale = findViewById(R.id.rlTot_global);
        rlEvento = findViewById(R.id.rlEvento_global);
        rlInfo = findViewById(R.id.rlInfo_global);
        rlConferma = findViewById(R.id.rlConferme_global);
        rlCrea_testo = findViewById(R.id.rlCrea_testo_global);
        rlCrea_lista = findViewById(R.id.rlCrea_sq_global);

        tvTitolo = findViewById(R.id.tvTitolo_global);
        tvDesc = findViewById(R.id.tvDescrizione_global);
        tvNumUtenti = findViewById(R.id.tvNumUtenti_global);
        tvConferma = findViewById(R.id.tvConferme_global);
        tvNumSquadre_crea = findViewById(R.id.tvNumSq_global);
        tvCrea_titolo_1 = findViewById(R.id.tvTitoloCrea_global);
        tvCrea_titolo_2 = findViewById(R.id.tvTitoloCreaSq_global);

        llEvento = findViewById(R.id.llStruttura_global);
        llDesc = findViewById(R.id.llTesto_global);
        llBottoni = findViewById(R.id.llBottoni_global);
        llComandi = findViewById(R.id.llComandi_global);
        llConferma = findViewById(R.id.llConferme_global);
        llCrea_testo = findViewById(R.id.llCrea_testo_global);
        llCrea_lista = findViewById(R.id.llCrea_sq_global);
        llCrea_et = findViewById(R.id.llEtCrea_global);

        swDesc = findViewById(R.id.swTesto_global);
        swCrea_et = findViewById(R.id.swEtCrea_global);

        ivUtenti = findViewById(R.id.ivUtenti_global);

        btnPreAss = findViewById(R.id.btnPreAss_global);
        btnDisattiva = findViewById(R.id.btnEsciEvento_global);
        btnCrea = findViewById(R.id.btnCreaEvento_global);
        btnConferma = findViewById(R.id.btnProsegui_global);
        btnFinito_crea = findViewById(R.id.btnFinitoCrea_global);
        btnCrea_testo_riempi_up = findViewById(R.id.btnCrea_testo_riempiUP);
        btnCrea_testo_riempi_dw = findViewById(R.id.btnCrea_testo_riempiDW);
        btnCrea_lista_riempi_up = findViewById(R.id.btnCrea_lista_riempiUP);
        btnCrea_lista_riempi_dw = findViewById(R.id.btnCrea_lista_riempiDW);
        btnCrea_prosegui = findViewById(R.id.btnProseguiCrea_global);

        ibInfo = findViewById(R.id.ibInfo_global);

        etDesc = findViewById(R.id.etCrea_global);

        rwTotale = findViewById(R.id.rwTotale_global);
        rwSquadre = findViewById(R.id.rwSquadre_global);

        lista_sq = findViewById(R.id.lvSq_global);


        // Users with livello "0" see neither the create nor the deactivate button. For other
        // users, btnDisattiva is shown later by prepara_btn_disattiva once an event has loaded.
        if (!datiCondivisi.getString("livello", "").equals("0")) {
            btnCrea.setVisibility(View.VISIBLE);
        } else {
            btnCrea.setVisibility(View.INVISIBLE);
            btnDisattiva.setVisibility(View.INVISIBLE);
        }

        input_tastiera = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); //Per la tastiera

        //PROGRAMMA
        mProgress.show();
        // The dialog stays up until the first event state arrives, and being non-cancelable it
        // keeps the user from acting on an unloaded screen.
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        // Attached to A_Global/<key>/Presenze after the description is read. Any change in
        // attendance rebuilds the list adapter on a fresh query for the current key, stopping the
        // old adapter before the new one starts. A missing Presenze node hides the info button and
        // stops both adapters.
        mValue_presenze = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (ibInfo.getVisibility() == View.INVISIBLE) {
                        ibInfo.setVisibility(View.VISIBLE);
                    }
                    // This setup runs again on every rebuild. The calls only set properties, so
                    // repeating them assigns the same values again.
                    rwTotale.setHasFixedSize(true);
                    rwTotale.setItemViewCacheSize(20);
                    rwTotale.setDrawingCacheEnabled(true);
                    rwTotale.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    rwTotale.setLayoutManager(new LinearLayoutManager(Global.this));
                    query_utenti = mData.child("A_Global").child(chiaveLettura).child("Presenze").orderByChild("nome");
                    options_utenti = new FirebaseRecyclerOptions.Builder<Lettura_global>().setQuery(query_utenti, Lettura_global.class).build();
                    if (elenco_utenti != null) {
                        elenco_utenti.stopListening();
                    }
                    elenco_utenti = new FirebaseRecyclerAdapter<Lettura_global, elenco_global_utenti>(options_utenti) {
                        @Override
                        protected void onBindViewHolder(@NonNull elenco_global_utenti holder, int position, @NonNull Lettura_global model) {
                            holder.setNome(model.getNome());
                            holder.setTeam(model.getTeam(), getApplicationContext());
                        }

                        @NonNull
                        @Override
                        public elenco_global_utenti onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mio_global, parent, false);
                            // The first attendee row created ends the wait that began when the
                            // event key arrived.
                            mProgress.dismiss();
                            return new elenco_global_utenti(itemView);
                        }
                    };
                    rwTotale.setAdapter(elenco_utenti);
                    elenco_utenti.startListening();
                } else {
                    ibInfo.setVisibility(View.INVISIBLE);
                    if (elenco_squadre != null) {
                        elenco_squadre.stopListening();
                    }
                    if (elenco_utenti != null) {
                        elenco_utenti.stopListening();
                    }

                    // With nobody present no row is created, so the progress dialog has to be
                    // dismissed here.
                    mProgress.dismiss();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Reacts to A_Elenco/jsoc. A missing node or "0" means the team is in no event, and any
        // other value is the event key. For a key, it reads creato, then descrizione, and only
        // then attaches mValue_presenze, so the list is built after the title and description are
        // set. A missing creato or descrizione dismisses the progress and leaves the list
        // unattached.
        mValue_ascolto_se_esiste = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The event shown changes, so the listeners on the previous event's Presenze go.
                stacca_presenze();
                if (dataSnapshot.exists()) {
                    // "0" is written by the deactivate path, and by the delete path when jsoc is
                    // among the event's Squadre. This branch therefore also runs right after those
                    // paths and repeats the reset they already did.
                    if (dataSnapshot.getValue().toString().equals("0")) {
                        chiaveLettura = "0";
                        if (elenco_squadre != null) {
                            elenco_squadre.stopListening();
                        }
                        if (elenco_utenti != null) {
                            elenco_utenti.stopListening();
                        }
                        tvTitolo.setText("Nessun Evento");
                        rlEvento.setVisibility(View.INVISIBLE);
                        if (btnDisattiva.getVisibility() == View.VISIBLE) {
                            btnDisattiva.setVisibility(View.INVISIBLE);
                        }
                        mProgress.dismiss();
                        new Creo_toast_global(getApplicationContext(), Global.this, "Nessun evento!").show();
                    } else {
                        // Shown again because a key can arrive while the screen is already loaded,
                        // after any later change of A_Elenco/jsoc.
                        mProgress.show();
                        mProgress.setCancelable(false);
                        mProgress.setCanceledOnTouchOutside(false);

                        tvTitolo.setText("-");
                        // The key must be stored before the nested reads below, because they build
                        // their paths from chiaveLettura.
                        chiaveLettura = dataSnapshot.getValue().toString();
                        // These three take the key as an argument. Their reads start alongside the
                        // creato read, so the counter and the presence button can fill in before
                        // the title does.
                        conta_presenti(chiaveLettura);
                        verifica_se_presente(chiaveLettura);
                        attiva_bottoni(chiaveLettura);
                        rlEvento.setVisibility(View.VISIBLE);

                        // creato holds the creator team's key. prepara_btn_disattiva uses it for
                        // the title and for choosing the Elimina or Disattiva label.
                        mData.child("A_Global").child(chiaveLettura).child("creato").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    prepara_btn_disattiva(dataSnapshot.getValue().toString());
                                    mData.child("A_Global").child(chiaveLettura).child("descrizione").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                tvDesc.setText(dataSnapshot.getValue().toString());
                                                // Stored so that stacca_presenze removes
                                                // mValue_presenze from this exact path on the next
                                                // key change or in onPause.
                                                rif_presenze = mData.child("A_Global").child(chiaveLettura).child("Presenze");
                                                rif_presenze.addValueEventListener(mValue_presenze);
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
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                } else {
                    // A missing node is handled the same way as "0".
                    tvTitolo.setText("Nessun Evento");
                    chiaveLettura = "0";
                    if (elenco_squadre != null) {
                        elenco_squadre.stopListening();
                    }
                    if (elenco_utenti != null) {
                        elenco_utenti.stopListening();
                    }
                    rlEvento.setVisibility(View.INVISIBLE);
                    if (btnDisattiva.getVisibility() == View.VISIBLE) {
                        btnDisattiva.setVisibility(View.INVISIBLE);
                    }
                    mProgress.dismiss();
                    new Creo_toast_global(getApplicationContext(), Global.this, "Nessun evento!").show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Starts the whole loading chain. Firebase delivers the current value once right away and
        // again on each change.
        mData.child("A_Elenco").child("jsoc").addValueEventListener(mValue_ascolto_se_esiste);

        // Wires the creation buttons for the first screen. attiva_bottoni calls this again after
        // each event load, which only replaces the same click listeners.
        attiva_crea();

        //PROGRAMMA PER LA LISTA DELLE SQUADRE
        lista_sq.setAdapter(lista_personalizzata);
        // Toggles the tapped team. Example: tapping Skulls (position 1) then Bold Eagles (position
        // 0) gives quale_toccati ["1","0"], quale_chiave ["skulls","boldeagles"] and a count of 2.
        // Tapping Skulls again removes its entries from all three lists, leaving only Bold Eagles
        // and a count of 1.
        lista_sq.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (quale_toccati.contains(String.valueOf(position))) {

                    // The label comes from the row view, which getView filled from
                    // squadre_nomi[position], so it matches the name that was added when the team
                    // was selected.
                    TextView testo = view.findViewById(R.id.mioGlobal_testo);
                    quale_nome.remove(testo.getText().toString());
                    quanti_toccati--;
                    quale_toccati.remove(String.valueOf(position));
                    quale_chiave.remove(squadre_chiavi[position]);
                    lista_personalizzata.notifyDataSetChanged();

                } else {

                    TextView testo = view.findViewById(R.id.mioGlobal_testo);
                    quale_nome.add(testo.getText().toString());
                    quanti_toccati++;
                    quale_toccati.add(String.valueOf(position));
                    quale_chiave.add(squadre_chiavi[position]);
                    lista_personalizzata.notifyDataSetChanged();
                }
            }
        });
    }

    private void invia_e_crea() {
        // The key is the local time as yyyyMMddHHmmss, 14 digits of fixed width, so keys sort in
        // creation order as strings. Two creations within the same second produce the same key,
        // and the second root setValue replaces the first event node.
        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat formattaData = new SimpleDateFormat("yyyyMMddHHmmss");
        final String dataMomento = formattaData.format(calendario.getTime());

        // The creator is recorded in Squadre as team key jsoc with team "0". The squads list reads
        // this entry through Lettura_global.
        datiCrea_miaSq.put("nome", "jsoc");
        datiCrea_miaSq.put("team", "0");
        datiCrea_evento.put("chiave", dataMomento);
        datiCrea_evento.put("creato", "jsoc");
        datiCrea_evento.put("descrizione", etDesc.getText().toString());

        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        link = "http://notifiche.example/notifiche_app/Jsoc/SECRET_PLACEHOLDER/notif3_invio_global_crea.php?send_notification=" + "notifica";

        // The steps run in order: event root, then Squadre/jsoc, then presence and Quanti, then
        // the HTTP request. The root setValue replaces the whole node, which is why Squadre/jsoc
        // is written only after it completes. The presence and Quanti writes are fired without
        // waiting for them.
        mData.child("A_Global").child(dataMomento).setValue(datiCrea_evento).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    mData.child("A_Global").child(dataMomento).child("Squadre").child("jsoc").setValue(datiCrea_miaSq).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                datiPresente.put("nome", mAuto.getCurrentUser().getDisplayName());
                                datiPresente.put("team", datiCondivisi.getString("squadra", ""));
                                // The creator joins automatically. Presenze/<uid> holds the name
                                // and team, and Quanti/<team>/<uid> is the per-team set that the
                                // squads list counts.
                                mData.child("A_Global").child(dataMomento).child("Presenze").child(mAuto.getCurrentUser().getUid()).setValue(datiPresente);
                                mData.child("A_Global").child(dataMomento).child("Quanti").child(datiCondivisi.getString("squadra", "")).child(mAuto.getCurrentUser().getUid()).setValue(mAuto.getCurrentUser().getUid());

                                // Only a successful response moves on to the per-team requests. An
                                // error dismisses the progress and ends the flow, leaving the
                                // event node written and A_Elenco/jsoc still holding its earlier
                                // value.
                                stringRequest = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        new Creo_toast_global(Global.this, Global.this, "Notifica inviata alla tua squadra!").show();
                                        invio_notifiche_messaggi(dataMomento);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mProgress.dismiss();
                                        new Creo_toast_global(Global.this, Global.this, "Errore invio notifica alla tua squadra!").show();
                                    }
                                });
                                queue.add(stringRequest);
                            } else {
                                mProgress.dismiss();
                                new Creo_toast_global(Global.this, Global.this, "Problemi di connessione, riprova!").show();
                            }
                        }
                    });
                } else {
                    mProgress.dismiss();
                    new Creo_toast_global(Global.this, Global.this, "Problemi di connessione, riprova!").show();
                }
            }
        });
    }

    /**
     * Sends one request per selected team, last selected first, and calls itself from the success
     * callback, so the requests go out strictly one after another. Each success writes the message
     * under A_Messaggi/<team>/<event key> and drops the last entry of the three lists. When the
     * lists are empty, it publishes the key. Example: with ["skulls","boldeagles"], boldeagles is
     * sent first, then skulls, then the publish branch runs.
     */
    private void invio_notifiche_messaggi(final String dataMomento) {
        // The panels are hidden at the start of every call, including the recursive ones.
        rlCrea_testo.setVisibility(View.GONE);
        rlCrea_lista.setVisibility(View.GONE);
        genera_evento = false;

        // Empty lists are reached only after each selected team has been notified, because
        // btnFinito_crea refuses to start with no selection.
        if (quale_chiave.isEmpty()) { //ESCLUSIONE
            quanti_toccati = 0;
            // New empty lists replace the emptied ones, so the next creation starts with nothing
            // selected. The description text in etDesc is kept.
            quale_toccati = new ArrayList<String>();
            quale_nome = new ArrayList<String>();
            quale_chiave = new ArrayList<String>();
            lista_personalizzata.notifyDataSetChanged();

            // Publishing the key here, after all notifications, is what makes
            // mValue_ascolto_se_esiste load the new event.
            mData.child("A_Elenco").child("jsoc").setValue(dataMomento);

            mProgress.dismiss();
            new Creo_toast_global(Global.this, Global.this, "Evento condiviso Creato").show();

        } else { //INVIO LE NOTIFICHE

            // quanti_toccati - 1 points at the last entry as long as the count matches the list
            // sizes.
            String quale = quale_chiave.get(quanti_toccati - 1);

            if (queue_richiesta == null) {
                queue_richiesta = Volley.newRequestQueue(this);
            }
            link_richiesta = "http://notifiche.example/notifiche_app/Globale_richieste_tra_app/SECRET_PLACEHOLDER/notif1234.php?send_notification=" + quale;

            stringRequest_richiesta = new StringRequest(Request.Method.GET, link_richiesta, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // These reads use the same index as when the request was built, since the
                    // lists shrink only after them.
                    String nome = quale_nome.get(quanti_toccati - 1);
                    String chiave = quale_chiave.get(quanti_toccati - 1);

                    datiCrea_messaggio.put("chiave", dataMomento);
                    datiCrea_messaggio.put("descrizione", etDesc.getText().toString());
                    datiCrea_messaggio.put("mittente", "J.S.O.C.");

                    // These remove by int index, while the tap handler in onCreate removes by
                    // String value. Both are needed because quale_toccati holds positions stored
                    // as strings. The three lists shrink together, so they stay aligned.
                    quale_chiave.remove(quanti_toccati - 1);
                    quale_nome.remove(quanti_toccati - 1);
                    quale_toccati.remove(quanti_toccati - 1);
                    quanti_toccati--;
                    lista_personalizzata.notifyDataSetChanged();

                    // One message per notified team, keyed by the event key and carrying the same
                    // description as the event.
                    mData.child("A_Messaggi").child(chiave).child(dataMomento).setValue(datiCrea_messaggio);

                    new Creo_toast_global(Global.this, Global.this, "Notifica inviata a " + nome + "!").show();

                    // The recursion continues with the shortened lists.
                    invio_notifiche_messaggi(dataMomento);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure for any team removes the whole new event node. Teams already
                    // notified keep their A_Messaggi entries, and the failing and unsent entries
                    // stay in the selection lists.
                    mData.child("A_Global").child(dataMomento).removeValue();
                    String nome = quale_nome.get(quanti_toccati - 1);
                    mProgress.dismiss();
                    new Creo_toast_global(Global.this, Global.this, "Errore invio notifica per " + nome + "!" + "Riprova a creare l'evento!").show();
                }
            });

            queue_richiesta.add(stringRequest_richiesta);
        }
    }


    private void attiva_crea() {
        // When btnDisattiva is visible, the team already belongs to the shown event. Creating then
        // first asks for confirmation and sets genera_evento, and btnConferma continues to the
        // description panel.
        btnCrea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnDisattiva.getVisibility() == View.VISIBLE) {
                    genera_evento = true;
                    tvConferma.setText("Se prosegui la tua squadra verrà eliminata da questo evento creandone uno nuovo! Se sei sicuro tocca 'PROSEGUI', altrimenti 'BACK' dal tuo smartphone per annullare.");
                    rlConferma.setVisibility(View.VISIBLE);
                } else {
                    rlCrea_testo.setVisibility(View.VISIBLE);
                }
            }
        });

        btnCrea_prosegui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text and a single space are both rejected. Other blank text, such as two
                // spaces, passes this check.
                if (TextUtils.isEmpty(etDesc.getText().toString())) {
                    new Creo_toast_global(Global.this, Global.this, "Descrizione vuota!").show();
                } else if (etDesc.getText().toString().equals(" ")) {
                    new Creo_toast_global(Global.this, Global.this, "Descrizione vuota!").show();
                } else {
                    input_tastiera.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    rlCrea_testo.setVisibility(View.GONE);
                    rlCrea_lista.setVisibility(View.VISIBLE);
                }
            }
        });

        btnFinito_crea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // quanti_toccati is the selection count maintained by the list tap handler.
                if (quanti_toccati == 0) {
                    new Creo_toast_global(Global.this, Global.this, "Nessuna squadra selezionata!").show();
                } else if (quanti_toccati != 0) {
                    mProgress.show();
                    mProgress.setCancelable(false);
                    mProgress.setCanceledOnTouchOutside(false);

                    // Replacing: the current event is left first. If this team created it, the
                    // whole event is deleted and the A_Elenco entry of every listed team is reset.
                    // Otherwise only this team's presences, Quanti and Squadre entries are
                    // removed. Both branches then call invia_e_crea.
                    if (genera_evento) { //ELIMINA IL VECCHIO PRIMA DI CREARNE UNO NUOVO
                        // creatore_evento still being "0" means creato was never read for the
                        // shown event.
                        if (creatore_evento.equals("0")) {
                            mProgress.dismiss();
                            new Creo_toast_global(Global.this, Global.this, "Problemi di connessione, riprova!").show();
                        } else if (datiCondivisi.getString("squadra", "").equals(creatore_evento)) {
                            mData.child("A_Global").child(chiaveLettura).child("Squadre").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // Each Squadre child's nome is a team key. Setting
                                    // A_Elenco/<team> to "0" detaches every participating team
                                    // before the event node is removed.
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Lettura_global utente = postSnapshot.getValue(Lettura_global.class);
                                        String nome = utente.getNome();
                                        mData.child("A_Elenco").child(nome).setValue("0");
                                    }
                                    // removeValue is not awaited, so invia_e_crea starts writing
                                    // the new event right after it.
                                    mData.child("A_Global").child(chiaveLettura).removeValue();
                                    rlEvento.setVisibility(View.INVISIBLE);
                                    rlConferma.setVisibility(View.GONE);
                                    btnDisattiva.setVisibility(View.INVISIBLE);
                                    if (elenco_utenti != null) {
                                        elenco_utenti.stopListening();
                                    }
                                    if (elenco_squadre != null) {
                                        elenco_squadre.stopListening();
                                    }
                                    tvTitolo.setText("Nessun Evento");
                                    chiaveLettura = "0";
                                    invia_e_crea();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        } else {
                            // Z_JSOC/Utenti lists this team's users. Presenze is keyed by uid and
                            // holds members of all teams, so each of this team's uids is removed
                            // one by one.
                            mData.child("Z_JSOC").child("Utenti").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Lettura_evento utente = postSnapshot.getValue(Lettura_evento.class);
                                        String uid = utente.getUid();
                                        mData.child("A_Global").child(chiaveLettura).child("Presenze").child(uid).removeValue();
                                    }
                                    mData.child("A_Global").child(chiaveLettura).child("Quanti").child("jsoc").removeValue();
                                    mData.child("A_Global").child(chiaveLettura).child("Squadre").child("jsoc").removeValue();
                                    // Setting "0" also fires mValue_ascolto_se_esiste, which
                                    // resets the screen and shows its no-event toast. The new key
                                    // is published later, once the notifications finish.
                                    mData.child("A_Elenco").child("jsoc").setValue("0");
                                    rlEvento.setVisibility(View.INVISIBLE);
                                    btnDisattiva.setVisibility(View.INVISIBLE);
                                    if (elenco_utenti != null) {
                                        elenco_utenti.stopListening();
                                    }
                                    if (elenco_squadre != null) {
                                        elenco_squadre.stopListening();
                                    }
                                    tvTitolo.setText("-");
                                    chiaveLettura = "0";
                                    invia_e_crea();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    } else { //CREA UN NUOVO EVENTO
                        invia_e_crea();
                    }
                }
            }
        });
    }

    /**
     * Wires the controls for the event just loaded. chiave is captured by the btnPreAss listener,
     * so each load replaces that listener with one bound to the new key.
     */
    private void attiva_bottoni(final String chiave) {
        btnPreAss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label names the action. verifica_se_presente shows "Assente" while the user
                // is present, so tapping it removes the presence.
                if (btnPreAss.getText().toString().equals("Assente")) {
                    mProgress.show();
                    mProgress.setCancelable(false);
                    mProgress.setCanceledOnTouchOutside(false);

                    // Presenze is removed first. Only when that succeeds is the Quanti entry
                    // removed and the button switched to "Presente".
                    mData.child("A_Global").child(chiave).child("Presenze").child(mAuto.getCurrentUser().getUid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                mData.child("A_Global").child(chiave).child("Quanti").child(datiCondivisi.getString("squadra", "")).child(mAuto.getCurrentUser().getUid()).removeValue();
                                btnPreAss.setBackground(getResources().getDrawable(R.drawable.btn_global_presente));
                                btnPreAss.setText("Presente");
                                mProgress.dismiss();
                            } else {
                                mProgress.dismiss();
                                new Creo_toast_global(Global.this, Global.this, "Problemi di connesione, riprova!").show();
                            }
                        }
                    });
                } else {
                    mProgress.show();
                    mProgress.setCancelable(false);
                    mProgress.setCanceledOnTouchOutside(false);

                    // These are the same two nodes that invia_e_crea writes for the creator, added
                    // here in the same order.
                    datiPresente.put("nome", mAuto.getCurrentUser().getDisplayName());
                    datiPresente.put("team", datiCondivisi.getString("squadra", ""));
                    mData.child("A_Global").child(chiave).child("Presenze").child(mAuto.getCurrentUser().getUid()).setValue(datiPresente).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                mData.child("A_Global").child(chiave).child("Quanti").child(datiCondivisi.getString("squadra", "")).child(mAuto.getCurrentUser().getUid()).setValue(mAuto.getCurrentUser().getUid());
                                btnPreAss.setBackground(getResources().getDrawable(R.drawable.btn_global_assente));
                                btnPreAss.setText("Assente");
                                mProgress.dismiss();
                            } else {
                                mProgress.dismiss();
                                new Creo_toast_global(Global.this, Global.this, "Problemi di connesione, riprova!").show();
                            }
                        }
                    });
                }
            }
        });

        // Opens the squads panel with a new adapter on A_Global/<current key>/Squadre. Each row
        // counts its team's Quanti children, that is, how many members of that team marked
        // themselves present. Back closes the panel and stops this adapter.
        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgress.show();
                mProgress.setCancelable(false);
                mProgress.setCanceledOnTouchOutside(false);

                rlInfo.setVisibility(View.VISIBLE);
                rwSquadre.setHasFixedSize(true);
                rwSquadre.setItemViewCacheSize(20);
                rwSquadre.setDrawingCacheEnabled(true);
                rwSquadre.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                rwSquadre.setLayoutManager(new LinearLayoutManager(Global.this));
                query_squadre = mData.child("A_Global").child(chiaveLettura).child("Squadre").orderByChild("nome");
                options_squadre = new FirebaseRecyclerOptions.Builder<Lettura_global>().setQuery(query_squadre, Lettura_global.class).build();
                elenco_squadre = new FirebaseRecyclerAdapter<Lettura_global, elenco_global_squadre>(options_squadre) {
                    @Override
                    protected void onBindViewHolder(@NonNull elenco_global_squadre holder, int position, @NonNull Lettura_global model) {
                        holder.setNome(model.getNome(), getApplicationContext(), chiaveLettura);
                        holder.setTeam(model.getTeam());
                    }

                    @NonNull
                    @Override
                    public elenco_global_squadre onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mio_global, parent, false);
                        mProgress.dismiss();
                        return new elenco_global_squadre(itemView);
                    }
                };
                rwSquadre.setAdapter(elenco_squadre);
                elenco_squadre.startListening();
            }
        });

        // The admin controls get listeners only when livello is not "0", matching the visibility
        // set in onCreate and prepara_btn_disattiva.
        if (!datiCondivisi.getString("livello", "").equals("0")) {
            // These three buttons only hide the keyboard.
            btnCrea_testo_riempi_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    input_tastiera.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            });

            btnCrea_testo_riempi_dw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    input_tastiera.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            });

            btnCrea_lista_riempi_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    input_tastiera.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            });

            // The label set by prepara_btn_disattiva picks the warning. "Disattiva" removes only
            // this team, and the other label, "Elimina", deletes the event for all teams.
            btnDisattiva.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btnDisattiva.getText().toString().equals("Disattiva")) {
                        tvConferma.setText("Se prosegui la tua squadra verrà rimossa e non potrà più unirsi a questo evento. Se sei sicuro tocca 'PROSEGUI', altrimenti 'BACK' dal tuo smartphone per annullare.");
                        rlConferma.setVisibility(View.VISIBLE);
                    } else {
                        tvConferma.setText("Se prosegui eliminerai l'intero evento per tutte le squadre. Se sei sicuro tocca 'PROSEGUI', altrimenti 'BACK' dal tuo smartphone per annullare.");
                        rlConferma.setVisibility(View.VISIBLE);
                    }
                }
            });

            btnConferma.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // genera_evento means this confirmation came from btnCrea, so it moves on to
                    // the description panel instead of removing anything.
                    if (genera_evento) {
                        rlConferma.setVisibility(View.GONE);
                        rlCrea_testo.setVisibility(View.VISIBLE);
                    } else {
                        if (btnDisattiva.getText().toString().equals("Disattiva")) { //ELIMINA SOLO LA TUA SQUADRA
                            mProgress.show();
                            mProgress.setCancelable(false);
                            mProgress.setCanceledOnTouchOutside(false);

                            // Performs the same removal as the non-creator branch of
                            // btnFinito_crea, but ends with a toast instead of creating a new
                            // event.
                            mData.child("Z_JSOC").child("Utenti").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Lettura_evento utente = postSnapshot.getValue(Lettura_evento.class);
                                        String uid = utente.getUid();
                                        mData.child("A_Global").child(chiaveLettura).child("Presenze").child(uid).removeValue();
                                    }
                                    mData.child("A_Global").child(chiaveLettura).child("Quanti").child("jsoc").removeValue();
                                    mData.child("A_Global").child(chiaveLettura).child("Squadre").child("jsoc").removeValue();
                                    // Resetting A_Elenco/jsoc fires mValue_ascolto_se_esiste,
                                    // which repeats this reset and shows its own toast as well.
                                    mData.child("A_Elenco").child("jsoc").setValue("0");
                                    rlEvento.setVisibility(View.INVISIBLE);
                                    rlConferma.setVisibility(View.GONE);
                                    btnDisattiva.setVisibility(View.INVISIBLE);
                                    if (elenco_utenti != null) {
                                        elenco_utenti.stopListening();
                                    }
                                    if (elenco_squadre != null) {
                                        elenco_squadre.stopListening();
                                    }
                                    tvTitolo.setText("Nessun Evento");
                                    mProgress.dismiss();
                                    chiaveLettura = "0";
                                    new Creo_toast_global(Global.this, Global.this, "La tua squadra è stata rimossa!").show();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        } else {
                            //ELIMINA TUTTO PER TUTTI

                            mProgress.show();
                            mProgress.setCancelable(false);
                            mProgress.setCanceledOnTouchOutside(false);

                            // Squadre is read first, because its team keys are needed to reset
                            // each team's A_Elenco entry before the event node is gone.
                            mData.child("A_Global").child(chiaveLettura).child("Squadre").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Lettura_global utente = postSnapshot.getValue(Lettura_global.class);
                                        String nome = utente.getNome();
                                        mData.child("A_Elenco").child(nome).setValue("0");
                                    }
                                    // Removing the event node makes the Presenze listeners see a
                                    // missing node, which stops the adapters as well.
                                    mData.child("A_Global").child(chiaveLettura).removeValue();
                                    rlEvento.setVisibility(View.INVISIBLE);
                                    rlConferma.setVisibility(View.GONE);
                                    btnDisattiva.setVisibility(View.INVISIBLE);
                                    if (elenco_utenti != null) {
                                        elenco_utenti.stopListening();
                                    }
                                    if (elenco_squadre != null) {
                                        elenco_squadre.stopListening();
                                    }
                                    tvTitolo.setText("Nessun Evento");
                                    mProgress.dismiss();
                                    chiaveLettura = "0";
                                    new Creo_toast_global(Global.this, Global.this, "Evento eliminato!").show();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                }
            });

            // Re-wires the creation buttons.
            attiva_crea();
        }
    }

    /**
     * A one-time read of the user's Presenze entry. The button label names the action to take on
     * tap, so a present user sees "Assente". The button is made visible in both branches.
     */
    private void verifica_se_presente(final String chiave) {
        mData.child("A_Global").child(chiave).child("Presenze").child(mAuto.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    btnPreAss.setVisibility(View.VISIBLE);
                    btnPreAss.setBackground(getResources().getDrawable(R.drawable.btn_global_assente));
                    btnPreAss.setText("Assente");
                } else {
                    btnPreAss.setVisibility(View.VISIBLE);
                    btnPreAss.setBackground(getResources().getDrawable(R.drawable.btn_global_presente));
                    btnPreAss.setText("Presente");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Keeps tvNumUtenti equal to the number of Presenze children. For example, three uids under
     * Presenze show "3", and a missing node shows "0". The path and the returned listener are
     * stored so that stacca_presenze can remove them.
     */
    private void conta_presenti(String chiave) {
        rif_conta = mData.child("A_Global").child(chiave).child("Presenze");
        mValue_conta = rif_conta.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    tvNumUtenti.setText("" + dataSnapshot.getChildrenCount());
                } else {
                    tvNumUtenti.setText("0");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * chiave here is the creator team read from creato, not the event key. A user whose squadra
     * equals it gets "Elimina" (delete for all); others get "Disattiva" (leave).
     */
    private void prepara_btn_disattiva(String chiave) {
        if (!datiCondivisi.getString("livello", "").equals("0")) {
            btnDisattiva.setVisibility(View.VISIBLE);
            if (datiCondivisi.getString("squadra", "").equals(chiave)) {
                btnDisattiva.setText("Elimina");
            } else {
                btnDisattiva.setText("Disattiva");
            }
        }

        // Unknown creator keys show the Skulls title, the same as skulls does.
        if (chiave.equals("boldeagles")) {
            tvTitolo.setText("Evento Bold Eagles");
        } else if (chiave.equals("jsoc")) {
            tvTitolo.setText("Evento J.S.O.C.");
        } else if (chiave.equals("skulls")) {
            tvTitolo.setText("Evento Skulls");
        } else {
            tvTitolo.setText("Evento Skulls");
        }
        // Stored for the creator check in btnFinito_crea.
        creatore_evento = chiave;
    }

    /** Removes the Presenze listeners from the paths they were added to. */
    private void stacca_presenze() {
        // Both references stay null until the first event with a key loads. The checks let this
        // run from the listener's very first callback and from onPause.
        if (rif_presenze != null) {
            rif_presenze.removeEventListener(mValue_presenze);
        }
        if (rif_conta != null) {
            rif_conta.removeEventListener(mValue_conta);
        }
    }

    /**
     * Leaving the screen detaches all listeners and finishes the activity, so a later visit starts
     * in a new instance with fresh state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Removed with the same path and listener instance that onCreate added it with.
        mData.child("A_Elenco").child("jsoc").removeEventListener(mValue_ascolto_se_esiste);
        stacca_presenze();
        finish();
        if (elenco_squadre != null) {
            elenco_squadre.stopListening();
        }
        if (elenco_utenti != null) {
            elenco_utenti.stopListening();
        }
        if (genera_evento) {
            genera_evento = false;
        }
    }

    /**
     * Back closes the topmost panel in this order: info, confirmation, description, team list. It
     * finishes the activity only when none of them is open. Closing the description clears its
     * text and cancels a replacing creation. Back from the team list returns to the description
     * and keeps both the text and the selection.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (rlInfo.getVisibility() == View.VISIBLE) {
                rlInfo.setVisibility(View.GONE);
                if (elenco_squadre != null) {
                    elenco_squadre.stopListening();
                }
            } else if (rlConferma.getVisibility() == View.VISIBLE) {
                rlConferma.setVisibility(View.GONE);
                genera_evento = false;
            } else if (rlCrea_testo.getVisibility() == View.VISIBLE) {
                rlCrea_testo.setVisibility(View.GONE);
                etDesc.setText("");
                genera_evento = false;
            } else if (rlCrea_lista.getVisibility() == View.VISIBLE) {
                rlCrea_lista.setVisibility(View.GONE);
                rlCrea_testo.setVisibility(View.VISIBLE);
            } else {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
        return false;
    }

    ///////////////////////////////////////////////         INIZIO ADATTATORE DI DATI             //////////////////////////////////////////////////////
    private class Adattamento_squadre extends BaseAdapter {

        /**
         * Views of the row most recently built. They are reassigned on each getView call and used
         * only inside it.
         */
        private LinearLayout llSq_lista;
        private ImageView ivSq_lista;
        private TextView tvSq_lista;

        /**
         * The row count comes from squadre_chiavi, which holds two teams here.
         */
        @Override
        public int getCount() {
            return squadre_chiavi.length;
        }

        /**
         * Row data comes straight from the parallel arrays, so getItem and getItemId return fixed
         * values and the click handler works from the position alone.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call without reusing convertView, so each refresh
            // rebuilds every row.
            View mia_view = getLayoutInflater().inflate(R.layout.mio_global, null);

            llSq_lista = mia_view.findViewById(R.id.mioGlobal_sfondo);
            ivSq_lista = mia_view.findViewById(R.id.mioGlobal_logo);
            tvSq_lista = mia_view.findViewById(R.id.mioGlobal_testo);

            ivSq_lista.setImageDrawable(getResources().getDrawable(squadre_foto[position]));
            tvSq_lista.setText(squadre_nomi[position]);
            // The selected-count label is updated as a side effect of drawing rows, so it changes
            // on each notifyDataSetChanged.
            tvNumSquadre_crea.setText("Squadre scelte : " + quanti_toccati);

            // Selected rows are matched by position string, the same form the tap handler stores.
            if (quale_toccati.contains(String.valueOf(position))) {
                llSq_lista.setBackground(getResources().getDrawable(R.drawable.sfondo_global_sq_selez));
            } else {
                llSq_lista.setBackground(getResources().getDrawable(android.R.color.transparent));
            }

            return mia_view;
        }
    }

    //////////////////////////////////////               INIZIO visualizzazione singolo soci             ////////////////////////////////////////////////
    private static class elenco_global_utenti extends RecyclerView.ViewHolder {
        /**
         * Holds one attendee row of mio_global: the name text and the team logo.
         */
        private View mView;
        private LinearLayout llOgg_utenti;
        private ImageView ivOgg_utenti;
        private TextView tvOgg_utenti;

        public elenco_global_utenti(View itemView) {
            super(itemView);
            mView = itemView;
            llOgg_utenti = mView.findViewById(R.id.mioGlobal_sfondo);
            ivOgg_utenti = mView.findViewById(R.id.mioGlobal_logo);
            tvOgg_utenti = mView.findViewById(R.id.mioGlobal_testo);

        }

        private void setNome(String nome) {
            tvOgg_utenti.setText(nome);
        }

        /**
         * Picks the logo by team key, using the team field of the Presenze entry, which is the
         * member's stored squadra. Unknown keys fall back to the skulls drawable.
         */
        private void setTeam(String team, Context contesto) {
            if (team.equals("boldeagles")) {
                ivOgg_utenti.setBackground(contesto.getResources().getDrawable(R.drawable.boldeagles));
            } else if (team.equals("jsoc")) {
                ivOgg_utenti.setBackground(contesto.getResources().getDrawable(R.drawable.jsoc));
            } else if (team.equals("skulls")) {
                ivOgg_utenti.setBackground(contesto.getResources().getDrawable(R.drawable.skulls));
            } else {
                ivOgg_utenti.setBackground(contesto.getResources().getDrawable(R.drawable.skulls));
            }
        }
    }

    //////////////////////////////////////               INIZIO visualizzazione singolo squadra             ////////////////////////////////////////////////
    private static class elenco_global_squadre extends RecyclerView.ViewHolder {
        /**
         * Each holder keeps its own database root for the per-row Quanti read.
         */
        private DatabaseReference mData;
        private View mView;
        private LinearLayout llOgg_sq;
        private ImageView ivOgg_sq;
        private TextView tvOgg_sq;

        public elenco_global_squadre(View itemView) {
            super(itemView);
            mView = itemView;
            llOgg_sq = mView.findViewById(R.id.mioGlobal_sfondo);
            ivOgg_sq = mView.findViewById(R.id.mioGlobal_logo);
            tvOgg_sq = mView.findViewById(R.id.mioGlobal_testo);
            mData = FirebaseDatabase.getInstance().getReference();
        }

        /**
         * nome is the team key from Squadre. Each branch sets the logo and reads
         * A_Global/<event>/Quanti/<team> once, showing the count of present members before the
         * display name. For example, two uids under Quanti/skulls give "2 - Skulls". Because the
         * count is read once per bind, it refreshes only when the row is bound again.
         */
        private void setNome(String nome, Context contesto, String quale_evento) {

            if (nome.equals("boldeagles")) {
                ivOgg_sq.setImageDrawable(contesto.getResources().getDrawable(R.drawable.boldeagles));
                mData.child("A_Global").child(quale_evento).child("Quanti").child(nome).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            tvOgg_sq.setText(dataSnapshot.getChildrenCount() + " - Bold Eagles");
                        } else {
                            tvOgg_sq.setText("0 - Bold Eagles");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            } else if (nome.equals("jsoc")) {
                ivOgg_sq.setImageDrawable(contesto.getResources().getDrawable(R.drawable.jsoc));
                mData.child("A_Global").child(quale_evento).child("Quanti").child(nome).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            tvOgg_sq.setText(dataSnapshot.getChildrenCount() + " - J.S.O.C.");
                        } else {
                            tvOgg_sq.setText("0 - J.S.O.C.");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            } else if (nome.equals("skulls")) {
                ivOgg_sq.setImageDrawable(contesto.getResources().getDrawable(R.drawable.skulls));
                mData.child("A_Global").child(quale_evento).child("Quanti").child(nome).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            tvOgg_sq.setText(dataSnapshot.getChildrenCount() + " - Skulls");
                        } else {
                            tvOgg_sq.setText("0 - Skulls");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            } else {
                // Unknown keys show the Skulls logo and label, but the count comes from their own
                // Quanti node.
                ivOgg_sq.setImageDrawable(contesto.getResources().getDrawable(R.drawable.skulls));
                mData.child("A_Global").child(quale_evento).child("Quanti").child(nome).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            tvOgg_sq.setText(dataSnapshot.getChildrenCount() + " - Skulls");
                        } else {
                            tvOgg_sq.setText("0 - Skulls");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        }

        private void setTeam(String team) {
        }

    }
}
