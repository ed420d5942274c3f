/*
 * Hosts a profile screen with four tabs behind a bottom navigation bar, but only when the local
 * database has at least one MDPUsuario row whose label is false. Otherwise it starts
 * RegisterEmailActivity and stays behind until a "finish_activity_my_profile" broadcast makes it
 * finish. The four tab fragments are added once, and switching tabs hides the fragment held in
 * `active` and shows the chosen one. onResume can pick a tab from the launching intent's "tab"
 * extra. Fragment callbacks open profile editing, open a recharge with the first MDPUsuario marked
 * interno, or log out by emptying four DAO tables, calling the logout web service in the
 * background and clearing preferences. Results for ACTION_REQUEST go to the instance returned by
 * ActionController.getInstance.
 */
package com.lorsalix.apparcaya.components.home.MyProfile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.MyProfile.Mdps.MdpsFragment;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfile.MyProfileFragment;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfile.VistaRecargar;
import com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.View.SubscriptionsFragment;
import com.lorsalix.apparcaya.components.home.MyProfile.Vehicles.VehiclesFragment;
import com.lorsalix.apparcaya.components.home.MyProfile.dialogs.LogOutDialog;
import com.lorsalix.apparcaya.data.repository.payment.ActionController;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.components.register.RegisterUserData.RegisterUserDataActivity;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.ResponseSimple;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

public class MyProfileActivity extends BaseActivity implements MyProfileFragment.OnFragmentInteractionListener, MdpsFragment.OnFragmentInteractionListener, View.OnClickListener, VehiclesFragment.OnFragmentInteractionListener, SubscriptionsFragment.OnFragmentInteractionListener,LogOutDialog.OnDialogInteractionListener, ActionController.OnInteractionListener {

    /**
     * The fragments and fm are set only in onCreate's first branch; in the registration branch
     * they stay null.
     */
    private Fragment profileFragment;
    private Fragment mdpsFragment;
    private Fragment vehiclesFragment;
    private Fragment subscriptionsFragment;
    private FragmentManager fm;
    /**
     * Holds the fragment that is currently visible: every tab switch hides this one before showing
     * the new one, so it must always match what is on screen.
     */
    private Fragment active;
    private BottomNavigationView mNavView;

    /**
     * Request code that onActivityResult matches before it passes a result to ActionController.
     */
    private static int ACTION_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        ButterKnife.bind(this);

