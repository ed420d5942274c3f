/*
 * Shows the signed-in user's account profile (contact data, tax ID, address, balance and
 * validation state) and keeps the account session current. Each resume reads the local user marked
 * "interno" and starts a background login, using the saved account session if there is one and
 * otherwise that user's stored key and token. A good login fills the views through showUserInfo,
 * saves the returned session and tells the host activity; a rejected session is cleared and the
 * lookup runs again on the key path. Clicks and login outcomes go to the host, which must
 * implement OnFragmentInteractionListener, and payment callbacks report a recharge retried when
 * the view is created.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.MyProfile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.Park.Controller.LogicPaymentController;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.ResponseAccountLogin;
import com.lorsalix.apparcaya.recursos.ResponseCuenta;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Implements the payment controller listener so a retried recharge can report back here, and the
 * dialog listener so the success dialog can call back. The async tasks below read and write this
 * fragment's fields from their main-thread callbacks.
 */
public class MyProfileFragment extends Fragment implements LogicPaymentController.OnInteractionListener, NotificationDialog.OnDialogInterface {

    /**
     * Set in onAttach by casting the host context and cleared in onDetach; the task callbacks and
     * click handlers call it without a null check.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * One dialog instance shared by all three background tasks and by RechargeOK; it is created in
     * onCreateView, so it exists only after the view has been built.
     */
    private LoadingDialog mLoadingDialog;

    @BindView(R.id.tvEmail)
    TextView tvEmail;
    @BindView(R.id.tvPhone)
    TextView tvPhone;
    @BindView(R.id.tvSaldo)
    TextView tvSaldo;
    @BindView(R.id.tvNombre)
    TextView tvNombre;
    @BindView(R.id.tvDireccion)
    TextView tvDireccion;
    @BindView(R.id.tvCif)
    TextView tvCif;
    @BindView(R.id.ivCheck)
    ImageView ivCheck;
    @BindView(R.id.tvValidate)
    TextView tvValidate;
    @BindView(R.id.consProfile)
    ConstraintLayout consProfile;
    @BindView(R.id.tvRecharge)
    TextView tvRecharge;
    @BindView(R.id.tvTitleSaldo)
    TextView tvTitleSaldo;
    @BindView(R.id.view3)
    View view3;

