/*
 * Shows, for the current calendar year, a list of entries with each entry's name and its counts of
 * presences and absences, read from Firebase Realtime Database. onCreate first does a single read
 * of the year node under Presenze. If that node exists, it wires a FirebaseRecyclerAdapter to it,
 * and each bound row starts two more single reads that count the children under "presente" and
 * "assente". If the node is missing, the previous year's node is deleted and a message is shown.
 * The adapter only listens while the screen is visible: onStop stops it and onRestart restarts it,
 * and both are null-guarded because the adapter exists only when the year node was found.
 */
package gartevel.jsoc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Presenze extends AppCompatActivity {

    //Firebase
    private FirebaseAuth mAuto;
    /**
     * Root reference at Z_JSOC; every read and delete in this screen builds its path from here, so
     * moving the data tree means changing only this line.
     */
    private DatabaseReference mData;
    private Query query;
    /**
     * Stays null when the year node is missing, which is why onRestart, onStop and onKeyDown all
     * check it before use.
     */
    private FirebaseRecyclerAdapter<Lettura_presenze, elenco_presenze> elenco;
    private FirebaseRecyclerOptions<Lettura_presenze> options;

    //Impostazioni
    private SharedPreferences datiCondivisi;
    /**
     * Editor over the shared "accesso" preferences; this screen only writes the "app_aperta" flag
     * through it, with different values in onStop and on the back key.
     */
    private SharedPreferences.Editor modDatiCond;

    //Dichiarazione elementi
    private RelativeLayout rlTot;
    private TextView tvTitolo;
    private RecyclerView rwTot;

    //Progress object
    private Creo_progress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presenze);

        // The same "accesso" preferences file is used by the login screen, so flags written here
        // are shared with it.
        datiCondivisi=getApplicationContext().getSharedPreferences("accesso",MODE_PRIVATE);
        modDatiCond=datiCondivisi.edit();

        mAuto=FirebaseAuth.getInstance();
        mData=FirebaseDatabase.getInstance().getReference().child("Z_JSOC");

        mProgress=new Creo_progress(Presenze.this);
        mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //Prendo elementi della grafica
        rlTot=findViewById(R.id.rlTotale_pres);
        tvTitolo=findViewById(R.id.tvTitolo_pres);
        rwTot=findViewById(R.id.rwTot_pres);

        //Prendo attuale anno
        final Calendar calendario_attuale_piena=Calendar.getInstance();
        // Four-digit year used as the child key, e.g. "2025" reads Presenze/2025; it is computed
        // once, so a screen left open across New Year keeps the old year.
        final String attuale_anno_stringa=new SimpleDateFormat("yyyy").format(calendario_attuale_piena.getTime());

        //Controllo presenze anno corrispondente
        mProgress.show();
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        // One-shot read used only to decide between building the list and cleaning up; the list
        // itself gets live updates from the adapter.
        mData.child("Presenze").child(attuale_anno_stringa).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){

                    // Fixed size plus a 20-view item cache keeps already laid-out rows around
                    // while scrolling instead of rebinding them.
                    rwTot.setHasFixedSize(true);
                    rwTot.setItemViewCacheSize(20);
                    rwTot.setDrawingCacheEnabled(true);
                    rwTot.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

                    rwTot.setLayoutManager(new LinearLayoutManager(Presenze.this));

                    //Query
                    query=mData.child("Presenze").child(attuale_anno_stringa).orderByChild("nome");

                    //Opzioni
                    options=new FirebaseRecyclerOptions.Builder<Lettura_presenze>().setQuery(query,Lettura_presenze.class).build();

                    //Adapter
                    elenco=new FirebaseRecyclerAdapter<Lettura_presenze, Presenze.elenco_presenze>(options) {
                        @Override
                        protected void onBindViewHolder(@NonNull final Presenze.elenco_presenze holder, final int i, @NonNull final Lettura_presenze lettura_utenti) {

                            //Setto nome
                            holder.setNome(lettura_utenti.getNome());

                            ///Setto presenze quindi ricerco dentro presente
                            mData.child("Presenze").child(attuale_anno_stringa).child(getRef(i).getKey()).child("presente").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    //Se esiste
                                    if(dataSnapshot.exists()){

                                        //Setto solo quello
                                        holder.tvPre.setText(""+dataSnapshot.getChildrenCount());

                                    }

                                    //Se non esiste
                                    else{
                                        // A missing "presente" node means no presences recorded,
                                        // shown as zero rather than leaving the previous text.
                                        holder.tvPre.setText("0");
                                    }

                                }

                                // A failed count read is ignored, so the field keeps whatever text
                                // it had from layout or an earlier bind.
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });


                            ///Setto assenze quindi ricerco dentro assente
                            mData.child("Presenze").child(attuale_anno_stringa).child(getRef(i).getKey()).child("assente").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    //Se esiste
                                    if(dataSnapshot.exists()){

                                        //Setto solo quello
                                        holder.tvAss.setText(""+dataSnapshot.getChildrenCount());

                                    }

                                    //Se non esiste
                                    else{
                                        // A missing "assente" node is shown as zero absences.
                                        holder.tvAss.setText("0");
                                    }

                                }

                                // Failures leave the absence text unchanged.
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }

                        @NonNull
                        @Override
                        public Presenze.elenco_presenze onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

                            //Disegnatore
                            View view_act;
                            // Inflates one row; attachToRoot is false because the RecyclerView
                            // attaches the view itself.
                            view_act= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mio_utente_presenze,viewGroup,false);

                            //Dismetto progress
                            mProgress.dismiss();

                            return new Presenze.elenco_presenze(view_act);
                        }
                    };
                    // The adapter is attached before listening starts so that incoming data has a
                    // view to populate.
                    rwTot.setAdapter(elenco);
                    // Begins the live query; it is stopped in onStop and on back, and restarted in
                    // onRestart.
                    elenco.startListening();
                    ///Finito
                }
                //L'anno attuale non ancora esiste
                else{

                    //Cancello anno antecedente a questo attuale
                    final int da_cancellare=Integer.parseInt(attuale_anno_stringa)-1;
                    mData.child("Presenze").child(String.valueOf(da_cancellare)).removeValue();

                    //Dismetto progress e dico non esistono presenze
                    mProgress.dismiss();
                    new Creo_toast(Presenze.this,Presenze.this,"Nessuna presenza ancora!").show();

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                //Lettura rifiutata o fallita
                mProgress.dismiss();
                new Creo_toast(Presenze.this,Presenze.this,"Errore di connessione, riprova!").show();

            }
        });


    }

    /**
     * Pairs with onStop: the adapter stopped there is resumed when the activity returns to the
     * foreground.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        //Riprendo l'elenco fermato in onStop
        if (elenco!=null){
            elenco.startListening();
        }
    }

    /**
     * Stops live updates while not visible and writes "no" to the shared open flag.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (elenco!=null){
            elenco.stopListening();
        }

        modDatiCond.putString("app_aperta","no");
        modDatiCond.apply();
    }



    /**
     * Handles only the back key; it stops the adapter, writes "si" to the open flag, then finishes
     * with a fade transition.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode==KeyEvent.KEYCODE_BACK){

            if (elenco!=null){
                elenco.stopListening();
            }

            modDatiCond.putString("app_aperta","si");
            modDatiCond.apply();
            Presenze.this.finish();
            Presenze.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // false is returned for every key, the back key included, so the event is never reported
        // as consumed.
        return false;
    }


    //Metto nel viewholder
    private static class elenco_presenze extends RecyclerView.ViewHolder{

        //Activity
        private View mView;
        private LinearLayout ll;
        /**
         * Presence and absence views are filled asynchronously by the count reads started in
         * onBindViewHolder.
         */
        private TextView tvNome,tvPre,tvAss;

        public elenco_presenze(View itemView) {
            super(itemView);

            mView=itemView;

            ll=mView.findViewById(R.id.mioUtentePres_rl);
            tvNome=mView.findViewById(R.id.mioUtentePres_tvTit);
            tvPre=mView.findViewById(R.id.mioUtentePres_tvPre);
            tvAss=mView.findViewById(R.id.mioUtentePres_tvAss);

        }

        /**
         * Only the name has a setter; the counts are set through the fields.
         */
        private void setNome(String nome){

            tvNome.setText(nome);

        }


    }

}
