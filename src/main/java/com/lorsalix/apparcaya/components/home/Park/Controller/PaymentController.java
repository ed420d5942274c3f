/*
 * Sends a parking payment request to a web service off the UI thread and reports the outcome to a
 * listener. doPayment starts a MiTareaPagar task. Its doInBackground builds a query string from
 * the POI, service, plate, quotation, optional external ticket and any checked additional
 * quotations, adds signed and encoded credentials for the primary and optional secondary payment
 * method, and calls RestClient.Service_GetPay. onPostExecute parses the JSON reply and calls
 * PaymentOK or PaymentKO. The controller is a static singleton that keeps the context and listener
 * it was first built with until removeController clears it.
 */
package com.lorsalix.apparcaya.components.home.Park.Controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lorsalix.apparcaya.recursos.Dependencie;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.ServicioPoi;
import com.lorsalix.apparcaya.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance carries the context used for preferences and request building, and the
 * listener that receives every payment result.
 */
public class PaymentController {

    private Context mContext;
    private OnInteractionListener mListener;

    /** Singleton **/
    private static PaymentController mPaymentController = null;

    /**
     * Only the first call's context and listener are stored; later calls return that same instance
     * and ignore their arguments until removeController resets the field.
     */
    public static PaymentController getInstance(Context context, OnInteractionListener _OnInteractionListener) {
        if (mPaymentController == null)
            mPaymentController = new PaymentController(context, _OnInteractionListener);
        return mPaymentController;
    }

    private PaymentController(Context context, OnInteractionListener _OnInteractionListener) {
        this.mContext = context;
        this.mListener = _OnInteractionListener;
    }

    /**
     * Each call starts a new task, so two calls run two independent payment requests. The string
     * passed to execute is not read by doInBackground.
     */
    public void doPayment (boolean savefirma, String pin, String pinSecondary, Poi poi, String serviceId, String vehiclePlate, Quotation quotation, String ticket, MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary,
                           List<Quotation> quotationAditionalListChecked, Map<Integer, Quotation> quotationAditionalList, ServicioPoi servicioPoi){
        new MiTareaPagar(savefirma, pin, pinSecondary, poi, serviceId, vehiclePlate, quotation, ticket, mdpUsuario, mdpUsuarioSecondary, quotationAditionalListChecked, quotationAditionalList, servicioPoi ).execute("");
    }

