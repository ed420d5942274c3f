/*
 * Lists the items of one kind, lets the user filter them by text and returns the one picked.
 * cargar fills two parallel lists, names and ids, once from the database according to "tipo".
 * filtrar rebuilds the visible rows together with a third list that maps each row back to its
 * index in the full lists, so tapping a filtered row still returns the right id. Each id keeps its
 * type: text for zones, routes and services, and a long for payment methods, vehicles and teams.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.data.model.Equipo;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPServer;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.PoiCategory;
import com.lorsalix.apparcaya.recursos.PoiRoute;
import com.lorsalix.apparcaya.recursos.Route;
import com.lorsalix.apparcaya.recursos.Servicio;
import com.lorsalix.apparcaya.recursos.ServicioMDP;
import com.lorsalix.apparcaya.recursos.ServicioPoi;
import com.lorsalix.apparcaya.recursos.Vehiculo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Choose one item of a kind ("tipo"): a zone of the categories (and route), a route, a service of
 * the zone, a payment method (or a secondary one, or the card of a recharge) of the service, a
 * vehicle, or a team. The choice goes back
 * as "id": text for zones, routes and services, a number for the others.
 */
public class SearchSpinner extends ActionBarActivity {

    /**
     * nombres and ids are parallel, so index i of one belongs to index i of the other. anadir is
     * the only place that adds to them.
     */
    private final List<String> nombres = new ArrayList<>();
    private final List<Object> ids = new ArrayList<>();
    /**
     * Holds the index into nombres and ids for each visible row. It is rebuilt on every filter
     * change.
     */
    private final List<Integer> mostrados = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_search_spinner);
        try {
            // A database error leaves the lists as filled so far, so fewer rows or none are shown.
            cargar(getIntent().getStringExtra("tipo"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The adapter holds its own list, and filtrar copies the matching names into it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener((parent, view, position, id) -> elegir(mostrados.get(position)));
        ((EditText) findViewById(R.id.buscador)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                filtrar(s.toString());
            }
        });
        // An empty filter shows every item, since every name contains "".
        filtrar("");
    }

    @Override
    public String getTitulo() {
        return getIntent().getStringExtra("titulo");
    }

    private void cargar(String tipo) throws SQLException {
        // String.valueOf turns a missing "tipo" into "null", which matches no case, so the list
        // stays empty instead of the switch throwing.
        switch (String.valueOf(tipo)) {
            case "poi": {
                QueryBuilder<PoiCategory, Integer> categorias = getHelper().getPoiCategoryDao().queryBuilder();
                // "listacat" becomes a list of category ids. Zones are joined with those
                // categories, and distinct keeps a zone from appearing once per matching category.
                categorias.where().in("catId", Funciones.strToListInteger(getIntent().getStringExtra("listacat")));
                QueryBuilder<Poi, String> zonas = getHelper().getPoiDao().queryBuilder().distinct();
                zonas.join(categorias);
                // With "ruta", only zones linked to that route remain.
                if (getIntent().hasExtra("ruta")) {
                    QueryBuilder<PoiRoute, String> ruta = getHelper().getPoiRouteDao().queryBuilder();
                    ruta.where().eq("route__id", getIntent().getStringExtra("ruta"));
                    zonas.join(ruta);
                }
                for (Poi poi : zonas.orderBy("nombre", true).query()) {
                    // Zone ids go back as text.
                    anadir(poi.getNombre(), poi.getId() + "");
                }
                break;
            }
            case "route":
                for (Route route : getHelper().getRouteDao().queryBuilder().where()
                        .in("catID", Funciones.strToListInteger(getIntent().getStringExtra("listacat"))).query()) {
                    anadir(route.getName(), route.getId());
                }
                break;
            case "servicio":
                // Takes the services linked to the zone in "poi", or to zone 0 when the extra is
                // missing.
                for (ServicioPoi sp : getHelper().getServicioPoiDao().queryForEq("poi__id", getIntent().getIntExtra("poi", 0))) {
                    Servicio servicio = sp.getServicio();
                    // Without "prepaid" every linked service is listed. With it, only services
                    // whose prepaid value equals the extra are kept; for example, prepaid=0 keeps
                    // the services whose value is 0.
                    if (!getIntent().hasExtra("prepaid") || servicio.getPrepaid().equals(getIntent().getIntExtra("prepaid", 1))) {
                        anadir(servicio.getNombre(), servicio.get_id());
                    }
                }
                break;
            case "mdp": {
                QueryBuilder<ServicioMDP, Integer> servicio = getHelper().getServicioMDPDao().queryBuilder();
                // A missing "servicio" becomes the text "null", which matches no row.
                servicio.where().eq("servicio__id", String.valueOf(getIntent().getStringExtra("servicio")));
                QueryBuilder<MDPServer, String> servidores = getHelper().getMDPServerDao().queryBuilder();
                servidores.join(servicio);
                // Payment methods whose server is linked to the service; distinct lists each
                // method once.
                QueryBuilder<MDPUsuario, Integer> usuarios = getHelper().getMDPUsuarioDao().queryBuilder().distinct();
                for (MDPUsuario mdp : usuarios.join(servidores).query()) {
                    // The cast to long makes elegir return the id as a number.
                    anadir(mdp.getNombre(), (long) mdp.get_id());
                }
                break;
            }
            case "mdpSecondary":
            case "mdpRecarga":
                // Both kinds list every payment method whose interno is false.
                for (MDPUsuario mdp : getHelper().getMDPUsuarioDao().queryForEq("interno", false)) {
                    anadir(mdp.getNombre(), (long) mdp.get_id());
                }
                break;
            case "vehiculo":
                // Only active vehicles are listed, each shown as its plate followed by its name.
                for (Vehiculo vehiculo : getHelper().getVehiculoDao().queryForEq("activo", 1)) {
                    anadir(vehiculo.getMatricula() + " " + vehiculo.getNombre(), (long) vehiculo.get_id());
                }
                break;
            case "equipo":
                for (Equipo equipo : getHelper().getEquipoDao().queryForAll()) {
                    anadir(equipo.getNombre(), (long) equipo.get_id());
                }
                break;
        }
    }

    private void anadir(String nombre, Object id) {
        nombres.add(nombre);
        ids.add(id);
    }

    private void filtrar(String texto) {
        mostrados.clear();
        adapter.clear();
        for (int i = 0; i < nombres.size(); i++) {
            // A case-insensitive substring match. String.valueOf keeps a null name from throwing.
            if (String.valueOf(nombres.get(i)).toLowerCase().contains(texto.toLowerCase())) {
                mostrados.add(i);
                adapter.add(nombres.get(i));
            }
        }
    }

    private void elegir(int posicion) {
        Intent result = new Intent();
        Object id = ids.get(posicion);
        // A Long id goes back as a long extra and any other id as text, so the caller must read
        // "id" with the matching getter.
        if (id instanceof Long) {
            result.putExtra("id", (long) (Long) id);
        } else {
            result.putExtra("id", (String) id);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
