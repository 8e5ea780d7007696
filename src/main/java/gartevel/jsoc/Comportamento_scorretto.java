/*
 * Shows every user stored under Z_JSOC/Utenti, ordered by name, as a live list where each row
 * shows the name and how many entries the user has under CS for the current year. onCreate reads
 * the stored level from the "accesso" preferences and builds one of two FirebaseRecyclerAdapter
 * variants around the same query. A level other than "0" gets row buttons that delete a user or
 * add an entry, each needing a second tap within four seconds. Level "0" gets read-only rows. The
 * adapter starts listening in onCreate, stops in onStop or on Back, and starts again in onRestart;
 * onStop and Back also write the "app_aperta" flag.
 */
package gartevel.jsoc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class Comportamento_scorretto extends AppCompatActivity {

// ****************************************************************************************************
// *                                                                                                  *
// *                                             Oggetti                                              *
// *                                                                                                  *
// ****************************************************************************************************
    //Oggetti
      private FirebaseAuth mAuto;
      /**
       * Root node Z_JSOC; every read, write and removal in this class is a child path of it.
       */
      private DatabaseReference mData;
      /**
       * Shown in onCreate and dismissed by the first onCreateViewHolder call of whichever adapter
       * is built.
       */
      private Creo_progress mProgress;
      private RecyclerView rwTot;
      private RelativeLayout rlTot;
      private TextView tvTitolo;
      private Query query;
      /**
       * Options built once from the Utenti query and shared by whichever adapter variant onCreate
       * picks.
       */
      private FirebaseRecyclerOptions<Lettura_cs> options;
      /**
       * The single adapter instance; onStop, onRestart and the Back handler check it for null
       * before stopping or starting it.
       */
      private FirebaseRecyclerAdapter<Lettura_cs, elenco_cs> elenco;
      /**
       * Preferences file "accesso": key "livello" picks the adapter variant, and key "app_aperta"
       * is written on stop and on Back.
       */
      private SharedPreferences datiCondivisi;
      /**
       * One editor is reused for both writes, and each write is followed by apply, which saves
       * asynchronously.
       */
      private SharedPreferences.Editor modDatiCond;

// ****************************************************************************************************
// *                                                                                                  *
// *                                    On Create dell'activity                                       *
// *                                                                                                  *
// ****************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comportamento_scorretto);

        //Inizializzo Firebase
        mAuto = FirebaseAuth.getInstance();
        // Utenti, Evento and Presenze, the branches touched below, all sit under this Z_JSOC node.
        mData = FirebaseDatabase.getInstance().getReference().child("Z_JSOC");
        mProgress = new Creo_progress(this);
        // A transparent window background means only the dialog's own layout shows over the list.
        mProgress.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);

        //Inizializzo  i dati condivisi
        datiCondivisi = getApplicationContext().getSharedPreferences("accesso",
                        Context.MODE_PRIVATE);
        modDatiCond = datiCondivisi.edit();

        //Richiamo i vari oggetti
        rlTot = findViewById(R.id.rlTotale_cs);
        tvTitolo = findViewById(R.id.tvTitolo_cs);
        rwTot = findViewById(R.id.rwTot_cs);

// ****************************************************************************************************
// *                                                                                                  *
// *                                        Imposto il Titolo                                         *
// *                                                                                                  *
// ****************************************************************************************************
        //Carico l'anno Corrente
        Calendar cal = Calendar.getInstance();
        // Only the four-digit year is kept, in the default locale. It labels the title and selects
        // the CS/<year> child that is counted and written for each user.
        SimpleDateFormat formatoData = new SimpleDateFormat("yyyy");
        String dataPerQualeAnno = formatoData.format(cal.getTime());
        tvTitolo.setText("Calate " + dataPerQualeAnno);

// ****************************************************************************************************
// *                                                                                                  *
// *                                      Imposto il RecycleView                                      *
// *                                                                                                  *
// ****************************************************************************************************
        //Faccio partire il progresso
        mProgress.show();
        // The dialog cannot be closed by Back or by a touch outside it. It closes only when an
        // adapter inflates its first row, so it stays up until the query delivers at least one
        // user.
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        //Imposto il layout per la cache
        rwTot.setHasFixedSize(true);
        // Up to 20 off-screen rows stay bound before they are recycled, which also cuts how often
        // onBindViewHolder repeats its per-row CS read.
        rwTot.setItemViewCacheSize(20);
        rwTot.setDrawingCacheEnabled(true);
        rwTot.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        //Imposto il manager
        rwTot.setLayoutManager(new LinearLayoutManager(this));
        //Carico la query
        query = mData.child("Utenti").orderByChild("nome");
        // Each child of Utenti, ordered by its nome value, is converted to a Lettura_cs. While the
        // adapter listens it stays attached to this query, so additions, edits and removals update
        // the list.
        options = new FirebaseRecyclerOptions.Builder<Lettura_cs>().setQuery(query,Lettura_cs.class).build();

