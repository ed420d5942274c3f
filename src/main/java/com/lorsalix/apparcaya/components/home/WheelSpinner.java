/*
 * Lets the user choose an amount on a dial, or from a list of cost stretches, and asks the server
 * for a new quotation at that amount. The dial runs between a minimum and maximum read from the
 * launching intent, in steps of 0.05. On start, a stretch request at the maximum amount refreshes
 * the list and the maximum, then chains an ordinary requote. After that, releasing the dial, the
 * min and max buttons and list taps each cancel the previous task held in tareaquotation and start
 * a new one, whose answer setQuotation shows. Confirming hands the launching intent back as the
 * result, back press requotes at the previous amount before closing, and a broadcast reruns the
 * stretch request while the screen is resumed.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.recursos.CostStretch;
import com.lorsalix.apparcaya.recursos.ExtraInfo;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.vista.SeekArc;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WheelSpinner extends ActionBarActivity{
    SeekArc seekArc;
    /**
     * Last step reported by the dial listener; a click sound plays only when a new step differs
     * from it, and setQuotation formats the confirm label from it.
     */
    int actualprogress;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Id sent with every requote; taken from each quotation that setQuotation or getQuotation
     * sees, and left unchanged while the quotation is cleared.
     */
    private int quotationId;
    private MediaPlayer mediaPlayer;
    private Quotation quotation;
    /**
     * Amount from the importeAnterior extra, 0 if absent, loaded on first read; setMaxValue moves
     * the dial back to it and back press requotes at it.
     */
    private Double importeAnterior;
    private Double maxValue;
    /**
     * Loaded lazily from intent extras, defaulting to 0; every conversion between amount and dial
     * step is measured from this minimum.
     */
    private Double minValue;
    private Button importe_confirmar;
    private ArrayList<CostStretch> costStretch;
    private static int CONSTANTE_AUX_WHELL;
    private TextView mintv,maxtv;

    /**
     * Holds the most recent requote task so the next trigger can cancel it before starting
     * another.
     */
    private MiTareaServiceRequote tareaquotation;

    private DecimalFormat df;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the content behind this window by half.
        params.dimAmount = .5f;
        getWindow().setAttributes(params);

        setView(R.layout.activity_wheel_spinner);

        seekArc = findViewById(R.id.seekArc);
        // Dial steps are 0.05 each from the minimum; for example min 1.00 and max 3.50 give (3.50
        // - 1.00) / 0.05 = 50 steps.
        seekArc.setMax(amountToProgress(getMaxValue()));
        df = new DecimalFormat("0.00");
        // actualprogress starts at the dial's initial step so the listener set below only sounds a
        // click once the step changes.
        actualprogress = amountToProgress(getImporteAnterior());
        seekArc.setProgress(amountToProgress(getImporteAnterior()));

        final TextView importeTv= findViewById(R.id.importeTv);
        importeTv.setText(df.format(progressToAmount(seekArc.getProgress())));

        importe_confirmar = findViewById(R.id.importe_confirmar);
        importe_confirmar.setText("Confirmar ("+df.format(progressToAmount(seekArc.getProgress()))+"€)");

        mRecyclerView = findViewById(R.id.my_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));


        // The adapter starts from the costStretch intent extra; setCostStretch replaces this list
        // once the stretch request answers.
        mAdapter = new MyAdapter(getCostStretch());
        mRecyclerView.setAdapter(mAdapter);

        // getQuotation loads the intent's quotation and its id, then setQuotation fills the
        // confirm label and validity fields; quotationId must be set before the stretch request
        // below reads it.
        setQuotation(getQuotation());

        mediaPlayer = MediaPlayer.create(WheelSpinner.this, R.raw.clicks);

        // logarithmic volume scale for the click sound
        float volume=(float)(1-Math.log(85)/Math.log(100));
        // The factor works out to about 0.035 on each channel.
        mediaPlayer.setVolume(volume, volume);

        // Requotes at the maximum amount; its answer updates the stretches and maximum, then
        // chains a normal requote.
        new MiTareaServiceRequoteStretch(quotationId).execute();

        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                // Requotes once per drag, on release, rather than on every step; the earlier task
                // is cancelled so its late answer is dropped.
                if(tareaquotation!=null){
                    tareaquotation.cancel(true);
                }
                tareaquotation =new MiTareaServiceRequote(quotationId);
                tareaquotation.execute();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // The click plays only when the step changes, not on repeated callbacks for the
                // same step.
                if(actualprogress!=progress){
                    mediaPlayer.start();
                    actualprogress=progress;
                }

                // The amount label follows every step, while the confirm label changes only when a
                // quotation arrives.
                importeTv.setText(df.format(progressToAmount(progress)));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAS_QUOTATION");
        // Only this app's own quotations reach it
        ContextCompat.registerReceiver(this, receiverQuotation, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // When min equals max there is nothing to choose, so the list, the dial and the
        // quick-selection header are hidden.
        if(getMinValue().equals(getMaxValue())){
            findViewById(R.id.my_recycler_view).setVisibility(View.GONE);
            findViewById(R.id.wheel_view).setVisibility(View.GONE);
            findViewById(R.id.importe_plegar_ly).setVisibility(View.GONE);
        }
    }



    @Override
    public void onBackPressed() {
        if(tareaquotation!=null){
            tareaquotation.cancel(true);
        }
        // Requotes at the previous amount rather than the dial's current one, then closes the
        // screen while that request runs.
        tareaquotation = new MiTareaServiceRequote(quotationId,getImporteAnterior());
        tareaquotation.execute();
        super.onBackPressed();
    }

    /**
     * Requotes at the maximum amount with 1 as the last argument, where MiTareaServiceRequote
     * passes 0, to obtain the cost stretches.
     */
    private class MiTareaServiceRequoteStretch extends AsyncTask {
        /**
         * Shadows the activity's quotationId, so the follow-up requote in onPostExecute uses the
         * id this task was created with.
         */
        int quotationId;
        public MiTareaServiceRequoteStretch(int quotationId){
           this.quotationId= quotationId;
            Log.e("LorsalixD", "MiTareaServiceRequoteStretch CALL");
        }


        @Override
        protected Object doInBackground(Object... params) {
            if (!isActivityRunning()) return null;
            String promo_code=null;
            // The intent's quotation is read here, off the UI thread, without being kept
            Quotation original = (Quotation) getIntent().getSerializableExtra("quotation");
            if(original.getExtraInfo()!=null && !original.getExtraInfo().isEmpty() && original.getExtraInfo().containsKey("promo_code")){
                promo_code=((ExtraInfo) original.getExtraInfo().get("promo_code")).getStringValue();
            }

            return RestClient.ServiceRequote(WheelSpinner.this,quotationId,getMaxValue(),promo_code,null,1);
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.importe_calculando).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object obj) {
            if (!isActivityRunning()) return;

            if (obj instanceof ResultWs) {
                Log.e("LorsalixD", "MiTareaServiceRequoteStretch onPostExecute");

                findViewById(R.id.importe_calculando).setVisibility(View.GONE);
                ResultWs ticket = (ResultWs) obj;
                // Error code -10 and negative codes are ignored; on success the server's stretches
                // replace the list and amount plus discount becomes the new maximum.
                if(ticket.getErrorCode()!=-10 && ticket.getErrorCode() >= 0){
                    Quotation quotation= (Quotation) ticket.getResultado();
                    setCostStretch(quotation.getCostStretch());
                    // setMaxValue also moves the dial back to the previous amount, so the requote
                    // chained below is sent for it: with min 1.00 and importeAnterior 2.00 the
                    // dial lands on step 20 and the request carries 2.00.
                    setMaxValue(quotation.getAmount()+quotation.getDiscount());
                    if(tareaquotation!=null){
                        tareaquotation.cancel(true);
                    }
                    tareaquotation =new MiTareaServiceRequote(quotationId);
                    tareaquotation.execute();

                }
            }
        }

    }
    /**
     * Requotes at one amount with 0 as the last argument and shows the returned quotation.
     */
    private class MiTareaServiceRequote extends AsyncTask {
        int quotationId;
        Double importe;
        public MiTareaServiceRequote(int quotationId){
            this.quotationId= quotationId;
            // Captures the dial amount now, on the UI thread, so later dial movement does not
            // change what this task sends.
            importe = getimporteActual();
            Log.e("LorsalixD", "MiTareaServiceRequote CALL");
        }

        public MiTareaServiceRequote(int quotationId,Double importe){
            this.quotationId= quotationId;
            this.importe = importe;
            Log.e("LorsalixD", "MiTareaServiceRequote CALL");
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (!isActivityRunning()) return null;
            // A cancel that lands before the work starts returns null without sending a request.
            if(!isCancelled()){
                String promo_code=null;
                // The intent's quotation, read without being kept: the pending request leaves the
                // screen's quotation empty until its answer comes
                Quotation original = (Quotation) getIntent().getSerializableExtra("quotation");
                if(original!=null && original.getExtraInfo()!=null && !original.getExtraInfo().isEmpty() && original.getExtraInfo().containsKey("promo_code")){
                    promo_code=((ExtraInfo) original.getExtraInfo().get("promo_code")).getStringValue();
                }
                return RestClient.ServiceRequote(WheelSpinner.this, quotationId, importe,promo_code,null,0);
            }else{
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // While a request is pending, quotation is null, so confirming passes no quotation.
            // doInBackground reads the intent's quotation for the promo code without keeping it.
            // quotationId keeps its value.
            setQuotation(null);
            findViewById(R.id.importe_calculando).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object obj) {
            Log.e("LorsalixD", "MiTareaServiceRequote onPostExecute");
            if (!isActivityRunning()) return;
            // A cancelled task drops its answer so an older request cannot overwrite a newer one's
            // quotation.
            if(isCancelled()) return;
            if (obj instanceof ResultWs) {
                findViewById(R.id.importe_calculando).setVisibility(View.GONE);
                ResultWs ticket = (ResultWs) obj;
                Log.e("LorsalixD", "MiTareaServiceRequote Wheel ErrorCode= "+ticket.getErrorCode());
                // Code -10 is ignored and -4 leaves through onBackPressed, which itself first
                // requotes at the previous amount. Other negative codes keep the quotation
                // cleared, and zero or above shows the returned one.
                if (ticket != null && ticket.getErrorCode()!=-10) {
                    if (ticket.getErrorCode() < 0) {
                        if(ticket.getErrorCode()==-4){
                            onBackPressed();
                        }
                    } else {
                        setQuotation((Quotation) ticket.getResultado());
                    }
                }
            }
        }
    }
    /**
     * Converts an amount to a dial step, rounding to the nearest 0.05 above the minimum: with min
     * 1.00, 2.17 gives round(23.4) = 23; amounts below the minimum give negative steps.
     */
    private int amountToProgress(Double aDouble){
        return (int) Math.round((aDouble-getMinValue())/0.05);
    }

    /**
     * Inverse of amountToProgress: with min 1.00, step 23 gives 1.00 + 23 * 0.05 = 2.15, so the
     * amount snaps to the grid.
     */
    private double progressToAmount(int progress){
        return ((double)progress*0.05)+getMinValue();
    }

    /**
     * Returns the launching intent itself as the result; its quotation extra is always removed,
     * and only for tipo importe are the chosen amount and the current quotation put back.
     */
    public void aceptarOnClick(View view) {
        Intent intent = getIntent();
        String tipo =getIntent().getStringExtra("tipo");
        intent.removeExtra("quotation");
        if(tipo.equals("importe")){
            intent.putExtra("importe",getimporteActual());
            intent.putExtra("quotation",quotation);

        }
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Toggles between the quick-selection list and the dial, clearing any list selection first so
     * no radio stays checked.
     */
    public void seleccionRapidaOnClick(View view) {
        mAdapter.mSelectedItem=-1;
        mAdapter.notifyDataSetChanged();
        if(findViewById(R.id.my_recycler_view).getVisibility()==View.VISIBLE){
            findViewById(R.id.my_recycler_view).setVisibility(View.GONE);
            findViewById(R.id.wheel_view).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.importe_plegar_tv)).setText("SELECCIÓN RÁPIDA (Pulsa para desplegar)");
            ((ImageView)findViewById(R.id.importe_plegar_imv)).setImageResource(R.drawable.importeflechaabajo);
        }else{
            findViewById(R.id.my_recycler_view).setVisibility(View.VISIBLE);
            findViewById(R.id.wheel_view).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.importe_plegar_tv)).setText("SELECCIÓN RÁPIDA (Pulsa para plegar)");
            ((ImageView)findViewById(R.id.importe_plegar_imv)).setImageResource(R.drawable.importeflechaarriba);

        }


    }

    public Double getimporteActual(){
        // Reads the amount from the dial's current step, so it lies on the 0.05 grid above the
        // minimum.
        return progressToAmount(seekArc.getProgress());
    }

    public void cancelarOnClick(View view) {
       finish();
    }

    public void maxOnClick(View view) {
        // The dial moves before the task is built, so the new task reads the maximum as its
        // amount.
        seekArc.setProgress(amountToProgress(getMaxValue()));

        if(tareaquotation!=null){
            tareaquotation.cancel(true);
        }
        tareaquotation =new MiTareaServiceRequote(quotationId);
        tareaquotation.execute();

    }

    public void minOnClick(View view) {
        // Step 0 is the minimum amount.
        seekArc.setProgress(0);
        if(tareaquotation!=null){
            tareaquotation.cancel(true);
        }
        tareaquotation =new MiTareaServiceRequote(quotationId);
        tareaquotation.execute();
    }

    public Double getImporteAnterior() {
        if(importeAnterior==null){
            importeAnterior =getIntent().getDoubleExtra("importeAnterior",0);
        }
        return importeAnterior;
    }

    public void setImporteAnterior(Double importeAnterior) {
        this.importeAnterior = importeAnterior;
    }

    public Double getMaxValue() {
        if(maxValue==null){
            maxValue =getIntent().getDoubleExtra("maxValue",0);
        }

        return maxValue;
    }

    /**
     * Recomputes the dial's step count and puts the dial back on the previous amount, discarding
     * the user's current position.
     */
    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
        seekArc.setMax(amountToProgress(getMaxValue()));
        seekArc.setProgress(amountToProgress(getImporteAnterior()));
    }

    public Double getMinValue() {
        if(minValue==null){
            minValue =getIntent().getDoubleExtra("minValue",0);
        }
        return minValue;
    }

    /**
     * Null only clears the field and leaves quotationId and the shown texts as they were; a
     * quotation updates the id, the confirm label from actualprogress, the validity day and hour
     * from its timeout, and the accumulated time.
     */
    public void setQuotation(Quotation aQuotation) {
        this.quotation = aQuotation;
        if(quotation!=null){
            quotationId=quotation.get_id();
            importe_confirmar.setText(String.format("Confirmar (%s€)", df.format(progressToAmount(actualprogress))));
            // These formats use the device's default locale, so day and month names follow it.
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE dd MMMM");
            SimpleDateFormat formathour = new SimpleDateFormat("HH:mm");
            TextView hasta_dia =findViewById(R.id.importe_fecha_valido);
            TextView hasta_hora =findViewById(R.id.importe_hora_valido);
            hasta_dia.setText(dayFormat.format(quotation.getTimeOut()));
            hasta_hora.setText(formathour.format(quotation.getTimeOut()));

            TextView acumulado = findViewById(R.id.importe_acumulated_time);
            acumulado.setText(Funciones.segundosToHour(quotation.getAcumulatedTime()));

        }
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public TextView getMintv() {
        if(mintv==null){
            mintv =findViewById(R.id.wheel_spinner_min_tv);
        }



        return mintv;
    }

    public void setMintv(TextView mintv) {
        this.mintv = mintv;
    }

    public TextView getMaxtv() {
        if(maxtv==null){
            maxtv =findViewById(R.id.wheel_spinner_max_tv);
        }
        return maxtv;
    }

    public void setMaxtv(TextView maxtv) {
        this.maxtv = maxtv;
    }

    /**
     * Falls back to the intent's quotation whenever the field is null and takes quotationId from
     * it.
     */
    public Quotation getQuotation() {
        if(quotation==null){
            quotation =(Quotation)getIntent().getSerializableExtra("quotation");
            if(quotation!=null){
                quotationId=quotation.get_id();
            }
        }
        return quotation;
    }

    /**
     * Loaded once from the costStretch extra; may be null, which the adapter counts as an empty
     * list.
     */
    public ArrayList<CostStretch> getCostStretch() {
        if(costStretch==null){
            costStretch =(ArrayList<CostStretch>)getIntent().getSerializableExtra("costStretch");
        }

        return costStretch;
    }

    public void setCostStretch(ArrayList<CostStretch> aCostStretch) {
        this.costStretch = aCostStretch;

        // The min and max labels show the first and last stretch's accumulated time and amount; a
        // null or empty list leaves the labels unchanged but still reaches the adapter.
        if(costStretch!=null && !costStretch.isEmpty()){
            DecimalFormat precisionDF = new DecimalFormat("0.00");
            getMintv().setText(Funciones.segundosToHour(costStretch.get(0).getAcumulatedTime())+"\n"+precisionDF.format(costStretch.get(0).getAmount())+" €");
            getMaxtv().setText(Funciones.segundosToHour(costStretch.get(costStretch.size()-1).getAcumulatedTime())+"\n"+precisionDF.format(costStretch.get(costStretch.size()-1).getAmount())+" €");
        }
        mAdapter.setDataset(aCostStretch);
    }

    private BroadcastReceiver receiverQuotation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the activity is not resumed are dropped; otherwise the
            // stretch request reruns for the broadcast quotation's id.
            if (!isActivityResumed()) return;
            Quotation quotation = (Quotation) intent.getSerializableExtra("quotation");
            new MiTareaServiceRequoteStretch(quotation.get_id()).execute();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed, then the click player is released, so
        // nothing may play it afterwards.
        try {
            unregisterReceiver(receiverQuotation);
        } catch (Exception ex) {
        }
        mediaPlayer.release();
    }
    /**
     * Lists the cost stretches with one radio button each; mSelectedItem marks the checked row and
     * -1 means none.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private ArrayList<CostStretch> mDataset;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView mAmountTextView,mDateTextView,mAcumulatedTextView;
            public RadioButton mRadio;

            public MyViewHolder(View v) {
                super(v);
                mAmountTextView =v.findViewById(R.id.offer_amount);
                mRadio =v.findViewById(R.id.offer_select);
                mAcumulatedTextView =v.findViewById(R.id.offer_acumulated);
                mDateTextView =v.findViewById(R.id.offer_date);

                View.OnClickListener listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // The row and its radio share this listener: it moves the dial to the
                        // row's amount, requotes there, and rebinds all rows so only the chosen
                        // radio stays checked.
                        mSelectedItem = getAdapterPosition();
                        seekArc.setProgress(amountToProgress(mDataset.get(mSelectedItem).getAmount()));

                        if(tareaquotation!=null){
                            tareaquotation.cancel(true);
                        }
                        tareaquotation =new MiTareaServiceRequote(quotationId);
                        tareaquotation.execute();

                        notifyDataSetChanged();
                    }
                };
                v.setOnClickListener(listener);
                mRadio.setOnClickListener(listener);
            }
        }


        public int mSelectedItem = -1;

        // Provide a suitable constructor (depends on the kind of dataset)
        public MyAdapter(ArrayList<CostStretch> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wheel_spinner_tramo_item, parent, false);
            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }

        public ArrayList<CostStretch> getDataset() {
            return mDataset;
        }

        public void setDataset(ArrayList<CostStretch> mDataset) {
            this.mDataset = mDataset;
            notifyDataSetChanged();
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            DecimalFormat precisionDF = new DecimalFormat("0.00");
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE dd MMMM HH:mm");
            holder.mAmountTextView.setText(precisionDF.format(mDataset.get(position).getAmount())+" €");
            // The radio is checked only for the row at mSelectedItem, which is how a single
            // selection is kept across recycled views.
            holder.mRadio.setChecked(position == mSelectedItem);
            holder.mDateTextView.setText("Hasta el "+dayFormat.format(mDataset.get(position).getTimeOut()));
            holder.mAcumulatedTextView.setText(Funciones.segundosToHour(mDataset.get(position).getAcumulatedTime()));
        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // A null list counts as empty, so the adapter can be built before any stretches exist.
            if(mDataset!=null)
                return mDataset.size();
            return 0;
        }
    }


}