    /**
     * The profile fields start as empty strings so the isEmpty checks in showUserInfo work before
     * any response. After that they keep the last non-null value the server sent.
     */
    private String mUserName = "";
    private String mUserSurname = "";
    private String mUserCif = "";
    private String mUserCalle = "";
    private String mUserCiudad = "";
    private String mUserProvincia = "";
    private String mUserCp = "";
    /**
     * Empty means no known session; getProfileData uses this to choose between the session login
     * and the key login.
     */
    private String mUserAccountSession = "";
    /**
     * Starts null and is set only when a response carries an email, so the edit click and the
     * validate click may pass null.
     */
    private String mUserEmail;
    private String mUserPass;
    /**
     * Holds "0" until a response supplies an advertising value.
     */
    private String mUserAdvertising = "0";
    /**
     * -2 before any response; showUserInfo shows the validate link for -1, the check icon for 1,
     * and hides both for any other value.
     */
    private int mUserState = -2;
    private MDPUsuario mMdpUsuario = null;
    /**
     * True between onResume and onPause. The tasks check it before showing the dialog or touching
     * views, so a result that arrives while the fragment is paused changes nothing on screen.
     */
    private boolean mActivityRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_profile, container, false);
        Log.e("LorsalixD", "onCreateView");
        // Binding must come before checkFields, which sets the visibility of the bound views.
        ButterKnife.bind(this, v);

        // requireNonNull throws if the fragment has no activity at this point.
        mLoadingDialog = new LoadingDialog(Objects.requireNonNull(getActivity()),"Cargando datos","");
        // Read here so that the getProfileData call in onResume already sees the stored session.
        mUserAccountSession = ApplicationPreferences.getInstance().getUserAccountSession();
        checkFields();

        // When the stored recharge is not marked finished, the saved action is handed to the
        // payment controller to retry. The outcome comes back through RechargeOK or RechargeKO,
        // because this fragment is passed as the listener.
        if(!ApplicationPreferences.getInstance().getRechargeFinished()) {
            Action action = ApplicationPreferences.getInstance().getCurrentAction();
            LogicPaymentController.getInstance(requireActivity(),this).retryRecharge(action);
        }

        return v;
    }

    private void checkFields() {
        // With the balance setting at "1" the balance shows with its recharge link; otherwise
        // both are hidden.
        tvRecharge.setVisibility(View.GONE);
        // mostramos el saldo en la cuenta
        if(ApplicationPreferences.getInstance().getConfigShowAccountBalance().equalsIgnoreCase("1")) {
            tvRecharge.setVisibility(View.VISIBLE);
        }else{
            view3.setVisibility(View.GONE);
            tvTitleSaldo.setVisibility(View.GONE);
            tvSaldo.setVisibility(View.GONE);
            tvRecharge.setVisibility(View.GONE);
        }
    }

    /**
     * With a non-empty session the session login runs. Otherwise a local user, if there is one,
     * supplies the key and token. With neither, no request is made and the views keep what they
     * already show. A database error is printed and treated as having no local user.
     */
    private void getProfileData(){
        // miramos si tenemos datos de accediso localmente
        try {
            List<MDPUsuario>users=getHelper().getMDPUsuarioDao().queryForEq("interno",true); // nos traemos el usuario logeado actualmente

            if(!users.isEmpty()){
                // If several rows match, only the first is used.
                mMdpUsuario = users.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //miramos si tenemos sesión
        if(!mUserAccountSession.isEmpty()){
            Log.e("LorsalixD", "MiTareaAccountLoginBySession");
            new MiTareaAccountLoginBySession().execute();
        }else if(mMdpUsuario != null){
            Log.e("LorsalixD", "MiTareaAccountLoginByMdp");
            new MiTareaAccountLoginByMdp(mMdpUsuario.getKeyEncripted(),mMdpUsuario.getToken()).execute();
        }else {
            Log.e("LorsalixD","OnResume WTF");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before getProfileData so the task's onPreExecute sees it and shows the loading
        // dialog.
        mActivityRunning = true;
        // Runs on every resume, so each return to this screen sends a fresh login request.
        getProfileData();
    }

    @Override
    public void onPause() {
        // Cleared before the superclass call, so a task finishing afterwards skips its view
        // updates.
        mActivityRunning = false;
        super.onPause();
    }

    @OnClick(R.id.buttonEditar)
    public void onClickEditarDatos() {
        // Sends the values stored at this moment. Before any successful response these are the
        // empty-string defaults, or null for the email.
        mListener.onClickEditarDatosPerfil(mUserAccountSession, mUserEmail, mUserPass, mUserName, mUserSurname, mUserCif, mUserCalle, mUserCiudad, mUserProvincia, mUserCp, mUserAdvertising);
    }

    @OnClick(R.id.tvRecharge)
    public void onClickRecharge() {
        mListener.onClickRecharge();
    }

    /**
     * Fills six text views with the no-information string. It leaves the validation views and the
     * stored fields unchanged.
     */
    private void showNoUserInfo() {
        tvEmail.setText(getActivity().getResources().getString(R.string.sin_informacion));
        tvPhone.setText(getActivity().getResources().getString(R.string.sin_informacion));
        tvSaldo.setText(getActivity().getResources().getString(R.string.sin_informacion));
        tvNombre.setText(getActivity().getResources().getString(R.string.sin_informacion));
        tvCif.setText(getActivity().getResources().getString(R.string.sin_informacion));
        tvDireccion.setText(getActivity().getResources().getString(R.string.sin_informacion));
    }

    /**
     * Copies each non-null field of the response into the stored fields and then renders from
     * those fields, so a missing field shows the value from an earlier response. The phone is not
     * stored and is rendered straight from the response. Phone, CIF and street also treat the
     * literal text "null" as missing.
     */
    private void showUserInfo(ResponseAccountLogin _userData) {

        Log.e("LorsalixD", "showUserInfo Email="+_userData.getEmail());

        if(_userData.getEmail() != null)
            mUserEmail = _userData.getEmail();
        if(_userData.getName() != null)
            mUserName = _userData.getName();
        if(_userData.getLastName() != null)
            mUserSurname = _userData.getLastName();
        if(_userData.getNif() != null)
            mUserCif = _userData.getNif();
        if(_userData.getAddress() != null)
            mUserCalle = _userData.getAddress();
        if(_userData.getCity() != null)
            mUserCiudad = _userData.getCity();
        if(_userData.getProvince() != null)
            mUserProvincia = _userData.getProvince();
        if(_userData.getPostalCode() != null)
            mUserCp = _userData.getPostalCode();

        if(_userData.getAdvertising() != null)
            mUserAdvertising = _userData.getAdvertising();

        // Taken without a null check, unlike the text fields.
        mUserState = _userData.getState();

        if(_userData.getPhone() != null && !_userData.getPhone().isEmpty() && !_userData.getPhone().equalsIgnoreCase("null")) {

            tvPhone.setText(_userData.getPhone());
        }else {
            tvPhone.setText(getActivity().getResources().getString(R.string.sin_informacion));
        }
        if(mUserEmail != null && !mUserEmail.isEmpty()) {
            tvEmail.setText(mUserEmail);
        }else {
            tvEmail.setText(getActivity().getResources().getString(R.string.sin_informacion));
        }
        // The check looks only at the first name. A name "X" with an empty surname renders as "X "
        // with a trailing space.
        if(!mUserName.isEmpty()){
            tvNombre.setText(String.format("%s %s", mUserName, mUserSurname));
        }else {
            tvNombre.setText(getActivity().getResources().getString(R.string.sin_informacion));
        }
        if(!mUserCif.isEmpty() && !mUserCif.equalsIgnoreCase("null")) {
            tvCif.setText(mUserCif);
        }else {
            tvCif.setText(getActivity().getResources().getString(R.string.sin_informacion));
        }

        // The check and the text use the stored street, city and province, so a response that
        // lacks one of them shows the one kept from an earlier response.
        if(!mUserCalle.isEmpty() && !mUserCalle.equalsIgnoreCase("null")) {
            tvDireccion.setText(String.format("%s\n%s\n%s", mUserCalle, mUserCiudad, mUserProvincia));
        }else {
            tvDireccion.setText(getActivity().getResources().getString(R.string.sin_informacion));
        }

        // For -1 and 1 the end of the email is anchored to the start of the visible marker, so a
        // long address does not run under it. In the other case both markers are hidden and the
        // constraints stay as they were last set.
        if(mUserState == -1){
            ivCheck.setVisibility(View.GONE);
            tvValidate.setVisibility(View.VISIBLE);

            // The set copies the layout's current constraints, changes one connection and writes
            // everything back onto the layout.
            ConstraintSet set = new ConstraintSet();
            set.clone(consProfile);
            set.connect(tvEmail.getId(), ConstraintSet.END, tvValidate.getId(), ConstraintSet.START, 0);
            set.applyTo(consProfile);
        }else if(mUserState == 1){
            ivCheck.setVisibility(View.VISIBLE);
            tvValidate.setVisibility(View.GONE);
            ConstraintSet set = new ConstraintSet();
            set.clone(consProfile);
            set.connect(tvEmail.getId(), ConstraintSet.END, ivCheck.getId(), ConstraintSet.START, 0);
            set.applyTo(consProfile);
        }else{
            ivCheck.setVisibility(View.GONE);
            tvValidate.setVisibility(View.GONE);
        }

        // Formats with the default locale and two decimals: a balance of 12.5 shows as "12.50€" in
        // an English locale and as "12,50€" in a Spanish one.
        String balanceText = String.format("%.2f€", _userData.getBalance());
        tvSaldo.setText(balanceText);
    }

    /**
     * Asks the server to resend the account activation email for the given address. It is started
     * from onClickValidate.
     */
    private class MiTareaAccountActivate extends AsyncTask<String, Float, ResultWs> {

        private String email;

        public MiTareaAccountActivate(String _email) {
            email = _email;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRunning) {
                mLoadingDialog.show();
                Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }

        @Override
        protected ResultWs doInBackground(String... params) {
            ResultWs resultado;
            String cadena = RestClient.formarCadenaWS(getActivity());
            cadena += "&email="+Uri.encode(email);
            cadena += "&resend=1";
            String wsLocation = "https://api.service.example/?method=" + "CustomerAccountActivate" + cadena;
            resultado = RestClient.CustomerAccountActivate(getActivity(), wsLocation);
            return resultado;
        }

        @Override
        protected void onPostExecute(ResultWs ressultado) {
            mLoadingDialog.hide();
            if (mActivityRunning) {
                // An error code of 0 with a result shows the confirmation text built with the
                // stored email. A null result or a non-zero code shows the server's error string
                // instead.
                if (ressultado.getErrorCode() == 0) {
                    ResponseCuenta wsCustomerAccountActivate = (ResponseCuenta) ressultado.getResultado();
                    if (wsCustomerAccountActivate == null) {
                        NotificationDialog dialog = new NotificationDialog(getActivity(), "Error", ressultado.getErrorString());
                        dialog.show();
                        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    } else {
                        String msn = String.format(getResources().getString(R.string.te_hemos_enviado_un_correo_validar), mUserEmail);
                        NotificationDialog dialog = new NotificationDialog(getActivity(), getResources().getString(R.string.notificacion), msn);
                        dialog.show();
                        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    }
                } else {
                    NotificationDialog dialog = new NotificationDialog(getActivity(), "Error", ressultado.getErrorString());
                    dialog.show();
                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                }

            }
        }

    }

    /**
     * Checks the saved account session with the server and, if it is valid, loads the profile from
     * the response.
     */
    private class MiTareaAccountLoginBySession extends AsyncTask<String, Float, ResultWs> {

        public MiTareaAccountLoginBySession() {
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRunning) {
                mLoadingDialog.show();
                Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        @Override
        protected ResultWs doInBackground(String... params) {
            ResultWs resultado;
            String cadena = RestClient.formarCadenaWS(getActivity());
            // Only the common parameters from RestClient are added here, with nothing specific to
            // this call.
            String wsLocation = "https://api.service.example/?method=" + "CustomerAccountLogin" + cadena;
            resultado = RestClient.CustomerAccountLoginBySession(getActivity(), wsLocation);
            return resultado;
        }

        @Override
        protected void onPostExecute(ResultWs ressultado) {
            // The wait goes even when the fragment was paused meanwhile
            if (isAdded()) {
                mLoadingDialog.dismiss();
            }
            if (mActivityRunning) {
                if (ressultado.getErrorCode() == 0) {
                    ResponseAccountLogin responseAccountLogin= (ResponseAccountLogin) ressultado.getResultado();

                    // A response code of 0 means the session is accepted. The session returned by
                    // the server then replaces the stored one in memory and in preferences.
                    if (responseAccountLogin != null && (responseAccountLogin.getResponse() == 0)) { // Session valida
                        showUserInfo(responseAccountLogin);
                        mUserAccountSession = responseAccountLogin.getAccountSession();

                        ApplicationPreferences.getInstance().saveUserAccountSession(mUserAccountSession);

                        // Notificamos que el usuario está logeado
                        mListener.onUserLogged();

                    } else { // Session no válida
                        // The session is cleared in memory and in preferences before
                        // getProfileData runs again. Because the session is now empty, the retry
                        // takes the key login or stops, so it cannot loop back into this task.
                        ApplicationPreferences.getInstance().saveUserAccountSession("");
                        mUserAccountSession="";
                        getProfileData();
                    }
                } else {
                    ApplicationPreferences.getInstance().saveUserAccountSession("");
                    mUserAccountSession="";
                    getProfileData();
                }
            }

        }
    }

    @OnClick(R.id.tvValidate)
    public void onClickValidate() {
        // The link is visible only when the state is -1, so this runs only for accounts that are
        // not yet validated.
        new MiTareaAccountActivate(mUserEmail).execute();
    }

    /**
     * Logs in with the encrypted key and token of the local user when no session is saved.
     */
    private class MiTareaAccountLoginByMdp extends AsyncTask<String, Float, ResultWs> {

        private String keyEncriptedMdp;
        private String tokenMdp;

        public MiTareaAccountLoginByMdp(String _keyEncriptedMdp, String _tokenMdp) {
            keyEncriptedMdp = _keyEncriptedMdp;
            tokenMdp = _tokenMdp;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRunning) {
                mLoadingDialog.show();
                Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        @Override
        protected ResultWs doInBackground(String... params) {
            ResultWs resultado;
            String cadena = RestClient.formarCadenaWS(getActivity());
            // The key is derived from RestClient.SEED and the stored encrypted key. The key and
            // the token are each encoded and sent as the EncodedKey and EncodedToken parameters.
            byte[] key = Utils.getSecureRandom(RestClient.SEED, keyEncriptedMdp);
            String token = Utils.getEncodedToken(tokenMdp, "MyProfileFragment.java", "CustomerAccountLoginByMdp");
            String secure = Utils.getEncodedSecure(key, "MyProfileFragment.java", "CustomerAccountLoginByMdp");
            cadena += "&EncodedKey=" + secure + "&EncodedToken=" + token;
            String wsLocation = "https://api.service.example/?method=" + "CustomerAccountLogin" + cadena;

            resultado = RestClient.CustomerAccountLoginByMdp(getActivity(), wsLocation);
            return resultado;
        }

        @Override
        protected void onPostExecute(ResultWs ressultado) {
            // The wait goes even when the fragment was paused meanwhile
            if (isAdded()) {
                mLoadingDialog.dismiss();
            }
            if (mActivityRunning) {
                if (ressultado.getErrorCode() == 0) {
                    ResponseAccountLogin responseAccountLogin= (ResponseAccountLogin) ressultado.getResultado();

                    if (responseAccountLogin != null) {
                        Log.e("LorsalixD","MiTareaAccountLoginByMdp Response = "+responseAccountLogin.getResponse());
                        // Response 0 shows the profile, saves the session and notifies the host. A
                        // negative response asks the host to log out and then opens the email
                        // registration screen. A positive response, a null result or a non-zero
                        // error code shows no information.
                        if (responseAccountLogin.getResponse() == 0) { // user está logeado
                            showUserInfo(responseAccountLogin); // mostramos informacion del usuario en interfaz

                            mUserAccountSession = responseAccountLogin.getAccountSession();
                            ApplicationPreferences.getInstance().saveUserAccountSession(mUserAccountSession);
                            // Notificamos que se ha logeado el usuario
                            mListener.onUserLogged();

                        } else if (responseAccountLogin.getResponse() < 0) {
                            mListener.onClickLogOut();

                            Intent intent = new Intent(getActivity(),RegisterEmailActivity.class);
                            startActivity(intent);
                        } else
                            showNoUserInfo();
                    } else {
                        showNoUserInfo();
                    }
                } else
                    showNoUserInfo();
            }

        }
    }

    /**
     * The host activity must implement this interface, because onAttach casts the context to it.
     */
    public interface OnFragmentInteractionListener {
        void onClickEditarDatosPerfil(String _mUserAccountSession, String _mUserEmail, String _mUserPass, String mUserName, String mUserSurname, String mUserCif, String mUserCalle, String mUserCiudad, String mUserProvincia, String mUserCp,String mUserAdvertising);
        void onUserLogged();
        void onClickLogOut();

        void onClickRecharge();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface causes a ClassCastException here.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns the database helper held by the application object. It throws if the fragment is not
     * attached to an activity.
     */
    public DatabaseHelper getHelper() {
        return ((AnalyticsApplication) Objects.requireNonNull(getActivity()).getApplication()).getHelper();
    }

    /**
     * Of the controller callbacks, only RechargeOK takes any action on this screen.
     */
    @Override
    public void PaymentOK(ResultWs result, int error, boolean saveFirma, String title, String quotationId, ArrayList<Integer> aQuotations, ArrayList<String> aTitles, ArrayList<String> aServices, double importe, Date fechaInicio, Date fechaFin) {

    }

    @Override
    public void SubscriptionOK(ResultWs result, int resultado) {
    }

    /**
     * Closes the loading dialog if the view was ever created, then shows the success message.
     * requireActivity throws if the fragment has been detached when the result arrives.
     */
    @Override
    public void RechargeOK(ResultWs result, int resultado) {
        if(mLoadingDialog != null)
            mLoadingDialog.dismiss();

        // Passing this fragment as the listener routes the dialog's button press to onClickDialog.
        NotificationDialog dialog = new NotificationDialog(requireActivity(),this,"Recarga realizada","La recarga de tu cuenta se ha realizado correctamente","Aceptar");
        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void PaymentKO(ResultWs result, int error) {

    }

    @Override
    public void SubscriptionKO(ResultWs result, int resultado) {

    }

    @Override
    public void RechargeKO(ResultWs result, int resultado) {

    }

    /**
     * Called when the recharge success dialog is accepted; it takes no further action.
     */
    @Override
    public void onClickDialog() {

    }
}
