/*
 * Coordinates a parking payment, a subscription or unsubscription, and a balance recharge, passes
 * each one to its own controller and turns their callbacks into one outcome for a single listener.
 * Before sending, doPayment, doSubscribe and doRecharge store the request in
 * ApplicationPreferences and keep it in memory, so it can be sent again later. A failure with a
 * code from 100 to 199 goes to ActionController with a mode number (0 payment, 1 subscription, 2
 * recharge). ActionOK then resends the request of that mode, and ActionKO reports the saved error.
 * Code -19 instead fetches a new UID on a background task and resends the request if that
 * succeeds. A final outcome sets the matching finished flag, notifies the listener, and drops the
 * shared instance and its controllers.
 */
package com.lorsalix.apparcaya.components.home.Park.Controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorsalix.apparcaya.components.home.MyProfile.MyProfile.RechargeController;
import com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.Controller.SubscribeController;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.repository.payment.ActionController;
import com.lorsalix.apparcaya.data.model.CurrentPayment;
import com.lorsalix.apparcaya.data.model.CurrentPaymentError;
import com.lorsalix.apparcaya.data.model.CurrentRecharge;
import com.lorsalix.apparcaya.data.model.CurrentSubscription;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.ServicioPoi;
import com.lorsalix.apparcaya.recursos.Subcripcion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A single shared coordinator that passes itself as the listener to the payment, subscribe,
 * recharge and action controllers, so all their results come back here.
 */