// ****************************************************************************************************
// *                                                                                                  *
// *                           Imposto le opzioni a seconda del livello                               *
// *                                                                                                  *
// ****************************************************************************************************
        //L'utente ha livello amministratore
        if(!datiCondivisi.getString("livello","0").equals("0")){

            // Taken when "livello" holds anything other than "0". A missing key reads as "0" and
            // goes to the read-only branch. Rows here get working delete and add buttons.
            elenco =
            new FirebaseRecyclerAdapter<Lettura_cs, elenco_cs>(options) {

                @Override
                protected void onBindViewHolder(@NonNull elenco_cs holder, int position, @NonNull Lettura_cs model) {

                    //Imposto il Nome e l'uid
                    holder.setLivello(model.getLivello());
                    holder.setNome(model.getNome());
                    holder.setUid(model.getUid());

                    //Conto il numero di CS assegnati: l'elenco ascolta già tutti gli Utenti e rilega la riga a ogni cambio
                    mData.child("Utenti").child(model.getUid()).child("CS").child(dataPerQualeAnno)
                            .addListenerForSingleValueEvent(new ValueEventListener(){
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // An existing CS/<year> node shows its number of children, one
                                    // per recorded entry; for example, three timestamp children
                                    // give "Name - 3".
                                    if(dataSnapshot.exists()) { holder.tvNome.setText(model.getNome() + " - " + dataSnapshot.getChildrenCount());
                                    }else{
                                        // With nothing recorded for the current year, the row
                                        // shows 0 and the previous year's node is removed. This
                                        // happens on every bind that finds the current year empty.
                                        holder.tvNome.setText(model.getNome() + " - 0");
                                        //Se l'anno corrente non è presente elimino i dati dell'anno precedente
                                        int meno = Integer.parseInt(dataPerQualeAnno) - 1;
                                        // The title year string is parsed and reduced by one, so
                                        // the removed child is always the year just before the one
                                        // shown in the title.
                                        mData.child("Utenti").child(model.getUid()).child("CS")
                                                .child(String.valueOf(meno)).removeValue();
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });

                    //Abilito il pulsante elimina e aggiungo un scacciolo
                    holder.ibElimina.setClickable(true);
                    // Buttons are re-enabled on every bind because holders are recycled; a holder
                    // last used for a "capo" row would otherwise keep its delete button hidden.
                    holder.ibElimina.setVisibility(View.VISIBLE);
                    holder.tvBtnPiu.setClickable(true);
                    holder.tvBtnPiu.setVisibility(View.VISIBLE);

                    //Disabilito per il livello capo area
                    if("capo".equals(model.getLivello())){
                        // Users at level "capo" keep the add button but cannot be deleted from
                        // this list.
                        holder.ibElimina.setClickable(false);
                        holder.ibElimina.setVisibility(View.INVISIBLE);
                    }

                    //Variabili per la conferma del clic
                    final boolean[] utenteElimina = {true};
                    // One-element arrays let the anonymous listeners change the flag. True means
                    // the next tap only arms the action, and false means the tap performs it. New
                    // arrays are created on every bind, so rebinding a row disarms both buttons.
                    final boolean[] utentePunisci = {true};

                    //Gestisco il clic event per eliminare l'utente
                    holder.ibElimina.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A second tap inside the window deletes the user's data and then
                            // re-arms the flag.
                            if (!utenteElimina[0]){

                                // Removes the user from both Evento lists, from this year's
                                // Presenze and finally the user node itself; that last removal
                                // drops the row from the live list. The four removals are issued
                                // one after another, and none waits for or checks the result of
                                // another.
                                mData.child("Evento").child("Assente").child(model.getUid()).removeValue();
                                mData.child("Evento").child("Presente").child(model.getUid()).removeValue();
                                mData.child("Presenze").child(dataPerQualeAnno).child(model.getUid()).removeValue();
                                mData.child("Utenti").child(model.getUid()).removeValue();

                                //Messaggio Utente
                                String messaggio = "Eliminato " + model.getNome();
                                // The confirmation appears as soon as the removals are issued, not
                                // when they complete.
                                Creo_toast_red toast = new Creo_toast_red(getApplicationContext(),
                                        Comportamento_scorretto.this, messaggio);

                                //Sistemo la variabile e visualizzo il toast
                                toast.show();

                                utenteElimina[0] = true;

                            }else {

                                //Messaggio Utente
                                String messaggio = "Tocca di nuovo per eliminare " + model.getNome();
                                // The first tap only warns and arms the delete for four seconds.
                                Creo_toast_red toast = new Creo_toast_red(getApplicationContext(),
                                        Comportamento_scorretto.this, messaggio);

                                //Sistemo la variabile e visualizzo il toast
                                utenteElimina[0] = false;//Passo la variabile a falso
                                toast.show();

                                // A no-argument Handler posts to the current thread's looper,
                                // which here is the UI thread running the click. After 4000 ms the
                                // flag goes back to true, so a tap later than that warns and arms
                                // again instead of deleting.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Utilizzo l'handler per reimpostare la variabile
                                        utenteElimina[0] = true;
                                    }//public void run()
                                }, 4000L);//new Handler().postDelayed(new Runnable()

                            }//if (!utenteElimina[0])

                        }//public void onClick(View v)
                    });//holder.ibElimina.setOnClickListener(new View.OnClickListener()

                    //Gestisco il clic event per dare uno scaciolo
                    holder.tvBtnPiu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // When armed by an earlier tap, this records a new entry under
                            // CS/<year> for the user.
                            if (!utentePunisci[0]){

                                //Ottengo la data del giorno acuale
                                Calendar cal = Calendar.getInstance();
                                // The 14-digit yyyyMMddHHmmss timestamp serves as both key and
                                // value. Two confirmed taps in the same second write the same key,
                                // so the count rises by one, not two.
                                SimpleDateFormat formatoData = new SimpleDateFormat("yyyyMMddHHmmss");
                                String momento = formatoData.format(cal.getTime());

                                mData.child("Utenti").child(model.getUid()).child("CS").child(dataPerQualeAnno)
                                        .child(momento).setValue(momento);
                                // No toast follows a recorded entry, and the flag is re-armed
                                // straight away.
                                utentePunisci[0] = true;

                            }else {

                                //Messaggio Utente
                                String messaggio = "Tocca di nuovo per sculacciare " + model.getNome();
                                Creo_toast_red toast = new Creo_toast_red(getApplicationContext(),
                                        Comportamento_scorretto.this, messaggio);

                                //Sistemo la variabile e visualizzo il toast
                                utentePunisci[0] = false;//Passo la variabile a falso
                                toast.show();

                                // Uses the same four-second window as delete, but on its own flag,
                                // so arming one button never arms the other.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Utilizzo l'handler per reimpostare la variabile
                                        utentePunisci[0] = true;
                                    }//public void run()
                                }, 4000L);//new Handler().postDelayed(new Runnable()

                            }//if (!utentePunisci[0])

                        }//public void onClick(View v)
                    });//holder.tvBtnPiu.setOnClickListener(new View.OnClickListener()

                }//onBindViewHolder

                @NonNull
                @Override
                public elenco_cs onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
                    // Inflates the row layout mio_utente_cs with attachToRoot false, because the
                    // RecyclerView adds the row view itself.
                    final View v = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.mio_utente_cs, parent, false);

                    //Abbandono il progresso
                    mProgress.dismiss();
                    return new elenco_cs(v);
                }

            };//FirebaseRecyclerAdapter<Lettura_cs, elenco_cs>(options)

        //L'utente non ha livello amministratore
        }else{

         // Taken for level "0" or no stored level: rows show only the name and the yearly count.
         elenco = new FirebaseRecyclerAdapter<Lettura_cs, elenco_cs>(options) {
             @Override
             protected void onBindViewHolder(@NonNull elenco_cs holder, int position, @NonNull Lettura_cs model) {

                 //Imposto il Nome e l'uid
                 holder.setLivello(model.getLivello());
                 holder.setNome(model.getNome());
                 holder.setUid(model.getUid());

                 //Nascondo i pulsanti
                 holder.ibElimina.setClickable(false);
                 // GONE, unlike the INVISIBLE used for "capo" rows in the other branch, also
                 // removes the space the buttons take in the row.
                 holder.ibElimina.setVisibility(View.GONE);
                 holder.tvBtnPiu.setClickable(false);
                 holder.tvBtnPiu.setVisibility(View.GONE);

                 // Same single read and previous-year removal as the admin branch; here the zero
                 // label has two spaces after the dash.
                 mData.child("Utenti").child(model.getUid()).child("CS").child(dataPerQualeAnno)
                         .addListenerForSingleValueEvent(new ValueEventListener(){
                             @Override
                             public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                 if(dataSnapshot.exists()) { holder.tvNome.setText(model.getNome() + " - " + dataSnapshot.getChildrenCount());
                                 }else{
                                     holder.tvNome.setText(model.getNome() + " -  0");
                                     //Se l'anno corrente non è presente elimino i dati dell'anno precedente
                                     int meno = Integer.parseInt(dataPerQualeAnno) - 1;
                                     mData.child("Utenti").child(model.getUid()).child("CS")
                                             .child(String.valueOf(meno)).removeValue();
                                 }
                             }
                             @Override
                             public void onCancelled(@NonNull DatabaseError databaseError) {

                             }
                         });

             }//onBindViewHolder

             @NonNull
             @Override
             public elenco_cs onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
                 final View v = LayoutInflater.from(parent.getContext()).inflate(
                         R.layout.mio_utente_cs, parent, false);

                 //Abbandono il progresso
                 mProgress.dismiss();
                 return new elenco_cs(v);
             }

         };//FirebaseRecyclerAdapter<Lettura_cs, elenco_cs>(options)

        }//if(!datiCondivisi.getString("livello","").equals("0"))

        //Imposto l'adapter
        rwTot.setAdapter(elenco);
        // Listening starts only after the adapter is attached. onStop stops it and onRestart
        // starts it again, since onStart is not overridden.
        elenco.startListening();

    }//protected void onCreate(Bundle savedInstanceState)