    /**
     * Clears the static reference so the next getInstance call builds a fresh controller with new
     * arguments.
     */
    public void removeController(){
        mPaymentController = null;
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding. An encoding failure
     * yields an empty string rather than an exception.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Async task pagar
     */
    private class MiTareaPagar extends AsyncTask<String, Float, ResultWs> {

        /**
         * Values parsed from the reply in onPostExecute and forwarded to PaymentOK.
         */
        private String resultado;
        private String mensaje;
        private String title;
        private String quotationId;
        private ArrayList<Integer> aQuotations;
        private ArrayList<String> aTitles;
        private ArrayList<String> aServices;
        private double ticketAmount;
        private Date ticketStartTime;
        private Date ticketFinalTime;

        /**
         * Request inputs copied from doPayment so the background step and the completion step both
         * see them.
         */
        private boolean savefirma;
        private String pin;
        private String pinSecondary;
        private Poi poi;
        private String serviceId;
        private String vehiclePlate;
        private Quotation quotation;
        private String ticket;
        private MDPUsuario mdpUsuario;
        private MDPUsuario mdpUsuarioSecondary;
        private List<Quotation> quotationAditionalListChecked;
        private Map<Integer, Quotation> quotationAditionalList;
        private ServicioPoi servicioPoi;


        public MiTareaPagar(boolean savefirma, String pin, String pinSecondary, Poi poi, String serviceId, String vehiclePlate, Quotation quotation, String ticket, MDPUsuario mdpUsuario,
                            MDPUsuario mdpUsuarioSecondary,List<Quotation> quotationAditionalListChecked, Map<Integer, Quotation> quotationAditionalList, ServicioPoi servicioPoi ) {
            super();
            this.savefirma = savefirma;
            this.pin = pin;
            this.pinSecondary = pinSecondary;
            this.poi = poi;
            this.serviceId = serviceId;
            this.vehiclePlate = vehiclePlate;
            this.quotation = quotation;
            this.ticket = ticket;
            this.mdpUsuario = mdpUsuario;
            this.mdpUsuarioSecondary = mdpUsuarioSecondary;
            this.quotationAditionalListChecked = quotationAditionalListChecked;
            this.quotationAditionalList = quotationAditionalList;
            this.servicioPoi = servicioPoi;
        }

        /**
         * Runs on the UI thread before doInBackground, so the lists exist when the background step
         * adds the additional quotation and service ids to them.
         */
        protected void onPreExecute() {
            aTitles = new ArrayList<>();
            aQuotations = new ArrayList<>();
            aServices = new ArrayList<>();
        }


        // Pasa el valor devuelto por doInBackground al método onPostExecute
        protected void onPostExecute(ResultWs result) {

            // A missing result or a non-zero transport error code is reported with the fixed code
            // -889, and nothing is parsed.
            if (result == null || result.getErrorCode() != 0) {
                mListener.PaymentKO(result, -889);
                return;
            }

            try {

                // getString and getJSONObject throw JSONException when a key is missing; the catch
                // below swallows it, leaving resultado null so the -889 branch runs.
                JSONObject jSon = (JSONObject) result.getResultado();

                Vector<String> resultados = new Vector<String>();

                // resultados holds, in order, Response, Error, then the Title object's title if
                // present, then each Additional entry's title.
                resultados.add(jSon.getString("Response"));
                resultados.add(jSon.getString("Error"));
                if (jSon.has("Title")){
                    JSONObject jTitle = jSon.getJSONObject("Title");
                    ticketAmount = jTitle.getDouble("Amount");
                    // The service gives times in seconds, and Date takes milliseconds. For
                    // example, 1000 seconds becomes 1,000,000 ms.
                    ticketStartTime = new Date(jTitle.getLong("StartTime")*1000);
                    ticketFinalTime = new Date(jTitle.getLong("FinalTime")*1000);
                    resultados.add(jTitle.getString("Title"));
                }
                if (jSon.has("Additional")){
                    JSONArray jAdditionalArray = jSon.getJSONArray ("Additional");

                    for (int i=0;i<jAdditionalArray.length();i++){
                        JSONObject additional = (JSONObject)jAdditionalArray.get(i);
                        resultados.add(additional.getString("Title"));
                    }
                }

                // Response is the numeric status that is checked below; Error is kept as the
                // message.
                resultado = resultados.firstElement();
                mensaje = resultados.get(1);

                // The main ticket
                if (resultados.size()>2){
                    // Entry 2 becomes the main ticket title, and the paid quotation's id is
                    // reported alongside it as text.
                    title = resultados.get(2);
                    quotationId = "" + quotation.get_id();
                }

                // The main ticket and the additional ones
                if (resultados.size()>3 && aQuotations!=null && !aQuotations.isEmpty()){
                    // Titles from index 3 onward are the additional tickets. They are collected
                    // only when doInBackground recorded additional quotation ids in aQuotations.
                    for (int j=3; j<resultados.size();j++){
                        aTitles.add(resultados.get(j));
                    }
                    title = resultados.get(2);
                    quotationId = "" + quotation.get_id();
                }
            }
            catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }

            // Covers parse failures and a literal "null" or empty Response. All of these are
            // treated as failures with code -889.
            if (resultado == null || resultado.equalsIgnoreCase("null") || resultado.equalsIgnoreCase("")) {
                mListener.PaymentKO(result, -889);
                return;
            }

            // Integer.parseInt throws if Response is not an integer. Zero means success; any other
            // value is passed to PaymentKO as the error.
            int response = Integer.parseInt(resultado);
            // Si todo ha ido bien..
            if (response == 0) {
                // On success with savefirma set, a stored preferences entry keyed "mdpp:" plus a
                // payment-method id is removed. apply writes asynchronously.
                if (savefirma) {
                    SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).edit();
                    // When the primary method is internal and a secondary method exists that is
                    // not a label, the secondary's entry is removed; otherwise the primary's entry
                    // is removed.
                    if (mdpUsuario.isInterno() && mdpUsuarioSecondary != null && !mdpUsuarioSecondary.isLabel() ) {
                        editor.remove("mdpp:" + mdpUsuarioSecondary.get_id());
                    } else {
                        editor.remove("mdpp:" + mdpUsuario.get_id());
                    }
                    editor.apply();
                }

                // The lists passed here are the same instances filled during the task, so the
                // additional quotation ids and service ids line up by position.
                mListener.PaymentOK(result, response, savefirma, title, quotationId, aQuotations, aTitles, aServices, ticketAmount, ticketStartTime, ticketFinalTime);
            } else {
                mListener.PaymentKO(result, response);
            }
        }

