/*
 * List adapter for profile rows of two kinds: rows with tipo 0 are handled through the vehicle
 * DAO, and all other rows through the MDPUsuario DAO. getView reuses or inflates a row, binds name
 * and alias, and hides the optional icons. It also wires button3 to a confirmation dialog that
 * deletes the record through MyProfileActivity's helper and then calls the listener's RefreshView
 * so the owner reloads the list. Payment rows flagged multipark start a MiTareaBalance task, which
 * stores the balance in the adapter-wide saldo field and rebinds so the balance appears next to
 * the name. The context must be an Activity that implements OnClickListener and is a
 * MyProfileActivity, because the code casts it to all three.
 */
package com.lorsalix.apparcaya.recursos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfileActivity;
import com.lorsalix.apparcaya.utils.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("rawtypes")
public class ItemAdapter extends ArrayAdapter<ItemRow> {

    /**
     * Filled from elements 0, 1 and 2 of the service response vector in onPostExecute. saldo lives
     * as long as the adapter, so once it is set, every multipark payment row shows that same value
     * and no further fetch starts.
     */
    private String resultado, mensaje, saldo;
    private Context context;
    private List data;
    /**
     * Written on the background thread of each balance task, then encoded into the EncodedKey
     * query parameter.
     */
    byte[] secureRandom = null;
    private ProgressDialog dialog;
    int layoutResID;

    /**
     * Called after each delete confirmation so the owner can reload the data.
     */
    private com.lorsalix.apparcaya.recursos.ItemAdapter.InteractionListener mListener;


    /**
     * data holds ItemRow objects; getView casts each element it reads.
     */
    public ItemAdapter(Context context, int layoutResourceId, List data, InteractionListener mListener) {
        super(context, layoutResourceId, data);
        this.data = data;
        this.context = context;
        this.layoutResID = layoutResourceId;
        this.mListener = mListener;

        dialog = new ProgressDialog(this.context);
        dialog.setMessage("Cargando datos");
        dialog.setCancelable(false);
    }