public class LogicPaymentController
        implements PaymentController.OnInteractionListener,
        ActionController.OnInteractionListener,
        SubscribeController.OnInteractionListener,
        RechargeController.OnInteractionListener{
    private Context mContext=null;
    private OnInteractionListener mListener=null;
    /**
     * The shared instance; removeControllers sets it back to null once an operation reaches a
     * final outcome.
     */
    private static LogicPaymentController mLogicPaymentController=null;
    private CurrentPayment   mCurrentPayment;
    /**
     * Result and code of the latest KO callback, kept so ActionKO can report the original failure
     * after the follow-up action also fails.
     */
    private CurrentPaymentError mCurrentPaymentError;
    private CurrentSubscription mCurrentSubscription;
    // The unsubscribe under way, which a replay in mode 1 repeats instead of a subscribe; null
    // for a subscribe.
    private Runnable mCurrentUnsubscribe;
    private CurrentRecharge mCurrentRecharge;
    /**
     * Sequence number for the next recharge request; after doRecharge it is one above the number
     * just sent.
     */
    private int mSequence=0;

    private LogicPaymentController(Context mContext, OnInteractionListener mListener) {
        this.mContext = mContext;
        this.mListener = mListener;
    }

    /**
     * Later calls return the existing instance and ignore the context and listener given, so the
     * first caller's listener gets every outcome until removeControllers clears the instance.
     */
    public static LogicPaymentController getInstance(Context mContext, OnInteractionListener mListener )
    {
        if (mLogicPaymentController==null)
            mLogicPaymentController=new LogicPaymentController(mContext,mListener);
        return mLogicPaymentController;
    }
    public LogicPaymentController.OnInteractionListener getmListener(){
        return mListener;
    }
    public void doPayment(boolean saveFirma, String pin, String pinSecondary, Poi mPoi, String serviceID,
                          String vehiclePlate, Quotation quotation, String aditionalQuestion,
                          MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary,
                          List<Quotation> quotationAditionalListChecked,
                          Map<Integer,Quotation> quotationAditionalList,
                          ServicioPoi servicioPoi) {
        Log.e("LorsalixDev","doPayment");

        // Only the POI's auto id and id and the service's dependencies go into the record, and
        // these are the only fields the replays in ActionOK and MiTareaRequestUID set when they
        // rebuild the Poi and ServicioPoi.
        mCurrentPayment = new CurrentPayment(saveFirma, pin, pinSecondary, mPoi.getAutoId(), mPoi.getId(), serviceID,
                vehiclePlate, quotation, aditionalQuestion, mdpUsuario, mdpUsuarioSecondary,
                quotationAditionalListChecked, quotationAditionalList,
                servicioPoi.getDependencies());
        // Saved before the request goes out, so ActionOK can reload it while the payment-finished
        // flag is false.
        ApplicationPreferences.getInstance().saveCurrentPayment(mCurrentPayment);
        PaymentController.getInstance(mContext,this).doPayment(saveFirma, pin, pinSecondary, mPoi, serviceID,
                vehiclePlate, quotation, aditionalQuestion,
                mdpUsuario, mdpUsuarioSecondary, quotationAditionalListChecked,
                quotationAditionalList, servicioPoi);
    }

    public void doSubscribe(Subcripcion subsId, boolean save, String pin, String pinSecondary,
                            String vehicle, Quotation quotation, MDPUsuario mdpUsuario,
                            MDPUsuario mdpSecondary) {
        Log.e("LorsalixDev", "doSubscribe");

        // Clearing the pending unsubscribe makes a mode 1 replay resend this subscription and not
        // an earlier unsubscribe.
        mCurrentUnsubscribe = null;
        mCurrentSubscription = new CurrentSubscription(subsId.get_id(), save, pin, pinSecondary, vehicle,
                quotation, mdpUsuario, mdpSecondary);
        ApplicationPreferences.getInstance().saveCurrentSubscription(mCurrentSubscription);

        SubscribeController.getInstance(mContext, this).doSubscribe(subsId, save, pin, pinSecondary, vehicle,
                quotation, mdpUsuario, mdpSecondary);
    }

    public void doUnsubscribe(Subcripcion subsId, String pin, String vehiclePlate,
                              MDPUsuario usuario, MDPUsuario usuarioSecondary) {
        Log.e("LorsalixDev", "doUnsubscribe");
        // No record is saved here: a later replay in mode 1 repeats this unsubscribe from memory.
        mCurrentUnsubscribe = () -> doUnsubscribe(subsId, pin, vehiclePlate, usuario, usuarioSecondary);
        SubscribeController.getInstance(mContext, this).doUnsubscribe(subsId, pin, vehiclePlate, usuario, usuarioSecondary);
    }


    public void doRecharge(MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary,
                           String IdMDPNet, String pin, double amount, int sequence) {
        // The number given is the one sent now; the saved record holds the number after it.
        mSequence = sequence;
        Log.e("LorsalixDev","doRecharge Seq_num" +mSequence);
        // The stored copy already holds the next number, so a replay loaded from preferences does
        // not send again the number about to be used.
        mCurrentRecharge =new CurrentRecharge(mdpUsuario,mdpUsuarioSecondary,IdMDPNet,pin,amount,sequence+1);
        ApplicationPreferences.getInstance().saveCurrentRecharge(mCurrentRecharge);
        RechargeController.getInstance(mContext,this).doRecharge(mdpUsuario,mdpUsuarioSecondary,IdMDPNet,pin,amount,mSequence);
        // Example: sequence 5 sends 5, saves 6 and leaves mSequence at 6, so a replay from memory
        // or from preferences sends 6.
        mSequence++;
    }

    // Modes: 0 = payment, 1 = subscription, 2 = recharge
    public void retryPayment(Action action){
        // The mode number passed here comes back as the mode argument of ActionOK and
        // ActionKO.
        ActionController.getInstance(mContext,this).executeAction(action,0);
    }

    /**
     * Mode 1 makes ActionOK resend the subscription, or repeat the unsubscribe if one is under
     * way.
     */
    public void retrySubscribe(Action action){
        ActionController.getInstance(mContext,this).executeAction(action,1);
    }

    /**
     * Mode 2 makes ActionOK resend the recharge with the next sequence number.
     */
    public void retryRecharge(Action action){
        ActionController.getInstance(mContext,this).executeAction(action,2);
    }

//    ----------------------  PaymentController.OnInteractionListener  ----------------------------
    @Override
    public void PaymentOK(ResultWs result, int error,
                          boolean saveFirma, String title, String quotationId,
                          ArrayList<Integer> aQuotations, ArrayList<String> aTitles,
                          ArrayList<String> aServices, double importe,
                          Date fechaInicio, Date fechaFin) {
        Log.e("LorsalixDev","PaymentOK");

        // With the flag set, a later ActionOK in mode 0 resends the in-memory request and does not
        // reload it from preferences.
        ApplicationPreferences.getInstance().savePaymentFinished(true);
        mListener.PaymentOK(result, error,
                saveFirma, title, quotationId,
                aQuotations, aTitles,
                aServices, importe,
                fechaInicio, fechaFin);
        // Ends the run, so the next getInstance builds a new coordinator with the caller's context
        // and listener.
        removeControllers();
    }
    @Override
    public void PaymentKO(ResultWs result, int error) {
        Log.e("LorsalixDev","PaymentKO Result= "+result);
        // Stored before the branch so ActionKO can still report this result if the follow-up
        // action fails.
        mCurrentPaymentError = new CurrentPaymentError(result, error);
        // Codes 100 to 199 inclusive, such as 150, go to ActionController, whose ActionOK or
        // ActionKO call comes back with mode 0; -19 renews the UID and resends; any other code,
        // such as 200, is final.
        if (100<= error && error<=199)
            ActionController.getInstance(mContext,this).doAction(result, 0);
        else if (error==-19) {
            new MiTareaRequestUID(0).execute();
        } else {
            ApplicationPreferences.getInstance().savePaymentFinished(true);
            mListener.PaymentKO(result, error);
            removeControllers();
        }
    }

//    ----------------------  SubscribeController.OnInteractionListener  ----------------------------
    @Override
    public void SubscribeOK(ResultWs result, int result_code) {
        Log.e("3DS","SubscribeOK");
            // Setting the flag first means a replay does not reload a subscription that has
            // already ended.
            ApplicationPreferences.getInstance().saveSubscriptionFinished(true);
            mListener.SubscriptionOK(result,result_code);
            removeControllers();
    }
    @Override
    public void SubscribeKO(ResultWs result, int result_code) {
        Log.e("3DS", "SubscribeKO");
        // Same split as PaymentKO: 100 to 199 goes to ActionController in mode 1, -19 renews the
        // UID, and any other code is final.
        mCurrentPaymentError = new CurrentPaymentError(result,result_code);
        if (100<= result_code && result_code<=199)
            ActionController.getInstance(mContext,this).doAction(result, 1);
        else if (result_code==-19)
            new MiTareaRequestUID(1).execute();
        else{
            ApplicationPreferences.getInstance().saveSubscriptionFinished(true);
            mListener.SubscriptionKO(result, result_code);
            removeControllers();
        }
    }

//    ----------------------  RechargeController.OnInteractionListener  ----------------------------
    @Override
    public void RechargeOK(ResultWs result, int result_code) {
        Log.e("LorsalixDev","RechargeOK");
        ApplicationPreferences.getInstance().saveRechargeFinished(true);
        mListener.RechargeOK(result,result_code);
        removeControllers();
    }
    @Override
    public void RechargeKO(ResultWs result, int result_code) {
        Log.e("LorsalixDev", "RechargeKO Result= " + result);
        // Same split as PaymentKO, with mode 2 for the follow-up action and the UID renewal.
        mCurrentPaymentError = new CurrentPaymentError(result,result_code);
        if (100<= result_code && result_code<=199)
            ActionController.getInstance(mContext,this).doAction(result, 2);
        else if (result_code==-19)
            new MiTareaRequestUID(2).execute();
        else {
            ApplicationPreferences.getInstance().saveRechargeFinished(true);
            mListener.RechargeKO(result, result_code);
            removeControllers();
        }
    }

    //    ----------------------  ActionController.OnInteractionListener  ----------------------------
    @Override
    public void ActionOK(int mode) {
        Log.e("LorsalixDev","ActionOK mode="+mode);
        // The mode is the one given to ActionController by the KO handler or a retry method, and
        // it picks which operation is resent.
        switch(mode){
            case 0:
                // While the finished flag is false the stored record replaces the in-memory one;
                // otherwise the request kept from this run is resent.
                if (!ApplicationPreferences.getInstance().getPaymentFinished())
                    mCurrentPayment = ApplicationPreferences.getInstance().getCurrentPayment();
                // A bare Poi and ServicioPoi are rebuilt from the only fields the record holds for
                // them.
                Poi poi=new Poi();
                poi.setAutoId(mCurrentPayment.getPoiAutoId());
                poi.setId(mCurrentPayment.getPoiId());
                ServicioPoi servicioPoi=new ServicioPoi();
                servicioPoi.setDependencies(mCurrentPayment.getDependencies());
                // The resend goes through doPayment, which saves a new record and sends the
                // request again through PaymentController.
                doPayment(mCurrentPayment.isSaveFirma(),
                    mCurrentPayment.getPin(),
                    mCurrentPayment.getPinSecondary(),
                    poi,
                    mCurrentPayment.getServiceId(),
                    mCurrentPayment.getVehiclePlate(),
                    mCurrentPayment.getQuotation(),
                    mCurrentPayment.getTicket(),
                    mCurrentPayment.getMdpUsuario(),
                    mCurrentPayment.getMdpUsuarioSecondary(),
                    mCurrentPayment.getQuotationAditionalListChecked(),
                    mCurrentPayment.getQuotationAditionalList(),
                    servicioPoi);
                break;
            case 1:
                // An unsubscribe under way is repeated from memory, because doUnsubscribe stores
                // no record for it.
                if (mCurrentUnsubscribe != null) {
                    mCurrentUnsubscribe.run();
                    break;
                }
                if (!ApplicationPreferences.getInstance().getSubscriptionFinished())
                    mCurrentSubscription = ApplicationPreferences.getInstance().getCurrentSubscription();
                Subcripcion subcripcion = new Subcripcion(mCurrentSubscription.getSubcripcionId());
                doSubscribe(subcripcion,
                        mCurrentSubscription.isSaveFirma(),
                        mCurrentSubscription.getPin(),
                        mCurrentSubscription.getPinSecondary(),
                        mCurrentSubscription.getVehiclePlate(),
                        mCurrentSubscription.getQuotation(),
                        mCurrentSubscription.getMdpUsuario(),
                        mCurrentSubscription.getMdpUsuarioSecondary());
                break;
            case 2:
                if (!ApplicationPreferences.getInstance().getRechargeFinished()) {
                    mCurrentRecharge = ApplicationPreferences.getInstance().getCurrentRecharge();
                    // Restoring the sequence from the record makes the resend use the number saved
                    // as next, for example 6 after a first send of 5.
                    mSequence = mCurrentRecharge.getSequence();
                }
                doRecharge(mCurrentRecharge.getMdpUsuario(),
                        mCurrentRecharge.getMdpUsuarioSecondary(),
                        mCurrentRecharge.getIdMDP(),
                        mCurrentRecharge.getPin(),
                        mCurrentRecharge.getProgressAmount(),
                        mSequence);
                break;
        }
    }
    @Override
    public void ActionKO(int mode) {
        Log.e("LorsalixDev","ActionKO");
        // Each branch marks its operation finished before telling the listener, so a later replay
        // does not reload the failed request.
        switch(mode){
            case 0:
                ApplicationPreferences.getInstance().savePaymentFinished(true);
                // Reports the failure saved by the KO callback that started the follow-up action.
                mListener.PaymentKO(mCurrentPaymentError.getResultWs(),mCurrentPaymentError.getCode());
                break;
            case 1:
                ApplicationPreferences.getInstance().saveSubscriptionFinished(true);
                mListener.SubscriptionKO(mCurrentPaymentError.getResultWs(), mCurrentPaymentError.getCode());
                break;
            case 2:
                ApplicationPreferences.getInstance().saveRechargeFinished(true);
                mListener.RechargeKO(mCurrentPaymentError.getResultWs(), mCurrentPaymentError.getCode());
                break;
        }
        // Runs after any mode, so the shared instance and its controllers are dropped once the
        // failure is reported.
        removeControllers();
    }

    /**
     * Renews the UID on a background thread, then resends the current operation of its mode from
     * memory.
     */
    private class MiTareaRequestUID extends AsyncTask<Object,Float,Integer> {
        private int mMode;
        private ResultWs result;

        public MiTareaRequestUID(int mode){
            this.mMode=mode;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * @param params datos de entrada
         * @return   siempre 1
         */
        @Override
        protected Integer doInBackground(Object... params) {

            // Runs off the UI thread; the response is kept in a field for onPostExecute, and the
            // returned integer is not read.
            result = RestClient.RequestUID(mContext,0);

            return 1;
        }


        @Override
        protected void onPostExecute(Integer result_integer) {
            // On failure the error goes to Funciones.LanzarError together with a new task of the
            // same mode, because an AsyncTask instance can be executed only once.
            if (!(Boolean) result.getResultado())
                Funciones.LanzarError(mContext, result.getErrorString(), result.getErrorCode(),
                        new MiTareaRequestUID(mMode));
            else switch (mMode){
                // Unlike ActionOK, these branches do not check the finished flags and resend the
                // in-memory requests directly.
                case 0:
                    Poi poi=new Poi();
                    poi.setAutoId(mCurrentPayment.getPoiAutoId());
                    poi.setId(mCurrentPayment.getPoiId());
                    ServicioPoi servicioPoi=new ServicioPoi();
                    servicioPoi.setDependencies(mCurrentPayment.getDependencies());
                    doPayment(mCurrentPayment.isSaveFirma(), mCurrentPayment.getPin(),
                            mCurrentPayment.getPinSecondary(), poi, mCurrentPayment.getServiceId(),
                            mCurrentPayment.getVehiclePlate(), mCurrentPayment.getQuotation(),
                            mCurrentPayment.getTicket(), mCurrentPayment.getMdpUsuario(),
                            mCurrentPayment.getMdpUsuarioSecondary(),
                            mCurrentPayment.getQuotationAditionalListChecked(),
                            mCurrentPayment.getQuotationAditionalList(), servicioPoi);
                    break;
                case 1:
                    // As in ActionOK, an unsubscribe under way is repeated in place of the
                    // subscription.
                    if (mCurrentUnsubscribe != null) {
                        mCurrentUnsubscribe.run();
                        break;
                    }
                    Subcripcion subcripcion = new Subcripcion(mCurrentSubscription.getSubcripcionId());
                    doSubscribe(subcripcion, mCurrentSubscription.isSaveFirma(), mCurrentSubscription.getPin(),
                            mCurrentSubscription.getPinSecondary(), mCurrentSubscription.getVehiclePlate(),
                            mCurrentSubscription.getQuotation(), mCurrentSubscription.getMdpUsuario(),
                            mCurrentSubscription.getMdpUsuarioSecondary());
                    break;
                case 2:
                    // mSequence is already one above the last number sent, so the resend uses the
                    // next sequence.
                    doRecharge(mCurrentRecharge.getMdpUsuario(),
                            mCurrentRecharge.getMdpUsuarioSecondary(),
                            mCurrentRecharge.getIdMDP(),
                            mCurrentRecharge.getPin(),
                            mCurrentRecharge.getProgressAmount(),
                            mSequence);
                    break;
            }
        }
    }
    /**
     * The static instance is cleared first, then each controller is told to drop itself, with this
     * coordinator passed as the listener.
     */
    private void removeControllers(){
        mLogicPaymentController = null;
        ActionController.getInstance(mContext,this).removeController();
        PaymentController.getInstance(mContext, this).removeController();
        SubscribeController.getInstance(mContext, this).removeController();
        RechargeController.getInstance(mContext, this).removeController();
    }


    /**
     * Receives the outcome of an operation once it is final, after the matching finished flag has
     * been set in ApplicationPreferences.
     */
    public interface OnInteractionListener {

        // ----------------------  PaymentController.OnInteractionListener  ----------------------------
        void PaymentOK(ResultWs result, int error,
                       boolean saveFirma, String title, String quotationId,
                       ArrayList<Integer> aQuotations,
                       ArrayList<String> aTitles,
                       ArrayList<String> aServices,
                       double importe,
                       Date fechaInicio, Date fechaFin);
        void PaymentKO(ResultWs result, int error);
        // ----------------------  SubscribeController.OnInteractionListener  ----------------------------
        void SubscriptionOK(ResultWs result, int resultado);
        void SubscriptionKO(ResultWs result, int resultado);
        // ----------------------  RechargeController.OnInteractionListener  ----------------------------
        void RechargeOK(ResultWs result, int resultado);
        void RechargeKO(ResultWs result, int resultado);
   }

}