        /**
         * Runs off the UI thread and returns the raw web-service result. Every parameter value is
         * appended to one GET-style URL.
         */
        protected ResultWs doInBackground(String... cadena) {

            // The common request suffix from RestClient is appended last, after the
            // method-specific parameters.
            String datos = RestClient.formarCadenaWS(mContext);


            String Metodo = "Service_Pay";
            String Poi_param = "&Poi=" + poi.getId();
            String Service_param = "&Service=" + encodeParam(serviceId);
            String matricula = "&registration_number=" + encodeParam(vehiclePlate);
            String quotation_param = "&QuotationID=" + quotation.get_id();
            // The charged amount is the quotation's amount plus its commission amount.
            String amount_param = "&Amount=" + (quotation.getAmount() + quotation.getComAmount());


            // The external ticket id is sent only when a ticket was supplied.
            String IDExtern = "";
            if (ticket != null)
                IDExtern = "&IDExtern=" + encodeParam(ticket);


            String Additional = "";
            // An empty checked list sends no Additional parameter at all.
            if (!quotationAditionalListChecked.isEmpty()){
                int contador = 0;
                JSONArray array = new JSONArray();
                // contador is the dependency's position, used as the key into
                // quotationAditionalList. For example, with dependencies A, B, C, a map of {0: q0,
                // 2: q2} and only q2 checked, just C is sent, with q2's id and amount.
                for (Dependencie dependencie: servicioPoi.getDependencies()){
                    // A position with no quotation, or whose quotation was not checked, is
                    // skipped. The counter still advances so later positions stay aligned.
                    if ( quotationAditionalList.get(contador) != null && quotationAditionalListChecked.contains(quotationAditionalList.get(contador))) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("QuotationID", quotationAditionalList.get(contador).get_id());
                            aQuotations.add(quotationAditionalList.get(contador).get_id());
                            aServices.add(dependencie.getDependencie().get_id());
                            object.put("Service", dependencie.getDependencie().get_id());
                            object.put("Poi", poi.getAutoId());
                            object.put("Amount", quotationAditionalList.get(contador).getAmount() + quotationAditionalList.get(contador).getComAmount() );

                            array.put(object);
                        }catch (JSONException e1){
                            e1.printStackTrace();
                        }
                    }
                    contador++;
                }
                try {
                    // The whole JSON array is URL-encoded as a single parameter value. If encoding
                    // fails, Additional stays empty.
                    Additional = "&Additional=" + URLEncoder.encode(array.toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }





            // The signature is computed from the method name, the primary payment method's id and
            // the plate.
            String Signed = Funciones.GetSigned(Metodo, mdpUsuario.getMdp().getId(), vehiclePlate);

            // Both byte arrays are derived from the entered PINs; the secondary one can be null,
            // which drops the secondary credentials below.
            byte[] random = Utils.getSecureRandom(pin, mdpUsuario.getKeyEncripted());
            byte[] randomSecondary = Utils.getSecureRandomSecondary(pinSecondary, mdpUsuarioSecondary, mdpUsuario.getInterno());
            String encodedToken = Utils.getEncodedToken(mdpUsuario.getToken(), "PagoSare.java", "Service_Pay");
            String encodedSecure = Utils.getEncodedSecure(random, "PagoSare.java", "Service_Pay");

            String encodedTokenSecondary = null;
            String encodedSecureSecondary = null;
            // Secondary credentials are added only when both the secondary bytes and the secondary
            // token exist.
            if (randomSecondary != null){
                encodedTokenSecondary = mdpUsuarioSecondary.getToken();
                if (encodedTokenSecondary != null) {
                    encodedTokenSecondary = Utils.getEncodedToken(encodedTokenSecondary, "PagoSare.java", "Service_Pay");
                    encodedSecureSecondary = Utils.getEncodedSecure(randomSecondary, "PagoSare.java", "Service_Pay");
                }
            }

            // Parameter order matters only for readability. Only service, plate, external ticket
            // and Additional values are URL-encoded here.
            String params = Poi_param + Service_param + matricula + quotation_param + amount_param + IDExtern + Additional + "&EncodedKey="+encodedSecure + "&EncodedToken="+ encodedToken + "&Signed=" + Signed;
            if(encodedTokenSecondary != null && encodedSecureSecondary != null) {
                params = params + "&EncodedKeySecondary="+encodedSecureSecondary + "&EncodedTokenSecondary="+ encodedTokenSecondary;
            }
            // The method name leads the query, followed by the payment parameters and then the
            // common suffix.
            String WsForm = "https://ws.payments.example/?method=" + Metodo + params + datos;

            return RestClient.Service_GetPay(mContext, WsForm);
        }
    }

    /**
     * Implemented by the caller; both callbacks run on the UI thread from onPostExecute.
     */
    public interface OnInteractionListener {
        void PaymentOK (ResultWs result, int error, boolean savefirma, String title, String quotationId, ArrayList<Integer> aQuotations, ArrayList<String> aTitles, ArrayList<String> aServices, double ticketAmount, Date ticketStartTime, Date ticketFinalTime);
        void PaymentKO(ResultWs result, int error);
    }
}