// ****************************************************************************************************
// *                                                                                                  *
// *                                   On Restart                                                     *
// *                                                                                                  *
// ****************************************************************************************************
    @Override
    protected void onRestart() {
        super.onRestart();
        //Riprendo l'elenco fermato in onStop
        if(elenco != null)
            elenco.startListening();
    }

// ****************************************************************************************************
// *                                                                                                  *
// *                                   On Stop                                                        *
// *                                                                                                  *
// ****************************************************************************************************
    @Override
    protected void onStop() {
        // Runs whenever the activity leaves the screen, for example on Home: the list stops
        // listening and "app_aperta" is set to "no".
        super.onStop();
        if(elenco != null)
            elenco.stopListening();

        //L'applicazione è stata chiusa premendo il tasto Home
        modDatiCond.putString("app_aperta","no");
        modDatiCond.apply();
    }

// ****************************************************************************************************
// *                                                                                                  *
// *                               Modifico il tasto indietro                                         *
// *                                                                                                  *
// ****************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only Back is handled: it stops listening, writes "si" to "app_aperta", then finishes
        // with a fade. Every key, Back included, returns false and is never passed to super.
        switch (keyCode) {

            //Personalizzo il tasto indietro
            case KeyEvent.KEYCODE_BACK:

                if(elenco != null)
                    elenco.stopListening();

                //L'applicazione rimane aperta
                modDatiCond.putString("app_aperta","si");
                modDatiCond.apply();

                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

        }//switch (keyCode)

        return false;
    }//onKeyDown

