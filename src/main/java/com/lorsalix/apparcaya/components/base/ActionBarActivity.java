package com.lorsalix.apparcaya.components.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorsalix.apparcaya.R;

/**
 * A screen under the app's action bar (R.id.actionbar): its title, a back arrow, a progress
 * spinner, and short messages.
 */
public class ActionBarActivity extends BaseActivity {

    /** Puts the layout under the action bar. */
    public void setView(int layout) {
        setContentView(R.layout.activity_action_bar);
        LayoutInflater.from(this).inflate(layout, (ViewGroup) findViewById(R.id.actionbar_content), true);
        Toolbar toolbar = findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
        if (getTitulo() != null) {
            setTitulo(getTitulo());
        }
    }

    /** The title of the screen; null keeps the app's name. */
    public String getTitulo() {
        return null;
    }

    public void setTitulo(String titulo) {
        setTitle(titulo);
    }

    public void setActionProgressVisibility(int visibility) {
        if (findViewById(R.id.actionbar_progress) != null) {
            findViewById(R.id.actionbar_progress).setVisibility(visibility);
        }
    }

    /** A short message (type 1 or Toast.LENGTH_LONG: a longer one); showMensajeEnd() runs when it goes. */
    public void showMensaje(Context context, String mensaje, int type) {
        Toast.makeText(context, mensaje, type == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        new Handler(Looper.getMainLooper()).postDelayed(this::showMensajeEnd, type == 0 ? 2000 : 3500);
    }

    public void showMensajeEnd() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
