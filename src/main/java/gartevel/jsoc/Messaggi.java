/*
 * Shows the team's pending requests stored under A_Messaggi/jsoc in a list and lets the user
 * reject or accept each one. A value listener on that node builds a new FirebaseRecyclerAdapter
 * each time the node changes, or shows a toast when the node is empty. The shared progress dialog
 * hides when a row view is inflated or when no data exists. Accepting runs a chain of single
 * reads: it checks A_Elenco/jsoc, then the event under A_Global, then writes the team entry, marks
 * the acceptance, deletes the request and sends a notification GET through Volley. The node
 * listener and the adapter are detached in onPause and the listener is attached again in onResume.
 */
package gartevel.jsoc;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class Messaggi extends AppCompatActivity {

    private FirebaseAuth mAuto;
    private DatabaseReference mData;
    /**
     * Reused for every acceptance: each accept puts the same two keys, nome "jsoc" and team "0",
     * and then writes the whole map as the team's entry under the event.
     */
    private HashMap datiSquadra = new HashMap();
    private RecyclerView rwMessaggi;
    private FirebaseRecyclerOptions<Lettura_messaggi> options;
    /**
     * Built again on each change of the messages node; the old instance is stopped first, so only
     * one adapter listens to the query at a time.
     */
    private FirebaseRecyclerAdapter<Lettura_messaggi, Messaggi.elenco_messaggi> elenco;
    private Query query;
    private Creo_progress mProgress;
    /**
     * Watches A_Messaggi/jsoc. It is kept in a field because the same instance must be passed to
     * removeEventListener in onPause and onResume.
     */
    private ValueEventListener mValue_controllo;
    private RelativeLayout rlTotale;
    private TextView tvTitolo;
    private RequestQueue queue;       //creo un request-queue
    private StringRequest stringRequest;
    /**
     * Built once in onCreate and reused for every notification request; it carries no data about
     * the accepted event.
     */
    private String link;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaggi);

        mAuto = FirebaseAuth.getInstance();
        mData = FirebaseDatabase.getInstance().getReference();
        mProgress = new Creo_progress(this);
        mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rlTotale = findViewById(R.id.rlTot_mess);
        tvTitolo = findViewById(R.id.tvTitolo_mess);
        rwMessaggi = findViewById(R.id.rwTotale_mess);
        // A fixed size and a 20-row view cache cut layout and rebind work while scrolling.
        rwMessaggi.setHasFixedSize(true);
        rwMessaggi.setItemViewCacheSize(20);
        rwMessaggi.setDrawingCacheEnabled(true);
        rwMessaggi.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rwMessaggi.setLayoutManager(new LinearLayoutManager(this));
        // Rows are ordered by their chiave child. Every adapter built later reads this same query
        // through options.
        query = mData.child("A_Messaggi").child("jsoc").orderByChild("chiave");
        options = new FirebaseRecyclerOptions.Builder<Lettura_messaggi>().setQuery(query, Lettura_messaggi.class).build();

        // One queue per activity instance. It only carries the notification request sent after an
        // acceptance.
        queue = Volley.newRequestQueue(this);
        //salvo il link che contiene tutti i parametri + nomefile da passare al mio php sul server
        link = "http://notifiche.example/notifiche_app/Jsoc/YOUR_SECRET_PATH/notif3_invio_global_accetta.php?send_notification="+"notifica";

        mValue_controllo = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // exists() is false when the node holds no requests, including after the last one
                // is deleted. Then the dialog is hidden and a toast is shown, and no new adapter
                // is built.
                if (dataSnapshot.exists()){

                    // Stops the previous adapter before replacing it, so two adapters never
                    // observe the same query.
                    if (elenco != null){
                        elenco.stopListening();
                    }
                    elenco = new FirebaseRecyclerAdapter<Lettura_messaggi, elenco_messaggi>(options) {
                        @Override
                        protected void onBindViewHolder(@NonNull final elenco_messaggi holder, int position, @NonNull final Lettura_messaggi model) {

                            holder.setChiave(model.getChiave());
                            holder.setDescrizione(model.getDescrizione());
                            holder.setMittente(model.getMittente());

                            // The list's touch listener is replaced on every bind, so it refers to
                            // the most recently bound row. It lets the ancestors intercept touches
                            // again so the list can scroll. Returning false leaves the event to
                            // normal dispatch.
                            rwMessaggi.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    holder.ogg_swDesc.getParent().requestDisallowInterceptTouchEvent(false);
                                    return false;
                                }
                            });
                            // Touching a description asks its ancestors, up to the list, not to
                            // intercept. A vertical drag then scrolls the description instead of
                            // the list.
                            holder.ogg_swDesc.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    return false;
                                }
                            });

                            holder.ogg_btnRifiuta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rejecting only deletes the request. The value listener then
                                    // fires again and replaces the adapter.
                                    mData.child("A_Messaggi").child("jsoc").child(model.getChiave()).removeValue();
                                }
                            });

                            holder.ogg_btnAccetta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog cannot be cancelled, so it stays up while the
                                    // reads and writes below run. The branches that end with a
                                    // toast dismiss it.
                                    mProgress.show();
                                    mProgress.setCancelable(false);
                                    mProgress.setCanceledOnTouchOutside(false);

                                    mData.child("A_Elenco").child("jsoc").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            // A_Elenco/jsoc is "0" while the team is free and
                                            // holds an accepted event's key after an acceptance,
                                            // as set below. Any value other than "0" stops the
                                            // acceptance. For example, a stored key "abc" shows
                                            // the "busy in another event" toast.
                                            if(!dataSnapshot.getValue().toString().equals("0")){
                                                mProgress.dismiss();
                                                new Creo_toast_red(Messaggi.this, Messaggi.this, "La tua squadra è impegnata in un altro evento!").show();
                                            }else{
                                                mData.child("A_Global").child(model.getChiave()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    //aggiungo la mia squadra alla lista-squadre dell'evento
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        // The event may have been deleted after the request
                                                        // arrived, so its presence under A_Global is checked
                                                        // before anything is written into it.
                                                        if(dataSnapshot.exists()){
                                                            datiSquadra.put("nome", "jsoc");
                                                            datiSquadra.put("team", "0");
                                                            // These are three separate writes: the team entry
                                                            // under the event's Squadre, the busy marker, and
                                                            // then the request removal. Removing the request
                                                            // fires the value listener, which rebuilds the list.
                                                            mData.child("A_Global").child(model.getChiave()).child("Squadre").child("jsoc").setValue(datiSquadra);
                                                            mData.child("A_Elenco").child("jsoc").setValue(model.getChiave());  //mi segno l'accettazione
                                                            mData.child("A_Messaggi").child("jsoc").child(model.getChiave()).removeValue();    //elimino la richiesta dai messaggi

                                                            //invio la notifica
                                                            stringRequest = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                    mProgress.dismiss();
                                                                    new Creo_toast(Messaggi.this, Messaggi.this, "Notifica inviata!").show();
                                                                }
                                                            }, new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    mProgress.dismiss();
                                                                    new Creo_toast(Messaggi.this, Messaggi.this, "Errore invio notifica!").show();
                                                                }
                                                            });

                                                            //aggiungo la richiesta allo stack
                                                            queue.add(stringRequest);

                                                        }else{
                                                            mData.child("A_Messaggi").child("jsoc").child(model.getChiave()).removeValue();    //elimino la richiesta dai messaggi
                                                            mProgress.dismiss();
                                                            new Creo_toast_red(Messaggi.this, Messaggi.this, "Questo evento è stato eliminato!").show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
                                }
                            });
                        }

                        @NonNull
                        @Override
                        public Messaggi.elenco_messaggi onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            // Each row view is inflated here. The loading dialog shown in onCreate
                            // is dismissed at this point, once data has reached the adapter.
                            View mView = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.mio_messaggio, parent, false);
                            mProgress.dismiss();
                            return new Messaggi.elenco_messaggi(mView);
                        }

                    };
                    rwMessaggi.setAdapter(elenco);
                    elenco.startListening();

                }else{
                    mProgress.dismiss();
                    new Creo_toast(Messaggi.this, Messaggi.this, "Nessuna richiesta!").show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // The dialog is shown before the listener is attached, so it covers the first load. Either
        // the empty-node branch or the first inflated row hides it.
        mProgress.show();
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        mData.child("A_Messaggi").child("jsoc").addValueEventListener(mValue_controllo);

    }

    //creo l'elenco singolo dei messaggi
    private static class elenco_messaggi extends RecyclerView.ViewHolder {

        private View mView;
        private TextView  ogg_tvDesc, ogg_tvMittente;
        private Button ogg_separa, ogg_btnAccetta, ogg_btnRifiuta;
        private LinearLayout ogg_llTotale, ogg_llBottoni;
        private ScrollView ogg_swDesc;

        /**
         * Looks up each child view once per row, so binding only sets text and listeners.
         */
        public elenco_messaggi(View itemView) {
            super(itemView);
            mView = itemView;
            ogg_swDesc = mView.findViewById(R.id.mioMess_swDesc);           //scroll della descrizione
            ogg_llTotale = mView.findViewById(R.id.mioMess_sfondo);         //sfondo totale
            ogg_llBottoni = mView.findViewById(R.id.mioMess_llBottoni);     //layout contenente i btn
            ogg_tvMittente = mView.findViewById(R.id.mioMess_mittente);     //scritta mittente
            ogg_tvDesc = mView.findViewById(R.id.mioMess_tvDesc);           //descrizione
            ogg_btnRifiuta = mView.findViewById(R.id.mioMess_btnRifiuta);   //rifiuta evento
            ogg_separa = mView.findViewById(R.id.mioMess_btnSepara);
            ogg_btnAccetta = mView.findViewById(R.id.mioMess_btnAccetta);   //accetta evento
        }

        private void setChiave(String chiave) {
        }

        private void setDescrizione(String descrizione) {
            ogg_tvDesc.setText(descrizione);
        }

        private void setMittente(String mittente) {
            // Prefixes the sender with "Da : ". For example, mittente "abc" is shown as "Da :
            // abc".
            ogg_tvMittente.setText("Da : "+mittente);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the activity with a fade transition. The method returns false for every key,
        // back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        return false;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Both the adapter and the node listener are detached, so no database callback updates
        // this screen while it is paused.
        if (elenco != null){
            elenco.stopListening();
        }
        mData.child("A_Messaggi").child("jsoc").removeEventListener(mValue_controllo);
    }

    @Override
    protected void onResume(){
        super.onResume();
        //Riprendo l'ascolto tolto in onPause; lo tolgo prima, per non averlo doppio dopo onCreate
        mData.child("A_Messaggi").child("jsoc").removeEventListener(mValue_controllo);
        mData.child("A_Messaggi").child("jsoc").addValueEventListener(mValue_controllo);
    }
}
