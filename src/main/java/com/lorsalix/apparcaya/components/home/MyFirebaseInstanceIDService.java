/*
 * Fetches the current Firebase instance ID token on a background thread. When a token exists, it
 * sends it to the server through RestClient.UpdateUIToken, using the context given to the
 * constructor. The task's result is the token, which may be null.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsalix.apparcaya.recursos.RestClient;

import java.io.IOException;

public class MyFirebaseInstanceIDService {

    private static final String TAG = "MyInstanceIDLS";

    public static class BaseRegisterTask extends AsyncTask<String, Void, String> {

        protected Context context = null;

        protected BaseRegisterTask(Context context) {

            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // getToken returns null while no token has been generated yet; in that case nothing is
            // sent and null is returned.
            String token = FirebaseInstanceId.getInstance().getToken();
            if(token != null) {
                sendRegistrationIdToServer(token);
            }
            return token;
        }

        protected void sendRegistrationIdToServer(final String token) {

            // This runs on the AsyncTask's worker thread, not on the main thread.
            RestClient.UpdateUIToken(context, token);
        }


        protected void onError(IOException ex) {
            Log.e(getClass().getSimpleName(), "Exception registering for GCM", ex);
        }

    }
}