        mNavView = findViewById(R.id.nav_view);
        mNavView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        try {
            // queryForEq returns the rows whose "label" column equals false; one or more builds
            // the tabs, and an empty list leads to the registration flow.
            if( getHelper().getMDPUsuarioDao().queryForEq("label", false).size() > 0) {

                // We open the "My Profile" section
                profileFragment = new MyProfileFragment();
                mdpsFragment = new MdpsFragment();
                vehiclesFragment = new VehiclesFragment();
                subscriptionsFragment = new SubscriptionsFragment();
                fm = getSupportFragmentManager();
                active = profileFragment;
                // All four fragments are added once and then only hidden or shown, so each keeps
                // its state across tab changes. The other three start hidden, and profileFragment is
                // added last as the only visible one. The tags "1" to "4" are used for lookups,
                // such as "4" in onUserLogged.
                fm.beginTransaction().add(R.id.container, subscriptionsFragment, "4").hide(subscriptionsFragment).commit();
                fm.beginTransaction().add(R.id.container, vehiclesFragment, "3").hide(vehiclesFragment).commit();
                fm.beginTransaction().add(R.id.container, mdpsFragment, "2").hide(mdpsFragment).commit();
                fm.beginTransaction().add(R.id.container, profileFragment, "1").commit();
                // This goes through the listener, but active is already profileFragment, so it runs no
                // transaction and only highlights the item.
                mNavView.setSelectedItemId(R.id.navigation_profile);
            }else{

                // We open the "Register Email" section and wait for it to close this screen
                registerReceiver(broadcastReceiver, new IntentFilter("finish_activity_my_profile"));
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), RegisterEmailActivity.class);
                startActivity(intent);
            }
        }catch (SQLException e){
            e.printStackTrace();
            // If the database query fails, the screen is left at once through onBackPressed.
            this.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the tab from getIntent() is selected again each time; for
        // example "tab"=3 selects navigation_cars, the listener then shows vehiclesFragment, and
        // any value outside 1 to 4 keeps the current tab.
        if(getIntent().hasExtra("tab")) {
            switch (getIntent().getIntExtra("tab", 0)) {
                case 1:
                    mNavView.setSelectedItemId(R.id.navigation_profile);
                    break;
                case 2:
                    mNavView.setSelectedItemId(R.id.navigation_payments);
                    break;
                case 3:
                    mNavView.setSelectedItemId(R.id.navigation_cars);
                    break;
                case 4:
                    mNavView.setSelectedItemId(R.id.navigation_subscriptions);
                    break;
                default:
            }
        }
    }

    @OnClick(R.id.relActionBack)
    public void onClickBack() {
        this.onBackPressed();
    }

    @OnClick(R.id.relActionSignOut)
    public void onClickSignOut() {
        LogOutDialog logOutDialog = new LogOutDialog(this,this);
        logOutDialog.show();
        // Makes the dialog window's background transparent so only the dialog's own layout is
        // drawn; requireNonNull throws a NullPointerException if getWindow returns null.
        Objects.requireNonNull(logOutDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Each known item hides `active` and shows its fragment in one transaction with slide
     * animations, then updates `active`; choosing the tab already shown runs no transaction.
     * Returning true lets the bar mark the item as selected, and false for any other id leaves the
     * selection as it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = item -> {
        switch (item.getItemId()) {
            case R.id.navigation_profile:
                if (active != profileFragment) {
                    fm.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down).hide(active).show(profileFragment).commit();
                    active = profileFragment;

                }
                return true;
            case R.id.navigation_payments:
                if (active != mdpsFragment) {
                    fm.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down).hide(active).show(mdpsFragment).commit();
                    active = mdpsFragment;

                }
                return true;
            case R.id.navigation_subscriptions:
                if (active != subscriptionsFragment) {
                    fm.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down).hide(active).show(subscriptionsFragment).commit();
                    active = subscriptionsFragment;

                }
                return true;
            case R.id.navigation_cars:
                if (active != vehiclesFragment) {
                    fm.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down).hide(active).show(vehiclesFragment).commit();
                    active = vehiclesFragment;

                }
                return true;


        }
        return false;
    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_activity_my_profile")) {
                // The receiver unregisters itself before finishing, so the later call in onDestroy
                // throws and is swallowed there.
                unregisterReceiver(broadcastReceiver);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver registered for the "Register Email" section and never called is let go
        // here; unregisterReceiver throws for one that is not registered, and that is swallowed.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public DatabaseHelper getHelper() {
        // The helper is taken from the AnalyticsApplication instance and is not created here.
        return ((AnalyticsApplication)getApplication()).getHelper();
    }

    @Override
    public void onClick(View view) {
        // ItemAdapter hands its rows' clicks to the activity; they belong to the tab that shows the rows
        if (active instanceof View.OnClickListener) {
            ((View.OnClickListener) active).onClick(view);
        }
    }

    @Override
    public void onFragmentInteraction() {

    }

    @Override
    public void onClickEditarDatosPerfil(String account_session, String user_email, String user_pass, String name, String lastname, String cif, String calle, String ciudad, String provincia, String cp, String advertising) {

        Intent intent = new Intent(this, RegisterUserDataActivity.class);
        intent.putExtra("account_session", account_session);
        intent.putExtra("user_email", user_email);
        intent.putExtra("user_pass", user_pass);
        intent.putExtra("name", name);
        intent.putExtra("lastname", lastname);
        intent.putExtra("cif", cif);
        intent.putExtra("calle", calle);
        intent.putExtra("ciudad", ciudad);
        intent.putExtra("provincia", provincia);
        intent.putExtra("cp", cp);
        intent.putExtra("editing", true);
        intent.putExtra("advertising", advertising);
        startActivity(intent);

    }

    @Override
    public void onClickLogOut() {
        // Clear SqlLite
        try {
            // The session is read here because clearData runs below before the background task can
            // run, so the task gets the value through its constructor.
            String sessionAccount = ApplicationPreferences.getInstance().getUserAccountSession();
            // Each delete takes the full list from queryForAll, so the four tables end up empty;
            // if any step throws, the remaining deletes and the logout call are skipped, but the
            // preferences below are still cleared.
            getHelper().getMDPServerDao().delete(getHelper().getMDPServerDao().queryForAll());
            getHelper().getMDPUsuarioDao().delete(getHelper().getMDPUsuarioDao().queryForAll());
            getHelper().getVehiculoDao().delete(getHelper().getVehiculoDao().queryForAll());
            getHelper().getTicketDao().delete(getHelper().getTicketDao().queryForAll());
            new MiTareaLogOut(sessionAccount).execute();
        }catch(Exception e) {
            e.printStackTrace();
        }
        // The app's default-named private preferences are cleared as well, and then the screen is
        // left.
        ApplicationPreferences.getInstance().clearData();
        // the chosen methods and the cards' codes ("mdp", "mdpSecondary", "mdpp:<_id>") go with them
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().clear().apply();
        this.onBackPressed();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread. Only when the
     * error code is 0 and the response is 0 is the stored session overwritten with an empty
     * string; every other outcome is only logged.
     */
    private class MiTareaLogOut extends AsyncTask<String,Float,ResultWs> {

        private final String sessionAccount;

        public MiTareaLogOut(String sessionAccount) {
            this.sessionAccount = sessionAccount;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected ResultWs doInBackground(String... params) {

            // The query string is built from the captured session and appended to the
            // CustomerAccountLogout URL.
            String paramsWS = RestClient.formarCadenaWS(getApplicationContext(), sessionAccount);
            String URLfinal = "https://ws.example/?method=CustomerAccountLogout" +  paramsWS;
            ResultWs resultados  = RestClient.CustomerAccountLogout(getApplicationContext(),URLfinal);
            return resultados;
        }

        @Override
        protected void onPostExecute(ResultWs resultWs) {
            Log.e("Logout ","DONE");
            // The result is inspected only when isActivityRunning() returns true.
            if (isActivityRunning()) {
                if (resultWs.getErrorCode() == 0) {
                    // The payload is cast to ResponseSimple; a null payload is logged as an error.
                    ResponseSimple responseLogout = (ResponseSimple) resultWs.getResultado();
                    if (responseLogout == null){
                        Log.e("Service Logout","ERROR");
                    }else {
                        if (responseLogout.getResponse() == 0) {
                            Log.e("Service Logout","SUCCESS");
                            ApplicationPreferences.getInstance().saveUserAccountSession("");
                        } else {
                            Log.e("Service Logout","ERROR");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClickRecharge() {

        try {
            // A recharge needs an MDPUsuario marked interno; with none, nothing opens. The object
            // goes to VistaRecargar as the "mdp" extra.
            MDPUsuario mdp = getMdpUsuario();
            if(mdp!= null) {
                Intent intent = new Intent(getApplicationContext(), VistaRecargar.class);
                intent.putExtra("mdp", mdp);
                startActivity(intent);
            }
        }catch (IllegalStateException e){e.printStackTrace();}

    }

    public MDPUsuario getMdpUsuario(){
        Log.e("LorsalixDev","getMdpUsuario ***");
        MDPUsuario mdpUsuario = null;

        try {
            // Of possibly several rows with interno true, only the first is used; a SQLException
            // or an IllegalStateException both make the method return null.
            List<MDPUsuario> mdps = getHelper().getMDPUsuarioDao().queryForEq("interno", true);
            if(!mdps.isEmpty()){
                mdpUsuario  = mdps.get(0);
            }
        } catch (SQLException e) {
            Log.e("","");
        }catch(IllegalStateException e ){e.printStackTrace();}
        return mdpUsuario;
    }


    @Override
    public void onUserLogged( ) {
        // Tag "4" is the one subscriptionsFragment got in onCreate; when the fragments were never
        // added, the lookup gives null and nothing is reloaded.
        SubscriptionsFragment subsFrag =(SubscriptionsFragment)getSupportFragmentManager().findFragmentByTag("4");
        if(subsFrag != null){
            subsFrag.loadMySubscriptions();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("3DS","MyProfileActivity onActivityResult");
        // the bank's page closed without paying: the operation fails (ActionKO), as on the payment screen
        if (requestCode == ACTION_REQUEST && resultCode == RESULT_CANCELED) {
            ActionController.getInstance(this, this).onActivityResult(requestCode, resultCode, data);
        }
        // An ACTION_REQUEST result that carries data goes on to ActionController too.
        if ((resultCode == RESULT_OK) && (data != null)) {
            if(requestCode == ACTION_REQUEST) {
                ActionController.getInstance(this, this).onActivityResult(requestCode,resultCode,data);

            }

        }
    }

    /**
     * ActionOK and ActionKO have empty bodies, so a forwarded result does not change this screen.
     */
    @Override
    public void ActionOK(int mode) {

    }

    @Override
    public void ActionKO(int mode) {

    }
}
