/*
 * Home-screen widget that shows the present and absent counts of the event under Z_JSOC/Evento, or
 * a status message. System updates go from onUpdate to aggiornamentoAutoWidget, which relies on
 * the session Firebase Auth already holds. A tap broadcasts a custom action, and onReceive turns
 * it into aggiornamentoManualeWidget, which signs in again with the email and password saved in
 * the "accesso" preferences. Both paths check that the user's node under Utenti and the Evento
 * node exist, then call leggiElencoEvento, which keeps live listeners on Presente and Assente. The
 * database reference, the auth instance and those two listeners are static fields shared by all
 * calls.
 */
package gartevel.jsoc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class MioWidget extends AppWidgetProvider {

    /**
     * Reassigned to the Z_JSOC node on every update; the asynchronous callbacks read it later.
     */
    private static DatabaseReference mData;
    private static FirebaseAuth mAuto;
    /**
     * Action matched in onReceive. It is set on the tap intents so that a tap comes back to this
     * provider as a broadcast.
     */
    private static final String sincronizzaConTocco = "automaticWidgetSyncButtonClick";
    private static SharedPreferences datiCondivisi;
    /**
     * Static so that the next call to leggiElencoEvento can remove the listeners added by the
     * previous one. Without this, each update would add another pair.
     */
    private static ValueEventListener ascoltoPresenti, ascoltoAssenti;

    /**
     * Per-widget entry point; all the work happens in aggiornamentoAutoWidget.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

       aggiornamentoAutoWidget(context, appWidgetManager, appWidgetId);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Costruisco la UI del widget :
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mio_widget);
        // collego il click (tocco) del widget con l'evento associato sotto :
        ComponentName thisWidget = new ComponentName(context, MioWidget.class);
        // Sets the tap action for every instance of this provider through the ComponentName,
        // before the per-id updates below.
        views.setOnClickPendingIntent(R.id.tvAccedi_wid, toccatoWidgetConAzione(context, sincronizzaConTocco));
        appWidgetManager.updateAppWidget(thisWidget, views);
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks; only the custom tap action is handled below.
        super.onReceive(context, intent);
        if(sincronizzaConTocco.equals(intent.getAction())) {
            // azione da pulsante widget cliccato:
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mio_widget);
            ComponentName thisWidget = new ComponentName(context, MioWidget.class);
            // cambio subito la text view perchè c'è un tempo di attesa per la sincronizzazione con il server
            remoteViews.setTextViewText(R.id.tvAccedi_wid, "attendi ...");
            remoteViews.setOnClickPendingIntent(R.id.tvAccedi_wid, toccatoWidgetConAzione(context, sincronizzaConTocco));
            // updateAppWidget with these views is a full update, so the tap action is set again;
            // without it the next tap would not fire.
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            // sincronizzo con il server quando clicco :
            aggiornamentoManualeWidget(context, appWidgetManager, thisWidget, remoteViews);
        }
    } // fine Override onReceive

    // aggiornamento autom.
    private static void aggiornamentoAutoWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        mAuto = FirebaseAuth.getInstance();

        mData = FirebaseDatabase.getInstance().getReference().child("Z_JSOC");

        FirebaseUser user = mAuto.getCurrentUser();

        // Costruisco la UI del widget :
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mio_widget);
        // toccatoWidgetConAzione is an instance method, so a new instance is created in this
        // static context. getClass() on that instance gives MioWidget, so the broadcast still
        // targets this provider.
        remoteViews.setOnClickPendingIntent(R.id.tvAccedi_wid, new MioWidget().toccatoWidgetConAzione(context, sincronizzaConTocco));

        // No sign-in is attempted on this path; only a user Firebase Auth already holds gets past
        // this check.
        if (user != null){      //se l'utente ha effettuato l'accesso

            // A missing node under Utenti for this uid is treated as the user having been removed.
            mData.child("Utenti").child(Objects.requireNonNull(mAuto.getCurrentUser()).getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    //Verifico se sono stato eliminato
                    if (dataSnapshot.exists()){
                        mData.child("Evento").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()){
                                    ComponentName thisWidget = new ComponentName(context, MioWidget.class);
                                    // The live counts are written through a ComponentName, so they
                                    // reach every instance of the widget, not only appWidgetId.
                                    MioWidget.leggiElencoEvento(mData, appWidgetManager, thisWidget, remoteViews);
                                }else{
                                    // eseguo il widget
                                    remoteViews.setTextViewText(R.id.tvAccedi_wid, "Nessun evento");
                                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }else{
                        // eseguo il widget
                        remoteViews.setTextViewText(R.id.tvAccedi_wid, "Sei stato eliminato!");
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }else{      //altrimenti
            // eseguo il widget
            remoteViews.setTextViewText(R.id.tvAccedi_wid, "Entra e accedi");
            // When signed out, a tap opens MainActivity instead of sending the sync broadcast.
            remoteViews.setOnClickPendingIntent(R.id.tvAccedi_wid, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

    }

    //aggiornamento manuale (premuto il widget)
    private static void aggiornamentoManualeWidget(Context context, AppWidgetManager appWidgetManager, ComponentName thisWidget, RemoteViews remoteViews) {

        mAuto = FirebaseAuth.getInstance();

        mData = FirebaseDatabase.getInstance().getReference().child("Z_JSOC");

        datiCondivisi = context.getSharedPreferences("accesso", Context.MODE_PRIVATE);

        // The default "" keeps getString non-null. An empty or missing email is treated as never
        // signed in, and no sign-in is attempted.
        if (Objects.requireNonNull(datiCondivisi.getString("email", "")).isEmpty()){      //se non ci sono credenziali
            // eseguo il widget
            remoteViews.setTextViewText(R.id.tvAccedi_wid, "Devi accedere prima!");
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        }else{      //se esistono le credenziali
            // Each tap runs a fresh email and password sign-in. The database reads only start
            // after it succeeds; a failed sign-in shows a credentials error instead.
            mAuto.signInWithEmailAndPassword(Objects.requireNonNull(datiCondivisi.getString("email", "")), Objects.requireNonNull(datiCondivisi.getString("password", ""))).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()){   //se l'utente è entrato correttamente
                        // The same two checks as the automatic path follow, but here a failed read
                        // replaces the waiting text with a connection error.
                        mData.child("Utenti").child(Objects.requireNonNull(mAuto.getCurrentUser()).getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                //Verifico se sono stato eliminato
                                if (dataSnapshot.exists()){
                                    mData.child("Evento").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()){
                                                MioWidget.leggiElencoEvento(mData, appWidgetManager, thisWidget, remoteViews);
                                            }else{
                                                // eseguo il widget
                                                remoteViews.setTextViewText(R.id.tvAccedi_wid, "Nessun evento");
                                                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            // lettura rifiutata o fallita
                                            remoteViews.setTextViewText(R.id.tvAccedi_wid, "Errore connessione!");
                                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                                        }
                                    });
                                }else{
                                    // eseguo il widget
                                    remoteViews.setTextViewText(R.id.tvAccedi_wid, "Sei stato eliminato!");
                                    appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // lettura rifiutata o fallita
                                remoteViews.setTextViewText(R.id.tvAccedi_wid, "Errore connessione!");
                                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                            }
                        });
                    }else{      //altrimenti l'utente non è riuscito a connettersi
                        // eseguo il widget
                        remoteViews.setTextViewText(R.id.tvAccedi_wid, "Errore credenziali!");
                        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                    }
                }
            });
        }

    }

    // mostro nel widget il numero di presenti e assenti dell'evento :
    private static void leggiElencoEvento(DatabaseReference mData, AppWidgetManager appWidgetManager, ComponentName thisWidget, RemoteViews remoteViews){
        // Un solo ascolto per elenco: tolgo quello dell'aggiornamento precedente
        if (ascoltoPresenti != null){
            // The parameter mData shadows the static field, and the callers pass that field.
            // Removal and addition therefore use the same Z_JSOC/Evento/Presente path.
            mData.child("Evento").child("Presente").removeEventListener(ascoltoPresenti);
        }
        // This listener stays attached after the method returns and fires again on every change
        // under Presente.
        ascoltoPresenti = mData.child("Evento").child("Presente").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotPRE) {
                // On each Presente change, the previous Assente listener is dropped and a new one
                // is added that captures this snapshot. The text therefore pairs the latest
                // present count with the latest absent count, and only one Assente listener exists
                // at a time.
                if (ascoltoAssenti != null){
                    mData.child("Evento").child("Assente").removeEventListener(ascoltoAssenti);
                }
                // A missing Presente node counts as zero present; the else branch writes that 0
                // directly into the text.
                if (dataSnapshotPRE.exists()){
                    ascoltoAssenti = mData.child("Evento").child("Assente").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()){
                                // Counts are direct children. For example, 3 entries under
                                // Presente and 2 under Assente give "P : 3  ||  A : 2".
                                String formaPiena = "P : "+dataSnapshotPRE.getChildrenCount()+"  ||  A : "+snapshot.getChildrenCount();
                                // eseguo il widget
                                remoteViews.setTextViewText(R.id.tvAccedi_wid, formaPiena);
                                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                            }else{
                                // No Assente node: with 4 entries under Presente the text is "P :
                                // 4  ||  A : 0".
                                String formaVuoto = "P : "+dataSnapshotPRE.getChildrenCount()+"  ||  A : 0";
                                // eseguo il widget
                                remoteViews.setTextViewText(R.id.tvAccedi_wid, formaVuoto);
                                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }else{

                    ascoltoAssenti = mData.child("Evento").child("Assente").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()){
                                // No Presente node: with 5 entries under Assente the text is "P :
                                // 0  ||  A : 5".
                                String formaPiena = "P : 0  ||  A : "+snapshot.getChildrenCount();
                                // eseguo il widget
                                remoteViews.setTextViewText(R.id.tvAccedi_wid, formaPiena);
                                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                            }else{
                                String formaVuoto = "P : 0  ||  A : 0";
                                // eseguo il widget
                                remoteViews.setTextViewText(R.id.tvAccedi_wid, formaVuoto);
                                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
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
     * Builds an explicit broadcast to this provider's class carrying the given action. With
     * request code 0 and no flags, repeated calls with the same action resolve to the same
     * PendingIntent.
     */
    protected PendingIntent toccatoWidgetConAzione(Context context, String azione) {// cliccato il widget
        Intent active = new Intent(context, getClass());
        active.setAction(azione);
        return PendingIntent.getBroadcast(context, 0, active, 0);
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }
}