    @SuppressLint("CutPasteId")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NewsHolder holder;
        // Inflates only when there is no recycled view. The holder is cached in the view's tag, so
        // later binds skip the findViewById lookups.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResID, parent, false);
            holder = new NewsHolder();
            holder.itemName = row.findViewById(R.id.matricula);
            holder.itemAlias = row.findViewById(R.id.alias);
            holder.button1 = row.findViewById(R.id.swipe_button1);
            holder.button2 = row.findViewById(R.id.swipe_button2);
            holder.button3 = row.findViewById(R.id.swipe_button3);
            holder.button4 = row.findViewById(R.id.swipe_button4);
            holder.unyero = row.findViewById(R.id.unyero);
            holder.imagen = row.findViewById(R.id.imagen);
            holder.back = row.findViewById(R.id.back);
            row.setTag(holder);
        } else {
            holder = (NewsHolder) row.getTag();
        }

        final ItemRow itemdata = (ItemRow) data.get(position);

        // A null item, or a layout without the matricula view, skips binding and returns the row
        // as it was inflated or recycled.
        if (itemdata != null && holder != null && holder.itemName != null) {
            holder.itemName.setText(itemdata.getItemName());
            holder.itemAlias.setText(itemdata.getItemAlias());
            if (itemdata.getTipo() != 0) {
                holder.button1.setVisibility(View.GONE);
            }
            // These visibilities are reset on every bind so a recycled row does not keep icons
            // from its previous item. Only imagen is shown again, for tipo 0 rows that have a
            // colour.
            holder.imagen.setVisibility(View.GONE);
            holder.button1.setVisibility(View.GONE);
            holder.button2.setVisibility(View.GONE);
            holder.button4.setVisibility(View.GONE);

            // The activity receives clicks on unyero and back for every row. The cast throws
            // ClassCastException if the context does not implement OnClickListener.
            holder.unyero.setOnClickListener((OnClickListener) context);
            holder.back.setOnClickListener((OnClickListener) context);

            holder.button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            if (itemdata.getTipo() == 0) {
                if (itemdata.getColor() != null) {
                    holder.imagen.setVisibility(View.VISIBLE);

                    // Utils.getVehicleResource turns the colour string into the drawable resource
                    // shown in the row.
                    holder.imagen.setImageResource(Utils.getVehicleResource(itemdata.getColor()));
                }
                holder.button3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Funciones.log("", "elimiar");
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                        alertDialog.setTitle("Notificación");

                        alertDialog.setMessage("¿Desea eliminar la matricula seleccionada?");

                        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                try {
                                    // Looks up the vehicle by the row id and sets its activo flag
                                    // to 0 on the loaded object before deleting the row.
                                    Vehiculo vehiculo = ((MyProfileActivity) context).getHelper().getVehiculoDao().queryForId(itemdata.getId());
                                    if (vehiculo != null) {
                                        vehiculo.setActivo(0);
                                    }
                                    ((MyProfileActivity) context).getHelper().getVehiculoDao().delete(vehiculo);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                mListener.RefreshView();
                            }
                        });

                        alertDialog.setNegativeButton("cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.create().show();
                    }
                });

            } else {

                holder.button3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                        alertDialog.setTitle("Notificación");

                        alertDialog.setMessage("¿Desea eliminar el medio de pago seleccionado?");

                        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                try {
                                    // The preference entry is removed only when the record exists.
                                    // For example, _id 7 clears the key "mdpp:7" in the private
                                    // preferences named after the package.
                                    MDPUsuario mdpUsuario = ((MyProfileActivity) context).getHelper().getMDPUsuarioDao().queryForId(itemdata.getId());
                                    if (mdpUsuario != null) {
                                        ((MyProfileActivity) context).getHelper().getMDPUsuarioDao().delete(mdpUsuario);
                                        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.remove("mdpp:" + mdpUsuario.get_id());
                                        // apply() writes the change in the background, so the
                                        // dialog's click handler does not block on disk.
                                        editor.apply();
                                    }

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                mListener.RefreshView();
                            }
                        });

                        alertDialog.setNegativeButton("cancelar", (dialog, which) -> dialog.cancel());
                        alertDialog.create().show();
                    }
                });
            }
            // Until a balance arrives, every bind of such a row, including rebinds from scrolling,
            // starts a new MiTareaBalance.
            if (itemdata.getTipo() != 0 && itemdata.IsMultipark()) {
                holder.button4.setVisibility(View.GONE);

                if (saldo == null || saldo.isEmpty()) {
                    new MiTareaBalance(itemdata.getId()).execute();
                } else {
                    // For example, name "Tarjeta" and saldo "12.50" display "Tarjeta : 12.50€".
                    holder.itemName.setText(itemdata.getItemName() + " : " + saldo + "€");
                }

            } else {
                holder.button4.setVisibility(View.GONE);

            }


        }

        return row;

    }

    /**
     * Caches the row's child views so each rebind reads them from the tag.
     */
    static class NewsHolder {
        TextView itemName;
        TextView itemAlias;
        ImageView button1;
        ImageView button2;
        ImageView button4;
        View button3;
        View back;
        ImageView unyero;
        ImageView imagen;
    }

    /**
     * Fetches one payment method's balance. The constructor runs on the creating thread,
     * doInBackground performs the request off the UI thread, and onPostExecute updates the adapter
     * fields on the UI thread.
     */
    private class MiTareaBalance extends AsyncTask<String, Float, ResultWs> {

        MDPUsuario mdp;

        public MiTareaBalance(int id) {
            try {

                // This database lookup runs synchronously where the task is created, inside
                // getView. On failure mdp stays null and no request is made.
                mdp = ((MyProfileActivity) context).getHelper().getMDPUsuarioDao().queryForId(id);

            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected ResultWs doInBackground(String... params) {
            // Common query suffix, appended after the method-specific parameters.
            String queryWsb = RestClient.formarCadenaWS(context);


            ResultWs devuelve = null;

            // Without a loaded record the task returns null, and onPostExecute then changes
            // nothing.
            if (mdp != null) {
                // The signature comes from the method name and the id of the linked MDPServer.
                String signed = Funciones.GetSigned("CustomerAccountBalance", mdp.getMdp().getId(), "");
                secureRandom = Utils.getSecureRandom(RestClient.SEED, mdp.getKeyEncripted());
                String encodedToken = Utils.getEncodedToken(mdp.getToken(), "Home.java", "CustomerAccountBalance");

                String queryWsm = "?method=CustomerAccountBalance"
                        + "&EncodedKey=" + Utils.getEncodedSecure(secureRandom, "Home.java", "CustomerAccountBalance")
                        + "&EncodedToken=" + encodedToken
                        + "&Signed=" + signed;

                // The service call's result may be null, which onPostExecute handles by doing
                // nothing.
                devuelve = RestClient.Service_GetBalance(context, "https://ws.service.example/" + queryWsm + queryWsb);
            }
            return devuelve;
        }


        @Override
        protected void onPostExecute(ResultWs result) {
            if (result != null) {
                try {
                    // A null result vector is caught, and the previous resultado, mensaje and
                    // saldo are kept.
                    Vector resultados = (Vector<?>) result.getResultado();
                    resultado = (String) resultados.get(0);
                    mensaje = (String) resultados.get(1);
                    saldo = (String) resultados.get(2);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setCancelable(true);

                // A non-negative code counts as success, and saldo is padded to two decimals. "12"
                // splits into one part and becomes "12.00"; "12.5" has one decimal digit and
                // becomes "12.50"; "12.55" is left as is.
                if (resultado != null && Integer.parseInt(resultado) >= 0) {
                    int cantdecimales = saldo.split("\\.").length;

                    if (cantdecimales > 1) {

                        int cantDigitosDecimales = saldo.split("\\.")[1].length();
                        if (cantDigitosDecimales < 2) {
                            saldo += "0";
                        }

                    } else {
                        saldo += ".00";
                    }
                }
                // Rebinding makes getView see a non-empty saldo, so it shows the balance instead
                // of starting another fetch; without a balance it does not rebind, or that rebind
                // would fetch again without end.
                if (saldo != null && !saldo.isEmpty()) {
                    notifyDataSetChanged();
                }
            }
        }


    }

    /**
     * Implemented by the owner of the list to reload its rows after a delete.
     */
    public interface InteractionListener {
        void RefreshView();
    }
}
