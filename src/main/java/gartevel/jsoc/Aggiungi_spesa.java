/*
 * Runs a two-step form that records one income or one expense in a Firebase Realtime Database tree
 * rooted at "Z_JSOC/Spese/<year>". Step 1 checks the cost and the description, then calls
 * conclusioneConScelta with a flag saying whether the cost contains a point. That call switches
 * the screen to step 2 and installs the Entrata and Uscita handlers. Each handler reads six
 * running totals one after another through nested single-value listeners: year in, year out and
 * year totale, then the same three for the current month. The reads go into the shared String
 * fields, the handler applies the cost, rounds each total to two decimals and writes them back.
 * The writes are chained in order: year totals and year marker first, month totals and month
 * marker once the year marker succeeds, and finally the detail record, after which the activity
 * closes. The back key moves from step 2 back to step 1.
 */
package gartevel.jsoc;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Keeps its state in fields. The view references are bound in onCreate, and the counter strings
 * are filled by the database callbacks, which run on the main thread after the click that started
 * them.
 */
public class Aggiungi_spesa extends AppCompatActivity {
    private RelativeLayout rlTotale;
    private RelativeLayout rlPrimo;
    private RelativeLayout rlSecondo;
    private TextView tvTitolo;
    private TextView tvCosto;
    private TextView tvDescr;
    private TextView tvCosaFinale;
    private EditText etCosto;
    private EditText etDescr;
    private Button btnProsegui;
    private Button btnEntrata;
    private Button btnUscita;
    private Button btnSepara;
    /**
     * Root reference "Z_JSOC". Every read and write in this class builds its path below it, under
     * "Spese".
     */
    private DatabaseReference mData;
    /**
     * Shown during a save and dismissed on every outcome: success, a failed marker write, or a
     * cancelled read.
     */
    private Creo_progress mProgress;
    /**
     * Raw map sent as the detail record. It is reused across saves, and all five keys are
     * overwritten before each send, so no entry from an earlier save survives into a later one.
     */
    private HashMap datiInviaDettagli = new HashMap();
    /**
     * Year counters as strings. They are fields rather than locals because the anonymous listeners
     * assign them. Each listener sets its field before starting the next read, and the arithmetic
     * then replaces them with the rounded values that get written.
     */
    private String anno_in = "";
    private String anno_out = "";
    private String anno_totale = "";
    /**
     * Month counters, filled and overwritten in the same way as the year ones, but for the node
     * under "Mese/<month name>".
     */
    private String mese_in = "";
    private String mese_out = "";
    private String mese_totale = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aggiungi_spesa);
        // Only the reference is built here. Nothing is read until a step 2 button is pressed.
        mData = FirebaseDatabase.getInstance().getReference().child("Z_JSOC");
        mProgress = new Creo_progress(this);
        // Clears the dialog window's background so that only the dialog's own layout is drawn.
        mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rlTotale = findViewById(R.id.rlTotale_addspesa);
        rlPrimo = findViewById(R.id.rlPrimo_addSpesa);
        rlSecondo = findViewById(R.id.rlDue_addSpesa);
        tvTitolo = findViewById(R.id.tvTitolo_addSpesa);
        tvCosto = findViewById(R.id.tvCosto_addSpesa);
        tvDescr = findViewById(R.id.tvDesc_addSpesa);
        tvCosaFinale = findViewById(R.id.tvDomanda_addSpesa);
        etCosto = findViewById(R.id.etCosto_addspesa);
        etDescr = findViewById(R.id.etDesc_addSpesa);
        btnProsegui = findViewById(R.id.btnAdd_addSpesa);
        btnEntrata = findViewById(R.id.btnEntrata_addSpesa);
        btnSepara = findViewById(R.id.btnSepara_addSpesa);
        btnUscita = findViewById(R.id.btnUscita_addSpesa);
        // Gives a live warning while the cost is typed. It only shows a toast and blocks nothing;
        // the same count is repeated in the click handler, where it does stop the save.
        etCosto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone point is not a number yet: nothing to count until a digit is typed.
                if(etCosto.getText().toString().contains(".") && !etCosto.getText().toString().equals(".")){
                    // Counts decimals on the parsed number, not on the raw text. For "12.345" the
                    // string "12.345" has its point at index 2 and length 6, so 6-2-1 = 3 and the
                    // toast shows. For "12.50" Double.toString gives "12.5", so trailing zeros are
                    // not counted. Math.abs removes a minus sign before the count.
                    String bd = Double.toString(Math.abs(Double.parseDouble(etCosto.getText().toString())));
                    int index_punto = bd.indexOf('.');
                    int centesimi = bd.length()-index_punto-1;
                    if(centesimi>2){
                        new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Troppi centesimi dopo il punto!").show();
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Keeps the description label in sync with how many of the 50 characters are left.
        etDescr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remaining characters, computed from the current text. With 12 typed the label
                // reads "hai 38 di 50". Past 50 the number goes negative, and the click handler
                // then refuses the text.
                int currentLength = 50 - etDescr.getText().length();
                tvDescr.setText("Descrivi ( hai " + currentLength + " di 50 caratteri )");
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Checks run in a fixed order, and the first failing one shows its toast and stops: cost
        // empty, then description empty or too long, then the point rules. Step 2 opens only when
        // every check passes.
        btnProsegui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact strings "" and " " count as empty here. Any other text goes on to
                // the later checks.
                if(etCosto.getText().toString().equals("")){
                    new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Il costo è vuoto!").show();
                }else if(etCosto.getText().toString().equals(" ")){
                    new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Il costo è vuoto!").show();
                }else{
                    if(etDescr.getText().toString().equals("")){
                        new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"La descrizione è vuota!").show();
                    }else if(etDescr.getText().toString().equals(" ")){
                        new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"La descrizione è vuota!").show();
                    }else if(etDescr.getText().toString().length()>50){
                        new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"La descrizione è troppo lunga!").show();
                    }else{
                        // The point decides the flag passed to step 2. "si" means the cost is
                        // later parsed with Float.parseFloat, and "no" means Integer.parseInt.
                        if(etCosto.getText().toString().contains(".")){
                            // split drops trailing empty strings. So "12." gives ["12"], and the
                            // length check 3 == 2 + 1 detects a point with nothing after it. ".5"
                            // gives ["", "5"], passes, and later parses as 0.5. A lone "." gives
                            // [], a point with nothing after it as well.
                            String[] arr_divisione = etCosto.getText().toString().split("\\.");
                            if(arr_divisione.length==0 || etCosto.getText().toString().length()==arr_divisione[0].length()+1){
                                //Significa che dopo il punto non ci sono numeri -- errore
                                new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Rimuovi il punto che è inutile!").show();
                            }else{
                                // Same decimal count as the watcher, but here it blocks. "12.5"
                                // gives 1 decimal and goes on to step 2 with "si", while "12.555"
                                // gives 3 and stays on step 1.
                                String bd = Double.toString(Math.abs(Double.parseDouble(etCosto.getText().toString())));
                                int index_punto = bd.indexOf('.');
                                int centesimi = bd.length()-index_punto-1;
                                if(centesimi>2){
                                    new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Troppi centesimi dopo il punto!").show();
                                }else{
                                    // Reached only when the point has digits after it and there
                                    // are at most two decimals.
                                    conclusioneConScelta("si");
                                }
                            }
                        }else{
                            // Without a point the cost is handed on as an integer string, for
                            // example "25", and later becomes 25.0f.
                            conclusioneConScelta("no");
                        }
                    }
                }
            }
        });
    }
    /**
     * Switches to step 2 and (re)binds both buttons. The listeners capture conPunto, and each call
     * replaces the earlier ones, so going back to step 1 and forward again uses the new flag. Cost
     * and description are read only when a button is clicked.
     */
    private void conclusioneConScelta(String conPunto){
        // Hiding step 1 also hides the text fields, so their content stays fixed while step 2 is
        // showing.
        rlPrimo.setVisibility(View.GONE);
        rlSecondo.setVisibility(View.VISIBLE);
        // onKeyDown checks this visibility state to decide whether back returns to step 1.
        tvTitolo.setText("Nuovo 2 di 2");
        // Income path. The year and month "in" totals and both "totale" values grow by the cost,
        // and the "out" values are written back unchanged.
        btnEntrata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the display awake while the chained reads and writes run.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Made non-cancelable right after showing, so neither a touch outside nor back
                // dismisses the dialog in the middle of the chain.
                mProgress.show();
                mProgress.setCancelable(false);
                mProgress.setCanceledOnTouchOutside(false);
                // All four strings come from the same Calendar instant, so month, year, date and
                // key always agree with each other.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df_mm = new SimpleDateFormat("MM");
                SimpleDateFormat df_yyyy = new SimpleDateFormat("yyyy");
                SimpleDateFormat df_data_vera = new SimpleDateFormat("dd-MM-yyyy");
                // The key has one-second resolution and sorts as text in time order. Two saves in
                // the same second get the same key, so the later marker and detail replace the
                // earlier ones.
                SimpleDateFormat df_metti_chiave = new SimpleDateFormat("yyyyMMddHHmmss");
                final String in_mese = df_mm.format(c.getTime());
                final String in_anno = df_yyyy.format(c.getTime());
                final String in_data = df_data_vera.format(c.getTime());
                final String in_chiave = df_metti_chiave.format(c.getTime());
                // Month name used as a child key, for example "03" becomes "Marzo".
                String mese_visivo = nomeDelMese(in_mese);
                // Taken as typed. The detail record stores this raw text, while the totals get the
                // parsed and rounded value.
                final String costo = etCosto.getText().toString();
                final String descr = etDescr.getText().toString();
                // These label writes are issued without a completion listener, so they do not hold
                // up the read chain below.
                mData.child("Spese").child(in_anno).child("cosa").setValue(in_anno);
                mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("cosa").setValue(mese_visivo);
                // Stores the two-digit month next to the name key, because the names on their own
                // do not sort in calendar order.
                mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("ordine").setValue(in_mese);
                // First of six chained reads. Each next read starts inside the previous
                // onDataChange, so all six fields are set before the arithmetic runs.
                mData.child("Spese").child(in_anno).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Whatever type the node holds is turned into text here and parsed as a
                        // float further down.
                        if(snapshot.exists()){
                            anno_in = snapshot.getValue().toString();
                        }else{
                            // A missing node counts as zero. This path uses "0.0" and the expense
                            // path uses "0.00", and both parse to 0.
                            anno_in = "0.0";
                        }
                        // Year "out" is read even though income leaves it unchanged, because it is
                        // written back below together with the other two year values.
                        mData.child("Spese").child(in_anno).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if(snapshot.exists()){
                                    anno_out = snapshot.getValue().toString();
                                }else{
                                    anno_out = "0.0";
                                }
                                // Year "totale", the balance, which grows by the cost on this
                                // path.
                                mData.child("Spese").child(in_anno).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if(snapshot.exists()){
                                            anno_totale = snapshot.getValue().toString();
                                        }else{
                                            anno_totale = "0.0";
                                        }
                                        // The month reads target the node chosen by mese_visivo,
                                        // the same month name the labels above were written under.
                                        mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                if(snapshot.exists()){
                                                    mese_in = snapshot.getValue().toString();
                                                }else{
                                                    mese_in = "0.0";
                                                }
                                                mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        if(snapshot.exists()){
                                                            mese_out = snapshot.getValue().toString();
                                                        }else{
                                                            mese_out = "0.0";
                                                        }
                                                        // Last read. Its callback holds all the arithmetic
                                                        // and starts the write chain.
                                                        mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                if(snapshot.exists()){
                                                                    mese_totale = snapshot.getValue().toString();
                                                                }else{
                                                                    mese_totale = "0.0";
                                                                }
                                                                // Only the four values that change on this path are
                                                                // parsed. anno_out and mese_out stay as the read
                                                                // text.
                                                                float anno_in_in_float = Float.parseFloat(anno_in);
                                                                float anno_tot_in_float = Float.parseFloat(anno_totale);
                                                                float mese_in_in_float = Float.parseFloat(mese_in);
                                                                float mese_tot_in_float = Float.parseFloat(mese_totale);
                                                                float anno_in_final;
                                                                float anno_tot_final;
                                                                float mese_in_final;
                                                                float mese_tot_final;
                                                                // The flag set in step 1 picks the parser. Both
                                                                // branches apply the same additions.
                                                                if(conPunto.equals("no")){
                                                                    // Integer result widened to float, so "25" becomes
                                                                    // 25.0f.
                                                                    float di_quanto = Integer.parseInt(costo);
                                                                    anno_in_final = anno_in_in_float + di_quanto;
                                                                    anno_tot_final = anno_tot_in_float + di_quanto;
                                                                    mese_in_final = mese_in_in_float + di_quanto;
                                                                    mese_tot_final = mese_tot_in_float + di_quanto;
                                                                }else{
                                                                    // For example "7.5" gives 7.5f.
                                                                    float di_quanto = Float.parseFloat(costo);
                                                                    anno_in_final = anno_in_in_float + di_quanto;
                                                                    anno_tot_final = anno_tot_in_float + di_quanto;
                                                                    mese_in_final = mese_in_in_float + di_quanto;
                                                                    mese_tot_final = mese_tot_in_float + di_quanto;
                                                                }
                                                                // Rounding goes through the float's shortest decimal
                                                                // text. 12.5f + 7.0f = 19.5f gives "19.5", which
                                                                // becomes 19.50 at scale 2.
                                                                String string_anno_in_final = String.valueOf(anno_in_final);
                                                                String string_anno_tot_final = String.valueOf(anno_tot_final);
                                                                String string_mese_in_final = String.valueOf(mese_in_final);
                                                                String string_mese_tot_final = String.valueOf(mese_tot_final);
                                                                // BigDecimal also accepts the E notation that
                                                                // String.valueOf gives for large floats. "1.0E7" is
                                                                // read as 1.0E+7, and setScale then turns it into
                                                                // 10000000.00.
                                                                BigDecimal anno_in_bd = new BigDecimal(string_anno_in_final);
                                                                BigDecimal anno_tot_bd = new BigDecimal(string_anno_tot_final);
                                                                BigDecimal mese_in_bd = new BigDecimal(string_mese_in_final);
                                                                BigDecimal mese_tot_bd = new BigDecimal(string_mese_tot_final);
                                                                // Half-up at two places, so 3.125 becomes 3.13 and
                                                                // 3.124 becomes 3.12.
                                                                BigDecimal anno_in_bd1 = anno_in_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                BigDecimal anno_tot_bd1 = anno_tot_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                BigDecimal mese_in_bd1 = mese_in_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                BigDecimal mese_tot_bd1 = mese_tot_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                // The fields now hold two-decimal text. That text is
                                                                // what gets written, and the next save reads it
                                                                // back.
                                                                anno_in = String.valueOf(anno_in_bd1);
                                                                anno_totale = String.valueOf(anno_tot_bd1);
                                                                mese_in = String.valueOf(mese_in_bd1);
                                                                mese_totale = String.valueOf(mese_tot_bd1);
                                                                // Year totals are issued without waiting. Only the
                                                                // marker write below gates the next steps.
                                                                mData.child("Spese").child(in_anno).child("in").setValue(anno_in);
                                                                // Unchanged on this path. The text read from the
                                                                // node is written back as it was.
                                                                mData.child("Spese").child(in_anno).child("out").setValue(anno_out);
                                                                mData.child("Spese").child(in_anno).child("totale").setValue(anno_totale);
                                                                // Marker under "Entrata/<key>" whose value is the
                                                                // key itself. Its completion decides whether the
                                                                // month part goes ahead.
                                                                mData.child("Spese").child(in_anno).child("Entrata").child(in_chiave).setValue(in_chiave).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        // When the write fails, the year totals issued just
                                                                        // above are not undone, and the month part is
                                                                        // skipped.
                                                                        if(task.isSuccessful()){
                                                                            // Month totals are written only after the year
                                                                            // marker succeeds.
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("in").setValue(mese_in);
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("out").setValue(mese_out);
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("totale").setValue(mese_totale);
                                                                            // Month marker. Its success gates the detail record
                                                                            // and the closing of the activity.
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("Entrata").child(in_chiave).setValue(in_chiave).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if(task.isSuccessful()){
                                                                                        // Detail record. "cosa" tells income from expense,
                                                                                        // "data" holds the dd-MM-yyyy date and "chiave"
                                                                                        // repeats the key used as the child name.
                                                                                        datiInviaDettagli.put("cosa","Entrata");
                                                                                        datiInviaDettagli.put("data",in_data);
                                                                                        datiInviaDettagli.put("titolo",descr);
                                                                                        // Stores the cost as typed, for example "7.5", not
                                                                                        // the rounded total.
                                                                                        datiInviaDettagli.put("costo",costo);
                                                                                        datiInviaDettagli.put("chiave",in_chiave);
                                                                                        // Issued without a completion listener. The dialog
                                                                                        // closes and the activity finishes right after the
                                                                                        // write is sent.
                                                                                        mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("Dettagli").child(in_chiave).setValue(datiInviaDettagli);
                                                                                        mProgress.dismiss();
                                                                                        // Closing the activity ends the flow. The fade
                                                                                        // matches the one used when leaving from step 1.
                                                                                        finish();
                                                                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                                                    }else{
                                                                                        mProgress.dismiss();
                                                                                        // Step 2 stays open, so pressing a button again
                                                                                        // reruns every read with a new timestamp and key.
                                                                                        new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Errore connessione MESE, riprova!").show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }else{
                                                                            mProgress.dismiss();
                                                                            // Year marker failed, so no month node or detail was
                                                                            // written by this attempt.
                                                                            new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Errore connessione ANNO, riprova!").show();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                                        });
                                                    }
                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                                });
                                            }
                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                        });
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                });
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                        });
                    }
                    // Any of the six reads can be cancelled. Each one stops the chain at that
                    // point through letturaFallita.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                });
            }
        });
        // Expense path. "out" grows by the cost, "totale" shrinks by it, and "in" is written back
        // as read.
        btnUscita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgress.show();
                mProgress.setCancelable(false);
                mProgress.setCanceledOnTouchOutside(false);
                // Same timestamp handling as the income path, with the same one-second key.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df_mm = new SimpleDateFormat("MM");
                SimpleDateFormat df_yyyy = new SimpleDateFormat("yyyy");
                SimpleDateFormat df_data_vera = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat df_metti_chiave = new SimpleDateFormat("yyyyMMddHHmmss");
                final String in_mese = df_mm.format(c.getTime());
                final String in_anno = df_yyyy.format(c.getTime());
                final String in_data = df_data_vera.format(c.getTime());
                final String in_chiave = df_metti_chiave.format(c.getTime());
                String mese_visivo = nomeDelMese(in_mese);
                final String costo = etCosto.getText().toString();
                final String descr = etDescr.getText().toString();
                mData.child("Spese").child(in_anno).child("cosa").setValue(in_anno);
                mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("cosa").setValue(mese_visivo);
                mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("ordine").setValue(in_mese);
                // Same six chained reads as the income path, with "0.00" as the default for
                // missing nodes.
                mData.child("Spese").child(in_anno).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(snapshot.exists()){
                            anno_in = snapshot.getValue().toString();
                        }else{
                            // "0.00" also parses to 0.
                            anno_in = "0.00";
                        }
                        mData.child("Spese").child(in_anno).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if(snapshot.exists()){
                                    anno_out = snapshot.getValue().toString();
                                }else{
                                    anno_out = "0.00";
                                }
                                mData.child("Spese").child(in_anno).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if(snapshot.exists()){
                                            anno_totale = snapshot.getValue().toString();
                                        }else{
                                            anno_totale = "0.00";
                                        }
                                        mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("in").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                if(snapshot.exists()){
                                                    mese_in = snapshot.getValue().toString();
                                                }else{
                                                    mese_in = "0.00";
                                                }
                                                mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("out").addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        if(snapshot.exists()){
                                                            mese_out = snapshot.getValue().toString();
                                                        }else{
                                                            mese_out = "0.00";
                                                        }
                                                        mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("totale").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                if(snapshot.exists()){
                                                                    mese_totale = snapshot.getValue().toString();
                                                                }else{
                                                                    mese_totale = "0.00";
                                                                }
                                                                // anno_in and mese_in are not parsed here, because
                                                                // an expense does not change them.
                                                                float anno_out_in_float = Float.parseFloat(anno_out);
                                                                float anno_tot_in_float = Float.parseFloat(anno_totale);
                                                                float mese_out_in_float = Float.parseFloat(mese_out);
                                                                float mese_tot_in_float = Float.parseFloat(mese_totale);
                                                                float anno_out_final;
                                                                float anno_tot_final;
                                                                float mese_out_final;
                                                                float mese_tot_final;
                                                                // The same parser choice as the income path applies
                                                                // here, driven by conPunto.
                                                                if(conPunto.equals("no")){
                                                                    float di_quanto = Integer.parseInt(costo);
                                                                    anno_out_final = anno_out_in_float + di_quanto;
                                                                    // Totale is a balance and may go negative. With 4.00
                                                                    // stored and a cost of 10 it becomes -6.00.
                                                                    anno_tot_final = anno_tot_in_float - di_quanto;
                                                                    mese_out_final = mese_out_in_float + di_quanto;
                                                                    mese_tot_final = mese_tot_in_float - di_quanto;
                                                                }else{
                                                                    float di_quanto = Float.parseFloat(costo);
                                                                    anno_out_final = anno_out_in_float + di_quanto;
                                                                    anno_tot_final = anno_tot_in_float - di_quanto;
                                                                    mese_out_final = mese_out_in_float + di_quanto;
                                                                    mese_tot_final = mese_tot_in_float - di_quanto;
                                                                }
                                                                // Forces "out" to be non-negative. With "-5.00"
                                                                // stored and a cost of 2 the sum is -3, which is
                                                                // stored as 3.00. Totale is not flipped.
                                                                if(anno_out_final<0) { anno_out_final = anno_out_final *-1; }
                                                                if(mese_out_final<0) { mese_out_final = mese_out_final *-1; }
                                                                // Same float-to-BigDecimal rounding as the income
                                                                // path.
                                                                String string_anno_out_final = String.valueOf(anno_out_final);
                                                                String string_anno_tot_final = String.valueOf(anno_tot_final);
                                                                String string_mese_out_final = String.valueOf(mese_out_final);
                                                                String string_mese_tot_final = String.valueOf(mese_tot_final);
                                                                BigDecimal anno_out_bd = new BigDecimal(string_anno_out_final);
                                                                BigDecimal anno_tot_bd = new BigDecimal(string_anno_tot_final);
                                                                BigDecimal mese_out_bd = new BigDecimal(string_mese_out_final);
                                                                BigDecimal mese_tot_bd = new BigDecimal(string_mese_tot_final);
                                                                BigDecimal anno_out_bd1 = anno_out_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                BigDecimal anno_tot_bd1 = anno_tot_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                BigDecimal mese_out_bd1 = mese_out_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                BigDecimal mese_tot_bd1 = mese_tot_bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                                                                // Only the three changed values are replaced with
                                                                // rounded text. anno_in and mese_in keep their text
                                                                // as read.
                                                                anno_out = String.valueOf(anno_out_bd1);
                                                                anno_totale = String.valueOf(anno_tot_bd1);
                                                                mese_out = String.valueOf(mese_out_bd1);
                                                                mese_totale = String.valueOf(mese_tot_bd1);
                                                                // Written back as read, since this path leaves "in"
                                                                // unchanged.
                                                                mData.child("Spese").child(in_anno).child("in").setValue(anno_in);
                                                                mData.child("Spese").child(in_anno).child("out").setValue(anno_out);
                                                                mData.child("Spese").child(in_anno).child("totale").setValue(anno_totale);
                                                                // Marker under "Uscita/<key>". It gates the month
                                                                // writes, as on the income path.
                                                                mData.child("Spese").child(in_anno).child("Uscita").child(in_chiave).setValue(in_chiave).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if(task.isSuccessful()){
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("in").setValue(mese_in);
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("out").setValue(mese_out);
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("totale").setValue(mese_totale);
                                                                            // Month expense marker. Its success gates the detail
                                                                            // record.
                                                                            mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("Uscita").child(in_chiave).setValue(in_chiave).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if(task.isSuccessful()){
                                                                                        // Marks the detail as an expense. The other four
                                                                                        // keys are filled exactly as on the income path.
                                                                                        datiInviaDettagli.put("cosa","Uscita");
                                                                                        datiInviaDettagli.put("data",in_data);
                                                                                        datiInviaDettagli.put("titolo",descr);
                                                                                        datiInviaDettagli.put("costo",costo);
                                                                                        datiInviaDettagli.put("chiave",in_chiave);
                                                                                        mData.child("Spese").child(in_anno).child("Mese").child(mese_visivo).child("Dettagli").child(in_chiave).setValue(datiInviaDettagli);
                                                                                        // Same close-out as the income path: the detail
                                                                                        // write is sent, then the dialog and the activity
                                                                                        // end.
                                                                                        mProgress.dismiss();
                                                                                        finish();
                                                                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                                                    }else{
                                                                                        mProgress.dismiss();
                                                                                        // Leaves step 2 open for another try.
                                                                                        new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Errore connessione MESE, riprova!").show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }else{
                                                                            mProgress.dismiss();
                                                                            new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Errore connessione ANNO, riprova!").show();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                                        });
                                                    }
                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                                });
                                            }
                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                        });
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                                });
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                        });
                    }
                    // The first year read can also be cancelled, which stops the chain before any
                    // counter is set.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { letturaFallita(); }
                });
            }
        });
    }
    /**
     * Maps "01" through "11" to Italian month names. Any other string, "12" included, gives
     * "Dicembre". The only caller passes the "MM" format output, which is always 01 to 12.
     */
    private String nomeDelMese(String s){
        String nomeFinale;
        if(s.equals("01")){
            nomeFinale = "Gennaio";
        }else if(s.equals("02")){
            nomeFinale = "Febbraio";
        }else if(s.equals("03")){
            nomeFinale = "Marzo";
        }else if(s.equals("04")){
            nomeFinale = "Aprile";
        }else if(s.equals("05")){
            nomeFinale = "Maggio";
        }else if(s.equals("06")){
            nomeFinale = "Giugno";
        }else if(s.equals("07")){
            nomeFinale = "Luglio";
        }else if(s.equals("08")){
            nomeFinale = "Agosto";
        }else if(s.equals("09")){
            nomeFinale = "Settembre";
        }else if(s.equals("10")){
            nomeFinale = "Ottobre";
        }else if(s.equals("11")){
            nomeFinale = "Novembre";
        }else{
            nomeFinale = "Dicembre";
        }
        return nomeFinale;
    }
    /**
     * A refused or failed counter read ends the save: the dialog closes and step 2 stays open.
     */
    private void letturaFallita(){
        // Fields set by earlier reads keep their values. The next click rereads all six from the
        // start, so nothing stale reaches the arithmetic.
        mProgress.dismiss();
        new Creo_toast_red(Aggiungi_spesa.this,Aggiungi_spesa.this,"Errore connessione, riprova!").show();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Visibility of the step 2 layout is the only state recording which step is showing.
            if(rlSecondo.getVisibility()==View.VISIBLE){
                rlSecondo.setVisibility(View.GONE);
                rlPrimo.setVisibility(View.VISIBLE);
                tvTitolo.setText("Nuovo 1 di 2");
            }else{
                // Leaves without saving. Nothing is written to the database until a step 2 button
                // is pressed.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
        // Returns false for every key, the back key included, so no key is reported as handled by
        // this method.
        return false;
    }
}
