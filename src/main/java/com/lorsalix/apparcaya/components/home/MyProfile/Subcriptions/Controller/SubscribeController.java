/*
 * Subscribes a vehicle plate to a subscription, or cancels one, through a payment web service, and
 * reports both outcomes to the same listener. A single shared controller lives in a static field.
 * doSubscribe and doUnsubscribe each start an AsyncTask that signs the request, derives the secure
 * key and token from the PIN and stored payment method data, and calls RestClient.Service_GetPay
 * in the background. On the main thread the task parses the Response field and calls SubscribeOK
 * or SubscribeKO. After a successful subscription with savefirma set, a stored preference for the
 * payment method used is removed.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.Controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.Subcripcion;
import com.lorsalix.apparcaya.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeController {

    //--------------------------------------------------------------------------------------
    // VARIABLES, CLASES E INTERFAZ
    //--------------------------------------------------------------------------------------

    private Context mContext;
    private OnInteractionListener mListener;

    /**
     * Later getInstance calls return this instance unchanged, ignoring their context and listener,
     * until removeController clears it.
     */
    private static SubscribeController mSubscribeController;

    /**
     * Both tasks report through these callbacks, so a callback alone does not say whether a
     * subscribe or an unsubscribe finished. SubscribeKO gets the server's non-zero code, or -889
     * when the call failed or Response was missing or empty.
     */
    public interface OnInteractionListener {
        void SubscribeOK(ResultWs wsResult, int resultado);
        void SubscribeKO(ResultWs wsResult, int resultado);
    }


    //--------------------------------------------------------------------------------------
    // MÉTODOS
    //--------------------------------------------------------------------------------------

    public static SubscribeController getInstance (Context context, OnInteractionListener listener) {
        if (mSubscribeController == null) {
            mSubscribeController = new SubscribeController(context, listener);
        }

        return mSubscribeController;
    }

    private SubscribeController (Context context, OnInteractionListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void removeController () {
        mSubscribeController = null;
    }

    /**
     * subcripcion, quotation and mdpUsuario are dereferenced in the background, so they must not
     * be null. The secondary PIN and method may add an optional second key and token pair.
     */
    public void doSubscribe(Subcripcion subcripcion, boolean savefirma, String pin, String pinSecondary, String vehiclePlate, Quotation quotation, MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary) {
        new MiTareaSubscribe(subcripcion, savefirma, pin, pinSecondary, vehiclePlate, quotation, mdpUsuario, mdpUsuarioSecondary).execute();
    }


    /**
     * Cancellation signs and authenticates with the primary payment method only.
     */
    public void doUnsubscribe(Subcripcion subscriptionToUnsubscribe, String pin, String vehiclePlate, MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary) {
        new MiTareaUnSubscribe(subscriptionToUnsubscribe, pin, vehiclePlate, mdpUsuario, mdpUsuarioSecondary).execute();
    }


    //--------------------------------------------------------------------------------------
    // TAREA ASÍNCRONA
    //--------------------------------------------------------------------------------------

    private class MiTareaSubscribe extends AsyncTask<String, Float, ResultWs> {

        /**
         * Both start null for each new task, so a missing Response leads to the -889 branch.
         */
        private String resultado;
        private String mensaje;

        private Quotation quotation;
        private Subcripcion subcripcion;
        private boolean savefirma;
        private String pin;
        private String pinSecondary;
        private String vehiclePlate;
        private MDPUsuario mdpUsuario;
        private MDPUsuario mdpUsuarioSecondary;

        public MiTareaSubscribe(Subcripcion subcripcion, boolean savefirma, String pin, String pinSecondary, String vehiclePlate, Quotation quotation, MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary) {
            this.subcripcion = subcripcion;
            this.savefirma = savefirma;
            this.pin = pin;
            this.pinSecondary = pinSecondary;
            this.vehiclePlate = vehiclePlate;
            this.quotation = quotation;
            this.mdpUsuario = mdpUsuario;
            this.mdpUsuarioSecondary = mdpUsuarioSecondary;
        }

        public MiTareaSubscribe(Quotation quotation, boolean savefirma) {
            this.quotation = quotation;
            this.savefirma = savefirma;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResultWs doInBackground (String... params) {

            // Shared request parameters from RestClient, appended last.
            final String datos = RestClient.formarCadenaWS(mContext);

            String wsCall = "";

            String method = "Service_Subscribe";

            // The plate serves both as registration_number and as the account id in the signature.
            String accountID = vehiclePlate;

            //METODO SERVICE_SUBSCRIBE
            wsCall = "?method=" + method + "&registration_number=" + accountID;

            wsCall += "&QuotationID=" + quotation.get_id();

            wsCall += "&subscriptionID=" + subcripcion.get_id();

            wsCall += "&accept_conditions=1" ;

            // The amount sent is the quotation amount plus its commission, e.g. 3.0 + 0.5 gives
            // &Amount=3.5.
            wsCall += "&Amount="+(quotation.getAmount() + quotation.getComAmount());

            // Signature built from the method name, the primary payment method id and the plate.
            String Signed = Funciones.GetSigned(method, mdpUsuario.getMdp().getId(), accountID);

            // Secure key bytes recovered with the PIN from the primary method's stored encrypted
            // key.
            byte[] kdf2 = Utils.getSecureRandom(pin, mdpUsuario.getKeyEncripted());

            // May be null; a null result leaves the secondary parameters out of the request.
            byte[] kdf2Secondary = Utils.getSecureRandomSecondary(pinSecondary, mdpUsuarioSecondary, mdpUsuario.getInterno());


            String encodedToken = Utils.getEncodedToken(mdpUsuario.getToken(), "VistaSubscripcion.java", "Service_Subscribe");
            String encodedKey = Utils.getEncodedSecure(kdf2, "VistaSubscripcion.java", "Service_Subscribe");

            String encodedTokenSecondary = null;
            String encodedKeySecondary = null;
            // The secondary pair is added only when both key material and a token exist; otherwise
            // only the primary credentials are sent.
            if (kdf2Secondary != null) {
                String token = mdpUsuarioSecondary.getToken();
                if (token != null) {
                    encodedTokenSecondary = Utils.getEncodedToken(token, "VistaSubscripcion.java", "Service_Subscribe");
                    encodedKeySecondary = Utils.getEncodedSecure(kdf2Secondary, "VistaSubscripcion.java", "Service_Subscribe");
                }
            }

            wsCall += "&EncodedKey=" + encodedKey + "&EncodedToken=" + encodedToken + "&Signed=" + Signed;

            if (encodedTokenSecondary != null && encodedKeySecondary != null) {
                wsCall += "&EncodedKeySecondary=" + encodedKeySecondary + "&EncodedTokenSecondary=" + encodedTokenSecondary;
            }

            ResultWs wsResult = RestClient.Service_GetPay(mContext, "https://ws.payments.example/" + wsCall + datos);

            return wsResult;
        }

        @Override
        protected void onPostExecute (ResultWs wsResult) {
            // Error code 0 only means the call completed; the subscription result is the Response
            // field. For example, "0" is success and "7" gives SubscribeKO with 7.
            if (wsResult != null && wsResult.getErrorCode() == 0) {
                try {
                    JSONObject obj = (JSONObject) wsResult.getResultado();
                    resultado = obj.getString("Response");
                    mensaje = obj.getString("Error");
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (resultado != null && !resultado.equalsIgnoreCase("null") && !resultado.equalsIgnoreCase("")) {
                    if (Integer.parseInt(resultado) == 0) {

                        // On success with savefirma, removes the stored preference for the method
                        // used. That is the secondary method when the primary is internal and the
                        // secondary is present and not a label, otherwise the primary.
                        if (savefirma) {
                            SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = pref.edit();
                            if (mdpUsuario.isInterno() && mdpUsuarioSecondary != null && !mdpUsuarioSecondary.isLabel()) {
                                prefEditor.remove("mdpp:" + mdpUsuarioSecondary.get_id());
                            } else {
                                prefEditor.remove("mdpp:" + mdpUsuario.get_id());
                            }
                            // apply updates the in-memory preferences at once and writes to disk
                            // asynchronously, so the listener below already sees the removal.
                            prefEditor.apply();
                        }
                        mListener.SubscribeOK(wsResult, Integer.parseInt(resultado));
                    } else {
                        mListener.SubscribeKO(wsResult, Integer.parseInt(resultado));
                    }
                } else {
                    mListener.SubscribeKO(wsResult, -889);
                }
            } else  {
                mListener.SubscribeKO(wsResult, -889);
            }
        }
    }


    private class MiTareaUnSubscribe extends AsyncTask<String, Float, ResultWs> {

        private String resultado;
        private String mensaje;

        private Subcripcion subcripcion;
        private String pin;
        private String vehiclePlate;
        private MDPUsuario mdpUsuario;
        private MDPUsuario mdpUsuarioSecondary;

        public MiTareaUnSubscribe(Subcripcion subcripcion, String pin, String vehiclePlate, MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary) {
            this.subcripcion = subcripcion;
            this.pin = pin;
            this.vehiclePlate = vehiclePlate;
            this.mdpUsuario = mdpUsuario;
            this.mdpUsuarioSecondary = mdpUsuarioSecondary;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResultWs doInBackground (String... params) {

            final String datos = RestClient.formarCadenaWS(mContext);

            String wsCall = "";

            String method = "Service_Unsubscribe";

            //METODO SERVICE_UNSUBSCRIBE
            wsCall = "?method=" + method + "&subscriptionUserID=" + subcripcion.getAccountSubcripcion().get_id();

            // Signed with the plate as account id, although the plate itself is not in the query.
            String Signed = Funciones.GetSigned(method, mdpUsuario.getMdp().getId(), vehiclePlate);

            byte[] kdf2 = Utils.getSecureRandom(pin, mdpUsuario.getKeyEncripted());

            String encodedToken = Utils.getEncodedToken(mdpUsuario.getToken(), "VistaSubscripcion.java", method);
            String encodedKey = Utils.getEncodedSecure(kdf2, "VistaSubscripcion.java", method);

            wsCall += "&EncodedKey=" + encodedKey + "&EncodedToken=" + encodedToken + "&Signed=" + Signed;


            ResultWs wsResult = RestClient.Service_GetPay(mContext, "https://ws.payments.example/" + wsCall + datos);

            return wsResult;
        }

        @Override
        protected void onPostExecute (ResultWs wsResult) {
            // Same result handling as subscribing, without the preference cleanup.
            if (wsResult != null && wsResult.getErrorCode() == 0) {
                try {
                    JSONObject obj = (JSONObject) wsResult.getResultado();
                    resultado = obj.getString("Response");
                    mensaje = obj.getString("Error");
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (resultado != null && !resultado.equalsIgnoreCase("null") && !resultado.equalsIgnoreCase("")) {
                    if (Integer.parseInt(resultado) == 0) {
                        mListener.SubscribeOK(wsResult, Integer.parseInt(resultado));
                    } else {
                        mListener.SubscribeKO(wsResult, Integer.parseInt(resultado));
                    }
                } else {
                    mListener.SubscribeKO(wsResult, -889);
                }
            } else  {
                mListener.SubscribeKO(wsResult, -889);
            }
        }
    }
}
