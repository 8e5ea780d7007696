/*
 * Shows a three-level ledger of entrate and uscite kept in Firebase under Z_JSOC/Spese: a list of
 * years, then the months of a chosen year, then the single entries of a chosen month. leggi_anno,
 * leggi_mese and leggi_dettaglio each build a FirebaseRecyclerAdapter for their level, stop the
 * adapter of the level they came from and switch which container is visible. The back key and
 * onRestart work out the current level from that visibility. Year and month totals are stored as
 * strings in in, out and totale nodes, and each row shows them through extra one-shot reads.
 * Deleting an entry reads six of those totals in a chain, takes the entry's cost off them with
 * two-decimal rounding and removes the entry from three lists, while value listeners on the
 * current year delete a month whose Dettagli are gone and then the year once its Mese node is
 * gone.
 */
package gartevel.jsoc;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Activity holding all three levels. onCreate must run first, because it resolves mData and the
 * views that every other method uses. prepara_mesi must run before verifica_mesi_se_pieni or
 * ferma_mesi, since those two only attach and detach the listener instances it creates.
 */
public class Spese extends AppCompatActivity {

    /**
     * Queries behind the three adapters; leggi_anno, leggi_mese and leggi_dettaglio rebuild the
     * matching one each time their level is opened.
     */
    private Query queryAnno, queryMese, queryDettaglio;
    /**
     * One list per level: years under Spese, months of the chosen year, entries of the chosen
     * month.
     */
    private RecyclerView rwAnno, rwMese, rwDettaglio;
    /**
     * Opening a level stops the adapter of the level it came from, the back key stops the one it
     * leaves, and onStop stops every one that exists.
     */
    private FirebaseRecyclerAdapter<Lettura_spesa_normale, elenco_spesa_normale> elencoNormale;
    private FirebaseRecyclerAdapter<Lettura_spesa_mese, elenco_spesa_mese> elencoMese;
    private FirebaseRecyclerAdapter<Lettura_spesa_dettagli, elenco_spesa_dettagli> elencoDettagli;

    /**
     * The visibility of rlMese and rlDettaglio is what onKeyDown and onRestart read to tell which
     * level is on screen, so every level switch must set them.
     */
    private RelativeLayout rlTotale, rlMese, rlDettaglio;
    private TextView tvTitolo;
    /**
     * leggi_mese hides this button and the way back to the year list shows it again; the month
     * listeners read its visibility to tell whether a month or entry list is open.
     */
    private Button btnAdd;
    /**
     * Blocking progress dialog shown while a list or a delete loads; it is dismissed by the
     * adapters when they create a row view, by mValueAnno's empty case, or at the end of a delete.
     */
    private Creo_progress mProgress;

    /**
     * Adapter options, rebuilt together with the query of their level.
     */
    private FirebaseRecyclerOptions<Lettura_spesa_normale> optionsNormale;
    private FirebaseRecyclerOptions<Lettura_spesa_mese> optionsMese;
    private FirebaseRecyclerOptions<Lettura_spesa_dettagli> optionsDettagli;

    /**
     * Handle of the listener on the current year's Mese node, kept so leggi_anno can remove the
     * previous registration before adding a new one and onDestroy can detach it.
     */
    private ValueEventListener mValueAnno;
    /**
     * One emptiness listener per month, built by prepara_mesi, attached to that month's Dettagli
     * node by verifica_mesi_se_pieni and removed by ferma_mesi; removeEventListener needs the same
     * instance that was added, which is why they live in fields.
     */
    private ValueEventListener mValueGennaio, mValueFebbraio, mValueMarzo, mValueAprile, mValueMaggio, mValueGiugno, mValueLuglio,
            mValueAgosto, mValueSettembre, mValueOttobre, mValueNovembre, mValueDicembre;
    /**
     * Root of every path used here; the Spese child holds one node per year, each with in, out,
     * totale, Entrata, Uscita and a Mese node of months.
     */
    private DatabaseReference mData;
    /**
     * Totals read by the chain in elimina_dettaglio, kept as the strings stored in the database;
     * each is filled by one step of the chain and all are used only in its last step.
     */
    private String anno_in, anno_out, anno_totale, mese_in, mese_out, mese_totale;