// ****************************************************************************************************
// *                                                                                                  *
// *                                         Classe personalizzata                                    *
// *                                                                                                  *
// ****************************************************************************************************
    private static class elenco_cs extends RecyclerView.ViewHolder {
        /**
         * Looks up the row's views once per inflated row so that binds can reuse them. The
         * adapters change only tvNome, ibElimina and tvBtnPiu.
         */
        private View mView;
        //Elementi Visuali
        private LinearLayout llTotale;
        private TextView tvNome;
        private ImageButton ibElimina;
        private TextView tvBtnPiu;
        public elenco_cs(View itemView) {
            super(itemView);
            mView = itemView;
            ibElimina = mView.findViewById(R.id.mioUtenteCS_ibElimina);
            llTotale = mView.findViewById(R.id.mioUtenteCS_sfondo);
            tvNome = mView.findViewById(R.id.mioUtenteCS_tvTit);
            tvBtnPiu = mView.findViewById(R.id.mioUtenteCS_btnPiu);
        }

        //Nessun utilizzo
        private void setNome(String Nome){
        }
        //Nessun utilizzo
        private void setLivello(String Livello){
        }
        //Nessun utilizzo
        private void setUid (String Uid){
        }
    }//private static class elenco_cs

}//public class Comportamento_scorretto extends AppCompatActivity
