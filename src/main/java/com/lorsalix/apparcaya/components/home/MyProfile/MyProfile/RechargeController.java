/*
 * Sends a balance top-up request for a payment method to a payment web service and reports the
 * outcome to one listener. getInstance keeps a single controller in a static field. doRecharge
 * starts an AsyncTask that, in the background, re-encrypts the secondary method's stored key and
 * token, builds the query string and calls RestClient.Service_GetPay. On the main thread the task
 * then parses the Response field and calls RechargeOK or RechargeKO. removeController clears the
 * shared instance so the next getInstance binds a new context and listener.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.MyProfile;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorsalix.apparcaya.recursos.AES;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeController {

    private Context mContext;
    private OnInteractionListener mListener;

    /**
     * Once created, getInstance returns this instance and ignores the context and listener passed
     * later, until removeController runs.
     */
    private static RechargeController mRechargeController;

    /**
     * RechargeOK receives code 0; RechargeKO receives the server's non-zero code, or -889 when no
     * usable response arrived.
     */
    public interface OnInteractionListener {
        void RechargeOK(ResultWs wsResult, int resultado);
        void RechargeKO(ResultWs wsResult, int resultado);
    }

    public static RechargeController getInstance (Context context, OnInteractionListener listener) {
        if (mRechargeController == null) {
            mRechargeController = new RechargeController(context, listener);
        }

        return mRechargeController;
    }

    private RechargeController (Context context, OnInteractionListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Each call creates and executes a new task; the sequence number is sent with the request and
     * logged.
     */
    public void doRecharge(MDPUsuario mdpInterno, MDPUsuario mdpSecondary, String idMDP, String pin, double progressAmount, int sequence) {
        new MiTareaRecarga(mdpInterno, mdpSecondary, idMDP, pin, progressAmount, sequence).execute();
    }

    public void removeController () {
        mRechargeController = null;
    }

    //TAREA ASÍNCRONA
    private class MiTareaRecarga extends AsyncTask<String, Float, ResultWs> {

        /**
         * Response and Error strings parsed from the reply; both start null for each new task.
         */
        private String resultado;
        private String mensaje;

        private MDPUsuario mdpInterno;
        private MDPUsuario mdpSecondary;
        private String idMDP;
        private String pin;
        private double progressAmount;
        private int sequence;


        public MiTareaRecarga(MDPUsuario mdpInterno, MDPUsuario mdpSecondary, String idMDP, String pin, double progressAmount, int sequence) {
            this.mdpInterno = mdpInterno;
            this.mdpSecondary = mdpSecondary;
            this.idMDP = idMDP;
            this.pin = pin;
            this.progressAmount = progressAmount;
            this.sequence = sequence;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResultWs doInBackground (String... params) {
            // Common request parameters from RestClient, appended after the method-specific query.
            final String datos = RestClient.formarCadenaWS(mContext);
            byte[] kdf2 = null;
            String encodedKey = "",
                    encodedToken = "";
            String wsCall = "";

            // Both payment methods are required; otherwise no request is made, and the null result
            // leads to RechargeKO with -889.
            if (mdpInterno != null && mdpSecondary != null) {
                String method = "CustomerAccountTopUp";
                String MDPId = idMDP;
                String accountID = mdpInterno.getEmail();
                // Signature built from the method name, the payment method id and the internal
                // method's email.
                String Signed = Funciones.GetSigned(method, MDPId, accountID);

                byte[] iv = {0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf};

                // Key derived from the PIN, used to decrypt the stored secure key.
                byte[] kdf = Funciones.kdf_pin_dev(pin);

                String encodedKeyBase64 = mdpSecondary.getKeyEncripted();

                // DESENCRIPT THE SECUREKEY CIPHERTEXT USING THE KDF1 AS KEY
                try {
                    // If decryption fails, kdf2 stays null. new String(kdf2) below then throws,
                    // the catch sets encodedKey to an empty string, and the request is still sent.
                    kdf2 = AES.CBCdecrypt(kdf, iv, "ZeroBytePadding", encodedKeyBase64);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //THEN, WITH THE KEY256 CALCULATED BY FUNCTION WSKEY256

                try {
                    // The token and the decrypted key are both re-encrypted with the WsKey256 key
                    // before sending.
                    byte[] key256 = Funciones.WsKey256();
                    Funciones.log("", "key" + key256.length);
                    //ENCRYPT THE TOKEN AGAIN
                    String originalToken = mdpSecondary.getToken();
                    encodedToken = AES.demo2encrypt(key256, originalToken);

                    //ENCRYPT THE SECURE KEY AGAIN
                    encodedKey = AES.demo2encrypt(key256, new String(kdf2));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    encodedKey = "";
                }
                // Uri.encode escapes any query-reserved characters in the encrypted key and token;
                // Signed is appended as returned.
                wsCall = "?method=" + method + "&EncodedKey=" + Uri.encode(encodedKey) + "&EncodedToken=" + Uri.encode(encodedToken) + "&Signed=" + Signed;

                wsCall += "&MultiPark=" + Uri.encode(mdpInterno.getEmail());

                // Amount is the double's string form, e.g. 5.0 becomes &Amount=5.0.
                wsCall += "&Amount=" + progressAmount;

                wsCall += "&Sequence=" + sequence;

                Log.e("APPDEVV", "RECHARGE seq=" + sequence);
                String baseUrl = "https://ws.payments.example/";

                ResultWs wsResult = RestClient.Service_GetPay(mContext, baseUrl + wsCall + datos);

                return wsResult;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute (ResultWs wsResult) {
            // Runs on the main thread. Error code 0 only means the call itself succeeded; the
            // business result is the Response field.
            if (wsResult != null && wsResult.getErrorCode() == 0) {
                try {
                    JSONObject obj = (JSONObject) wsResult.getResultado();
                    Vector v = new Vector();
                    // If a field is missing, getString throws JSONException and resultado stays
                    // null, which falls into the -889 branch.
                    v.add(obj.getString("Response"));
                    v.add(obj.getString("Error"));
                    resultado = (String) v.get(0);
                    mensaje = (String) v.get(1);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Accepts any non-empty value other than the text "null". For example, Response
                // "0" gives RechargeOK with 0, and "12" gives RechargeKO with 12.
                if (resultado != null && !resultado.equalsIgnoreCase("null") && !resultado.equalsIgnoreCase("")) {
                    int code = Integer.parseInt(resultado);

                    if (code == 0) {
                        mListener.RechargeOK(wsResult, Integer.parseInt(resultado));
                    } else {
                        mListener.RechargeKO(wsResult, Integer.parseInt(resultado));
                    }
                } else {
                    mListener.RechargeKO(wsResult, -889);
                }
            } else  {
                mListener.RechargeKO(wsResult, -889);
            }
        }
    }
}