    /**
     * Resolves the root reference, the progress dialog and the views, then builds the month
     * listeners before leggi_anno attaches them through verifica_mesi_se_pieni, so the order of
     * the last two calls matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spese);

        // Delete totals start empty; elimina_dettaglio overwrites each one before reading it.
        anno_in = anno_out = anno_totale = "";
        mese_in = mese_out = mese_totale = "";

        mData = FirebaseDatabase.getInstance().getReference().child("Z_JSOC");
        mProgress = new Creo_progress(Spese.this);
        mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rlTotale = findViewById(R.id.rlTotale_spese);
        rlMese = findViewById(R.id.rlMese_spese);
        rlDettaglio = findViewById(R.id.rlDettaglio_spese);
        tvTitolo = findViewById(R.id.tvTitolo_spese);
        btnAdd = findViewById(R.id.btnAdd_spese);
        rwAnno = findViewById(R.id.rwTot_spese);
        rwMese = findViewById(R.id.rwMese_spese);
        rwDettaglio = findViewById(R.id.rwDettaglio_spese);

        // The year inside every month listener's paths is fixed here, when the activity is
        // created, while ferma_mesi and verifica_mesi_se_pieni compute the current year again on
        // each call.
        prepara_mesi(anno_attuale());
        leggi_anno();
    }




    /**
     * Builds twelve listeners for the given year that differ only in the month name. Each one
     * reacts when its month's Dettagli node does not exist, which includes the first callback
     * right after attaching if it is already missing, and deletes that month's whole node under
     * Mese. If the add button is hidden, meaning a month or entry list is open, it first returns
     * the views to the year list and resets the title. Removing the last month can then empty Mese
     * and trigger mValueAnno, which deletes the year.
     */
    private void prepara_mesi(final String anno){

        mValueGennaio = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Only absence is handled; a month that still has entries under Dettagli is left
                // as it is.
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        // The whole month node goes, not only Dettagli, so its in, out, totale and
                        // ordine disappear too and the month drops out of the ordine query of the
                        // month list.
                        mData.child("Spese").child(anno).child("Mese").child("Gennaio").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Gennaio").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Same rule as Gennaio, applied to Febbraio; the ten listeners that follow repeat it with
        // their own month name in both the view reset check and the removeValue path.
        mValueFebbraio = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Febbraio").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Febbraio").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueMarzo = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Marzo").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Marzo").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueAprile = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Aprile").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Aprile").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueMaggio = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Maggio").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Maggio").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueGiugno = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Giugno").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Giugno").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueLuglio = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Luglio").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Luglio").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueAgosto = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Agosto").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Agosto").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueSettembre = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Settembre").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Settembre").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueOttobre = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Ottobre").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Ottobre").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueNovembre = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Novembre").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Novembre").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mValueDicembre = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){//se non esiste nulla
                    if (btnAdd.getVisibility() != View.VISIBLE){
                        rlDettaglio.setVisibility(View.GONE);
                        rlMese.setVisibility(View.GONE);
                        rwAnno.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.VISIBLE);
                        tvTitolo.setText("Cassa");
                        mData.child("Spese").child(anno).child("Mese").child("Dicembre").removeValue();
                    }else{
                        mData.child("Spese").child(anno).child("Mese").child("Dicembre").removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
    }



    /**
     * Detaches the twelve month listeners from the current year's Dettagli nodes, the same paths
     * verifica_mesi_se_pieni attaches them to. leggi_mese and onStop call it, so the listeners run
     * only while the year list is the level in front.
     */
    private void ferma_mesi(){
        String creaAnnoAttuale = anno_attuale();
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Gennaio").child("Dettagli").removeEventListener(mValueGennaio);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Febbraio").child("Dettagli").removeEventListener(mValueFebbraio);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Marzo").child("Dettagli").removeEventListener(mValueMarzo);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Aprile").child("Dettagli").removeEventListener(mValueAprile);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Maggio").child("Dettagli").removeEventListener(mValueMaggio);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Giugno").child("Dettagli").removeEventListener(mValueGiugno);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Luglio").child("Dettagli").removeEventListener(mValueLuglio);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Agosto").child("Dettagli").removeEventListener(mValueAgosto);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Settembre").child("Dettagli").removeEventListener(mValueSettembre);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Ottobre").child("Dettagli").removeEventListener(mValueOttobre);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Novembre").child("Dettagli").removeEventListener(mValueNovembre);
        mData.child("Spese").child(creaAnnoAttuale).child("Mese").child("Dicembre").child("Dettagli").removeEventListener(mValueDicembre);
    }



    /**
     * Opens the year level: wires the add button, shows the dialog, attaches the month listeners,
     * builds and starts the year adapter and replaces the listener that deletes the current year
     * when its Mese node is gone. onKeyDown calls it again on the way back from the month list, so
     * each step has to bear repetition: the click listener is simply replaced, and mValueAnno is
     * removed before a new one is added.
     */
    private void leggi_anno(){
        tvTitolo.setText("Cassa");

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Aggiungi_spesa with a fade in place of the default transition.
                Intent addSpesa = new Intent(Spese.this, Aggiungi_spesa.class);
                startActivity(addSpesa);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // setCancelable(false) and setCanceledOnTouchOutside(false) keep back presses and outside
        // taps from closing the dialog until a row view is created or mValueAnno finds the year
        // empty.
        mProgress.show();
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        final String creaAnnoAttuale = anno_attuale();

        //controllo se i mesi dell'anno attuale sono vuoti
        verifica_mesi_se_pieni(creaAnnoAttuale);
        //creo gli anni

        rwAnno.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows ready and enables a high-quality drawing cache; the month
        // and entry lists use the same settings.
        rwAnno.setItemViewCacheSize(20);
        rwAnno.setDrawingCacheEnabled(true);
        rwAnno.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rwAnno.setLayoutManager(new LinearLayoutManager(this));

        // One child per year under Spese, sorted by its cosa field; the bind uses that same cosa
        // as the year key in every path it reads.
        queryAnno = mData.child("Spese").orderByChild("cosa");//gli anni in ordine crescente

        optionsNormale = new FirebaseRecyclerOptions.Builder <Lettura_spesa_normale> ()
                .setQuery(queryAnno, Lettura_spesa_normale.class).build();

        // Each bind shows the year from cosa and starts new one-shot reads for the year's totale,
        // Entrata, Uscita, in and out nodes, so the numbers shown are as fresh as the latest
        // rebind of the row.
        elencoNormale = new FirebaseRecyclerAdapter<Lettura_spesa_normale, elenco_spesa_normale>(optionsNormale) {
            @Override
            protected void onBindViewHolder(@NonNull final elenco_spesa_normale holder, final int position, @NonNull final Lettura_spesa_normale model) {
                holder.setCosa(model.getCosa());
                holder.setIn(model.getIn());
                holder.setOut(model.getOut());
                holder.setTotale(model.getTotale());

                //scrivo il totale di ogni anno
                mData.child("Spese").child(model.getCosa()).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            // The stored string is shown as it is, e.g. a totale of "250.00"
                            // becomes "Totale 250.00 €"; when the node is missing nothing is
                            // written and the view keeps its previous text.
                            holder.tvCostoTotale.setText("Totale " +dataSnapshot.getValue().toString()+" €" );
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                //scrivo tutti gli entrate presenti in ogni anno (una lettura: elencoNormale rilega la riga a ogni cambio sotto Spese)
                mData.child("Spese").child(model.getCosa()).child("Entrata").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshotIN) {
                        // The count is the number of keys under Entrata and the amount comes from
                        // the separate in node: three entries with in "120.00" give "n. 3 entrate
                        // 120.00 €". Without an Entrata node the count is written as 0, but in is
                        // still read.
                        if (dataSnapshotIN.exists()) {
                            //esiste almeno una entrata in questo anno
                            mData.child("Spese").child(model.getCosa()).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        holder.tvEntrata.setText("n. "+dataSnapshotIN.getChildrenCount()+" entrate "+dataSnapshot.getValue().toString()+" €");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        } else {
                            //non esiste alcuna entrata in questo anno
                            mData.child("Spese").child(model.getCosa()).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        // Fixed count of 0, e.g. "n. 0 entrate 0.00 €" when in is
                                        // stored as "0.00"; if in is missing too, the line is left
                                        // untouched.
                                        holder.tvEntrata.setText("n. 0 entrate "+dataSnapshot.getValue().toString()+" €");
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

                //scrivo tutti gli uscite presenti in ogni anno
                mData.child("Spese").child(model.getCosa()).child("Uscita").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshotOUT) {
                        // Mirrors the entrate block using Uscita for the count and out for the
                        // amount, giving for example "n. 2 uscite 45.50 €".
                        if (dataSnapshotOUT.exists()) {
                            //esiste almeno una uscita in questo anno
                            mData.child("Spese").child(model.getCosa()).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        holder.tvUscita.setText("n. "+dataSnapshotOUT.getChildrenCount()+" uscite "+dataSnapshot.getValue().toString()+" €");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        } else {
                            //non esiste alcuna uscita in questo anno
                            mData.child("Spese").child(model.getCosa()).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        holder.tvUscita.setText("n. 0 uscite "+dataSnapshot.getValue().toString()+" €");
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

                /*premo sull'anno*/
                holder.rlCol_norm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String annoScelto = model.getCosa();
                        leggi_mese(annoScelto);
                    }
                });
            }

            @NonNull
            @Override
            public elenco_spesa_normale onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each row view created dismisses the dialog, so it goes away as soon as the first
                // year row exists.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mio_spese_normale, parent, false);
                mProgress.dismiss();
                return new elenco_spesa_normale(view);
            }

        };

        rwAnno.setAdapter(elencoNormale);
        // Live until leggi_mese, the back key at the year level or onStop stops it.
        elencoNormale.startListening();

        //se un anno diventa vuoto devo eliminarlo; tolgo l'ascolto del giro precedente
        if (mValueAnno != null){
            // Removing the old registration first keeps a single mValueAnno attached, even though
            // leggi_anno runs again each time the user returns to the year list.
            mData.child("Spese").child(creaAnnoAttuale).child("Mese").removeEventListener(mValueAnno);
        }
        // When the current year's Mese node does not exist, at the first read or after the month
        // listeners removed the last month, the whole year node is deleted and a red toast says
        // the year has no entries. The dialog is dismissed here as well, so closing it does not
        // depend on a year row being created.
        mValueAnno = mData.child("Spese").child(creaAnnoAttuale).child("Mese").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){
                    mProgress.dismiss();
                    mData.child("Spese").child(creaAnnoAttuale).removeValue();
                    new Creo_toast_red(Spese.this.getApplicationContext(), Spese.this, "Nessuna spesa in archivio per quest'anno!").show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }




    /**
     * Opens the month level for the chosen year: detaches the month listeners, hides the year list
     * and the add button, stops the year adapter and starts an adapter over that year's Mese
     * children.
     */
    private void leggi_mese(final String annoScelto){

        // Detached first, so while this list or an entry list is open no month is deleted by them
        // and the views are not reset to the years; leggi_anno and onRestart attach them again.
        ferma_mesi();

        mProgress.show();
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        rwAnno.setVisibility(View.GONE);
        btnAdd.setVisibility(View.GONE);
        rlMese.setVisibility(View.VISIBLE);
        // The title holds only the year here; leggi_dettaglio turns it into month and year, and
        // onKeyDown reads the year back from that form.
        tvTitolo.setText(annoScelto);

        if (elencoNormale != null){
            elencoNormale.stopListening();
        }

        rwMese.setHasFixedSize(true);
        rwMese.setItemViewCacheSize(20);
        rwMese.setDrawingCacheEnabled(true);
        rwMese.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rwMese.setLayoutManager(new LinearLayoutManager(this));

        // Months sorted by their ordine field; each month node is keyed by its name, which cosa
        // also holds and which the bind uses in every path.
        queryMese = mData.child("Spese").child(annoScelto).child("Mese").orderByChild("ordine");
        optionsMese = new FirebaseRecyclerOptions.Builder <Lettura_spesa_mese> ()
                .setQuery(queryMese, Lettura_spesa_mese.class).build();

        // Each month row gets its own vediMese flags, filled by the Entrata and Uscita reads and
        // read by that row's tap.
        elencoMese = new FirebaseRecyclerAdapter<Lettura_spesa_mese, elenco_spesa_mese>(optionsMese) {
            @Override
            protected void onBindViewHolder(@NonNull final elenco_spesa_mese holder, int position, @NonNull final Lettura_spesa_mese model) {
                holder.setCosa(model.getCosa());
                holder.setIn(model.getIn());
                holder.setOut(model.getOut());
                holder.setTotale(model.getTotale());
                holder.setOrdine(model.getOrdine());
                // Whether this month has entrate [0] and uscite [1], read by this row's tap.
                final boolean[] vediMese = {true, true};

                //scrivo il totale di ogni mese
                mData.child("Spese").child(annoScelto).child("Mese").child(model.getCosa()).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            holder.tvCostoTotaleMese.setText(dataSnapshot.getValue().toString()+" €");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                //scrivo tutti gli entrate presenti in ogni mese (una lettura: elencoMese rilega la riga a ogni cambio sotto Mese)
                mData.child("Spese").child(annoScelto).child("Mese").child(model.getCosa()).child("Entrata").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshotIN) {
                        if (dataSnapshotIN.exists()) {
                            // Set when the month has at least one entrata. Read together with
                            // vediMese[1] when this month row is tapped.
                            vediMese[0] = true;
                            //esiste almeno una entrata in questo mese
                            mData.child("Spese").child(annoScelto).child("Mese").child(model.getCosa()).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        holder.tvEntrataMese.setText("n. "+dataSnapshotIN.getChildrenCount()+" entrate "+dataSnapshot.getValue().toString()+" €");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        } else {
                            // Cleared when the month has no Entrata node; if vediMese[1] ends up
                            // false too, a tap shows the empty-month toast.
                            vediMese[0] = false;
                            //non esiste alcuna entrata in questo mese
                            mData.child("Spese").child(annoScelto).child("Mese").child(model.getCosa()).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        holder.tvEntrataMese.setText("n. 0 entrate "+dataSnapshot.getValue().toString()+" €");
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

                //scrivo tutti gli uscite presenti in ogni mese
                mData.child("Spese").child(annoScelto).child("Mese").child(model.getCosa()).child("Uscita").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshotOUT) {
                        if (dataSnapshotOUT.exists()) {
                            vediMese[1] = true;
                            //esiste almeno una uscita in questo mese
                            mData.child("Spese").child(annoScelto).child("Mese").child(model.getCosa()).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        holder.tvUscitaMese.setText("n. "+dataSnapshotOUT.getChildrenCount()+" uscite "+dataSnapshot.getValue().toString()+" €");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        } else {
                            // Cleared when the month has no Uscita node; a month with entrate but
                            // no uscite still opens, since only both flags false block the tap.
                            vediMese[1] = false;
                            //non esiste alcuna uscita in questo mese
                            mData.child("Spese").child(annoScelto).child("Mese").child(model.getCosa()).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        holder.tvUscitaMese.setText("n. 0 uscite "+dataSnapshot.getValue().toString()+" €");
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


                /*premo sul mese*/
                holder.rlCol_mese.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String meseScelto = model.getCosa();
                        // Details open only if one of this month's flags reports entrate or
                        // uscite. Otherwise a toast is shown and the view stays on the months.
                        if (vediMese[0] || vediMese[1]){
                            leggi_dettaglio(annoScelto, meseScelto);
                        }else{
                            new Creo_toast_red(Spese.this, Spese.this, "Questo mese è vuoto!").show();
                        }

                    }
                });
            }

            @NonNull
            @Override
            public elenco_spesa_mese onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Uses the same row layout as the year list, so elenco_spesa_mese finds its views
                // by the same ids as elenco_spesa_normale.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mio_spese_normale, parent,false);
                mProgress.dismiss();
                return new elenco_spesa_mese(view);
            }

        };

        rwMese.setAdapter(elencoMese);
        // Live until leggi_dettaglio, the back key or onStop stops it.
        elencoMese.startListening();

    }





    /**
     * Opens the entry level for one month: shows the detail container, stops the month adapter and
     * lists the month's Dettagli children sorted by chiave. Each row deletes its entry after two
     * taps, through elimina_dettaglio.
     */
    private void leggi_dettaglio(final String anno, final String mese){

        mProgress.show();
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        rlMese.setVisibility(View.GONE);
        rlDettaglio.setVisibility(View.VISIBLE);
        // The title becomes the month name, a space and the year; onKeyDown splits it on spaces
        // and takes the second word as the year, so this only works while month names are single
        // words.
        tvTitolo.setText(mese+" "+anno);

        if (elencoMese != null){
            elencoMese.stopListening();
        }

        rwDettaglio.setHasFixedSize(true);
        rwDettaglio.setItemViewCacheSize(20);
        rwDettaglio.setDrawingCacheEnabled(true);
        rwDettaglio.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rwDettaglio.setLayoutManager(new LinearLayoutManager(this));

        // The bind reads costo from the child named by the chiave field, so each entry's chiave
        // field has to equal its key under Dettagli for that read to find anything.
        queryDettaglio = mData.child("Spese").child(anno).child("Mese").child(mese).child("Dettagli").orderByChild("chiave");
        optionsDettagli = new FirebaseRecyclerOptions.Builder <Lettura_spesa_dettagli> ()
                .setQuery(queryDettaglio, Lettura_spesa_dettagli.class).build();

        elencoDettagli = new FirebaseRecyclerAdapter<Lettura_spesa_dettagli, elenco_spesa_dettagli>(optionsDettagli) {
            @Override
            protected void onBindViewHolder(@NonNull final elenco_spesa_dettagli holder, final int position, @NonNull final Lettura_spesa_dettagli model) {
                holder.setCosa(model.getCosa());
                holder.setData(model.getData());
                holder.setTitolo(model.getTitolo());
                holder.setCosto(model.getCosto());
                // The arm for the two-tap delete of this entry only.
                final boolean[] eliminoQuesta = {false};

                //stampo il costo di ogni dettaglio
                mData.child("Spese").child(anno).child("Mese").child(mese).child("Dettagli").child(model.getChiave()).child("costo").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            holder.tvCostoDettaglio.setText(dataSnapshot.getValue().toString()+" €");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                /*premo sul dettaglio*/
                holder.rlCol_dett.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting takes two taps on the same entry. The first tap arms
                        // eliminoQuesta and shows a toast. A second tap within 2000 ms calls
                        // elimina_dettaglio, and after that the Handler clears the flag again.
                        if (eliminoQuesta[0]){
                            // Passes the entry's kind (its cosa), its key and its cost;
                            // elimina_dettaglio uses the kind to choose which totals to change.
                            elimina_dettaglio(anno, mese, model.getCosa(),model.getChiave(),model.getCosto());
                        }else{
                            String messaggio = "Tocca di nuovo per eliminare '"+model.getTitolo()+"'";
                            new Creo_toast_red(Spese.this.getApplicationContext(), Spese.this, messaggio).show();
                            eliminoQuesta[0] = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    eliminoQuesta[0] = false;
                                }
                            },2000);
                        }
                    }
                });

            }

            @NonNull
            @Override
            public elenco_spesa_dettagli onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mio_spese_dettagli, parent,false);
                // Dismisses the dialog as soon as the first entry row view exists.
                mProgress.dismiss();
                return new elenco_spesa_dettagli(view);
            }
        };
        rwDettaglio.setAdapter(elencoDettagli);
        elencoDettagli.startListening();

    }






    /**
     * Attaches the twelve month listeners to the given year's Dettagli nodes. It is paired with
     * ferma_mesi: leggi_mese and onStop detach them before leggi_anno or onRestart call this
     * again.
     */
    private void verifica_mesi_se_pieni(final String anno){
        mData.child("Spese").child(anno).child("Mese").child("Gennaio").child("Dettagli").addValueEventListener(mValueGennaio);
        mData.child("Spese").child(anno).child("Mese").child("Febbraio").child("Dettagli").addValueEventListener(mValueFebbraio);
        mData.child("Spese").child(anno).child("Mese").child("Marzo").child("Dettagli").addValueEventListener(mValueMarzo);
        mData.child("Spese").child(anno).child("Mese").child("Aprile").child("Dettagli").addValueEventListener(mValueAprile);
        mData.child("Spese").child(anno).child("Mese").child("Maggio").child("Dettagli").addValueEventListener(mValueMaggio);
        mData.child("Spese").child(anno).child("Mese").child("Giugno").child("Dettagli").addValueEventListener(mValueGiugno);
        mData.child("Spese").child(anno).child("Mese").child("Luglio").child("Dettagli").addValueEventListener(mValueLuglio);
        mData.child("Spese").child(anno).child("Mese").child("Agosto").child("Dettagli").addValueEventListener(mValueAgosto);
        mData.child("Spese").child(anno).child("Mese").child("Settembre").child("Dettagli").addValueEventListener(mValueSettembre);
        mData.child("Spese").child(anno).child("Mese").child("Ottobre").child("Dettagli").addValueEventListener(mValueOttobre);
        mData.child("Spese").child(anno).child("Mese").child("Novembre").child("Dettagli").addValueEventListener(mValueNovembre);
        mData.child("Spese").child(anno).child("Mese").child("Dicembre").child("Dettagli").addValueEventListener(mValueDicembre);
    }




    /**
     * Deletes one entry and takes its amount off the year and month totals. The new totals are
     * computed and written only in the last callback, after the six stored strings have been read.
     * If a node the chain checks is missing, the chain stops there and nothing is changed.
     */
    private void elimina_dettaglio(final String anno, final String mese, final String in_out, final String chiave, final String costo){

        mProgress.show();
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each read starts inside the callback of the one before, so the reads run strictly one
        // after another: year in, out and totale, then month in, out and totale, each stored into
        // its shared field.
        mData.child("Spese").child(anno).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshotAnnoIn) {
                if (dataSnapshotAnnoIn.exists()) {
                    anno_in = dataSnapshotAnnoIn.getValue().toString();
                    mData.child("Spese").child(anno).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot dataSnapshotAnnoOut) {
                            if (dataSnapshotAnnoOut.exists()) {
                                anno_out = dataSnapshotAnnoOut.getValue().toString();
                                mData.child("Spese").child(anno).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull final DataSnapshot dataSnapshotAnnoTot) {
                                        if (dataSnapshotAnnoTot.exists()) {
                                            anno_totale = dataSnapshotAnnoTot.getValue().toString();
                                            mData.child("Spese").child(anno).child("Mese").child(mese).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull final DataSnapshot dataSnapshotMeseIn) {
                                                    if (dataSnapshotMeseIn.exists()) {
                                                        mese_in = dataSnapshotMeseIn.getValue().toString();
                                                        mData.child("Spese").child(anno).child("Mese").child(mese).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshotMeseOut) {
                                                                mese_out = dataSnapshotMeseOut.getValue().toString();
                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshotMeseTot) {
                                                                        if (dataSnapshotMeseTot.exists()) {
                                                                            mese_totale = dataSnapshotMeseTot.getValue().toString();

                                                                            // costo is parsed as a float. in_out is the entry's
                                                                            // cosa: exactly "Entrata" takes the entrata branch,
                                                                            // and any other value is handled as an uscita.
                                                                            float numero = Float.parseFloat(costo);
                                                                            if (in_out.equals("Entrata")) {
                                                                                //devo eliminare entrate
                                                                                float calcola_anno_in = Float.parseFloat(anno_in) - numero;
                                                                                // Removing an entrata lowers both in and totale by
                                                                                // its cost. Example: year in "100.50", totale
                                                                                // "60.00" and cost "20.25" give 80.25 and 39.75.
                                                                                float calcola_anno_tot = Float.parseFloat(anno_totale) - numero;
                                                                                float calcola_mese_in = Float.parseFloat(mese_in) - numero;
                                                                                float calcola_mese_tot = Float.parseFloat(mese_totale) - numero;

                                                                                String str_anno_in = String.valueOf(calcola_anno_in);
                                                                                String str_anno_tot = String.valueOf(calcola_anno_tot);
                                                                                String str_mese_in = String.valueOf(calcola_mese_in);
                                                                                String str_mese_tot = String.valueOf(calcola_mese_tot);

                                                                                // Each float is turned into its decimal string and
                                                                                // then into a BigDecimal, so the rounding works on
                                                                                // that text.
                                                                                BigDecimal bd_anno_in = new BigDecimal(str_anno_in);
                                                                                BigDecimal bd_anno_tot = new BigDecimal(str_anno_tot);
                                                                                BigDecimal bd_mese_in = new BigDecimal(str_mese_in);
                                                                                BigDecimal bd_mese_tot = new BigDecimal(str_mese_tot);

                                                                                // setScale(2, HALF_UP) fixes two decimals on every
                                                                                // total: 80.25 stays "80.25", and 37.5 becomes
                                                                                // "37.50".
                                                                                final BigDecimal arrotonda_anno_in = bd_anno_in.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                                final BigDecimal arrotonda_anno_tot = bd_anno_tot.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                                final BigDecimal arrotonda_mese_in = bd_mese_in.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                                final BigDecimal arrotonda_mese_tot = bd_mese_tot.setScale(2, BigDecimal.ROUND_HALF_UP);

                                                                                // Totals are written back as strings, matching how
                                                                                // every reader here gets them through toString; the
                                                                                // four setValue calls and the three removals below
                                                                                // are separate writes, not one update.
                                                                                mData.child("Spese").child(anno).child("in").setValue(String.valueOf(arrotonda_anno_in));
                                                                                mData.child("Spese").child(anno).child("totale").setValue(String.valueOf(arrotonda_anno_tot));
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("in").setValue(String.valueOf(arrotonda_mese_in));
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("totale").setValue(String.valueOf(arrotonda_mese_tot));
                                                                                // The entry is removed under the same key from three
                                                                                // places: the year's Entrata list and the month's
                                                                                // Entrata list, which feed the row counts, and
                                                                                // Dettagli, which feeds the entry list.
                                                                                mData.child("Spese").child(anno).child("Entrata").child(chiave).removeValue();//elimino dall'entrata "normale"
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("Entrata").child(chiave).removeValue();//elimino dall'entrata "mese"
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("Dettagli").child(chiave).removeValue();//elimino dall'entrata "dettaglio"
                                                                                mProgress.dismiss();
                                                                            } else {
                                                                                //devo eliminare uscite
                                                                                float calcola_anno_out = Float.parseFloat(anno_out) - numero;
                                                                                // Removing an uscita lowers out but raises totale.
                                                                                // Example: out "50.00", totale "30.00" and cost
                                                                                // "12.5" give 37.5 and 42.5, stored as "37.50" and
                                                                                // "42.50".
                                                                                float calcola_anno_tot = Float.parseFloat(anno_totale) + numero;
                                                                                float calcola_mese_out = Float.parseFloat(mese_out) - numero;
                                                                                float calcola_mese_tot = Float.parseFloat(mese_totale) + numero;

                                                                                String str_anno_out = String.valueOf(calcola_anno_out);
                                                                                String str_anno_tot = String.valueOf(calcola_anno_tot);
                                                                                String str_mese_out = String.valueOf(calcola_mese_out);
                                                                                String str_mese_tot = String.valueOf(calcola_mese_tot);

                                                                                BigDecimal bd_anno_out = new BigDecimal(str_anno_out);
                                                                                BigDecimal bd_anno_tot = new BigDecimal(str_anno_tot);
                                                                                BigDecimal bd_mese_out = new BigDecimal(str_mese_out);
                                                                                BigDecimal bd_mese_tot = new BigDecimal(str_mese_tot);

                                                                                final BigDecimal arrotonda_anno_out = bd_anno_out.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                                final BigDecimal arrotonda_anno_tot = bd_anno_tot.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                                final BigDecimal arrotonda_mese_out = bd_mese_out.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                                final BigDecimal arrotonda_mese_tot = bd_mese_tot.setScale(2, BigDecimal.ROUND_HALF_UP);

                                                                                mData.child("Spese").child(anno).child("out").setValue(String.valueOf(arrotonda_anno_out));
                                                                                mData.child("Spese").child(anno).child("totale").setValue(String.valueOf(arrotonda_anno_tot));
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("out").setValue(String.valueOf(arrotonda_mese_out));
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("totale").setValue(String.valueOf(arrotonda_mese_tot));
                                                                                // Same three removals as the entrata branch, on the
                                                                                // Uscita lists instead of Entrata.
                                                                                mData.child("Spese").child(anno).child("Uscita").child(chiave).removeValue();//elimino dall'uscita "normale"
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("Uscita").child(chiave).removeValue();//elimino dall'uscita "mese"
                                                                                mData.child("Spese").child(anno).child("Mese").child(mese).child("Dettagli").child(chiave).removeValue();//elimino dall'uscita "dettaglio"
                                                                                mProgress.dismiss();
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                    }
                                                                });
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
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });


    }








    /**
     * Back steps up one level and rebuilds the target list rather than restoring it: months lead
     * back to years through leggi_anno, entries lead back to months through leggi_mese with the
     * year taken from the title, and years close the activity. leggi_dettaglio hides rlMese, so
     * the two visibility checks cannot both match. The method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (rlMese.getVisibility() == View.VISIBLE) {
                rlMese.setVisibility(View.GONE);
                rwAnno.setVisibility(View.VISIBLE);
                btnAdd.setVisibility(View.VISIBLE);

                if (elencoMese != null) {
                    elencoMese.stopListening();
                }
                // Attaches the month listeners again, which leggi_mese had detached, and starts a
                // new year adapter.
                leggi_anno();

            } else if (rlDettaglio.getVisibility() == View.VISIBLE) {
                rlDettaglio.setVisibility(View.GONE);
                rlMese.setVisibility(View.VISIBLE);
                String txt = tvTitolo.getText().toString();
                String[] titolo_diviso = txt.split(" ");

                if (elencoDettagli != null) {
                    elencoDettagli.stopListening();
                }
                // With a title of a month name, a space and the year, titolo_diviso[1] is the
                // year; leggi_mese itself hides the add button and keeps rlMese visible.
                leggi_mese(titolo_diviso[1]);

            } else {
                // At the year level back closes the activity with a fade and then stops the year
                // adapter.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                elencoNormale.stopListening();
            }
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Resumes the list of the level shown, which onStop stopped.
        if (rlDettaglio.getVisibility() == View.VISIBLE){
            // elencoDettagli exists here, since rlDettaglio becomes visible only in
            // leggi_dettaglio, which assigns it first.
            elencoDettagli.startListening();
            return;
        }
        if (rlMese.getVisibility() == View.VISIBLE){
            // elencoMese exists here for the same reason: only leggi_mese makes rlMese visible,
            // and it assigns the adapter in the same call.
            elencoMese.startListening();
            return;
        }
        if (elencoNormale != null){
            elencoNormale.startListening();
        }
        // ferma_mesi ran in onStop, so at the year level the emptiness listeners for the current
        // year must be attached again here; the lower levels keep them detached, as leggi_mese does.
        verifica_mesi_se_pieni(anno_attuale());
    }

    /** The current year, as the Spese nodes are keyed. */
    @SuppressLint("SimpleDateFormat")
    private static String anno_attuale(){
        return new SimpleDateFormat("yyyy").format(Calendar.getInstance().getTime());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the year listener that leggi_anno registered under the same current-year path.
        mData.child("Spese").child(anno_attuale()).child("Mese").removeEventListener(mValueAnno);
    }

    /**
     * Stops every adapter that exists and detaches the month listeners, so neither the lists nor
     * the month cleanup run while the activity is stopped; mValueAnno stays attached until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (elencoNormale != null){
             elencoNormale.stopListening();
        }
        if (elencoMese != null){
            elencoMese.stopListening();
        }
        if (elencoDettagli != null){
            elencoDettagli.stopListening();
        }
        ferma_mesi();
    }




    /**
     * Row of the year list: the title shows the year, the three text views are filled by the
     * adapter's reads, and rlCol_norm receives the tap that opens the months.
     */
    private static class elenco_spesa_normale extends RecyclerView.ViewHolder{
        private RelativeLayout rlTot_norm, rlCol_norm;
        private LinearLayout llTot_norm;
        private TextView tvTitolo, tvEntrata, tvUscita, tvCostoTotale;
        private View mView;

        public elenco_spesa_normale(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            rlTot_norm = mView.findViewById(R.id.rlSpesaNorm_totale);
            rlCol_norm = mView.findViewById(R.id.rlSpesaNorm_colore);
            llTot_norm = mView.findViewById(R.id.llSpesaNorm_totale);
            tvTitolo = mView.findViewById(R.id.tvSpesaNorm_anno);
            tvEntrata = mView.findViewById(R.id.tvSpesaNorm_in);
            tvUscita = mView.findViewById(R.id.tvSpesaNorm_out);
            tvCostoTotale = mView.findViewById(R.id.tvSpesaNorm_totale);
        }

        private void setCosa(String cosa){
            tvTitolo.setText(cosa);
        }

        private void setIn(String i){
        }

        private void setOut(String o){
        }

        private void setTotale(String t){
        }

    }


    /**
     * Row of the month list, built on the same layout and view ids as the year row; rlCol_mese
     * receives the tap that opens the entries.
     */
    private static class elenco_spesa_mese extends RecyclerView.ViewHolder{
        private RelativeLayout rlTot_mese, rlCol_mese;
        private LinearLayout llTot_mese;
        private TextView tvTitolo, tvEntrataMese, tvUscitaMese, tvCostoTotaleMese;
        private View mView;

        public elenco_spesa_mese(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            rlTot_mese = mView.findViewById(R.id.rlSpesaNorm_totale);
            rlCol_mese = mView.findViewById(R.id.rlSpesaNorm_colore);
            llTot_mese = mView.findViewById(R.id.llSpesaNorm_totale);
            tvTitolo = mView.findViewById(R.id.tvSpesaNorm_anno);
            tvEntrataMese = mView.findViewById(R.id.tvSpesaNorm_in);
            tvUscitaMese = mView.findViewById(R.id.tvSpesaNorm_out);
            tvCostoTotaleMese = mView.findViewById(R.id.tvSpesaNorm_totale);
        }

        private void setCosa(String cosa){
            tvTitolo.setText(cosa);
        }

        private void setIn(String i){
        }

        private void setOut(String o){
        }

        private void setTotale(String t){
        }

        private void setOrdine(String k){
        }

    }

    /**
     * Row of the entry list showing kind, date, title and cost; rlCol_dett receives the two taps
     * that delete the entry.
     */
    private static class elenco_spesa_dettagli extends RecyclerView.ViewHolder{
        private RelativeLayout rlTot_dett, rlCol_dett;
        private LinearLayout llTot_dett, llTit_dett;
        private TextView tvInOut, tvData, tvDescr, tvCostoDettaglio;
        private View mView;

        public elenco_spesa_dettagli(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            rlTot_dett = mView.findViewById(R.id.rlSpesaDett_totale);
            rlCol_dett = mView.findViewById(R.id.rlSpesaDett_colore);
            llTot_dett = mView.findViewById(R.id.llSpesaDett_totale);
            llTit_dett = mView.findViewById(R.id.llSpesaDett_titolo);
            tvInOut = mView.findViewById(R.id.tvSpesaDett_in_out);
            tvData = mView.findViewById(R.id.tvSpesaDett_data);
            tvDescr = mView.findViewById(R.id.tvSpesaDett_cosa);
            tvCostoDettaglio = mView.findViewById(R.id.tvSpesaDett_euro);
        }

        private void setCosa(String c){
            tvInOut.setText(c);
        }

        private void setData(String d){
            tvData.setText(d);
        }

        private void setTitolo(String d){
            tvDescr.setText(d);
        }

        /**
         * The bare cost set here is replaced once the costo read in the bind returns it with " €"
         * added.
         */
        private void setCosto(String c){
            tvCostoDettaglio.setText(c);
        }

        private void setChiave(String k){
        }

    }



}
