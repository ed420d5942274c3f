/*
 * Lets the user pick a day and a time and returns them as text. "fechaSeleccionada" sets the
 * starting choice and "fechaSombreo" the earliest selectable day. All three calendars and the
 * formatter share RestClient.TIME_ZONE, so parsing, the grid and the result agree. pintarMes
 * rebuilds the month grid after every month move or day tap, and the time picker is read only when
 * Aceptar is pressed.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.recursos.CalendarAdapter;
import com.lorsalix.apparcaya.recursos.RestClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Choose a day of a month (days before "fechaSombreo" can't be chosen) and a time. Takes and gives
 * back "date" as "dd/MM/yyyy - HH:mm" in RestClient.TIME_ZONE.
 */
public class CalendarSpinner extends ActionBarActivity {

    /**
     * Both incoming extras and the returned "date" must follow this pattern.
     */
    private final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
    /**
     * mes is the month shown, elegido the chosen moment, and sombreo the earliest selectable day.
     */
    private final Calendar mes = Calendar.getInstance();
    private final Calendar elegido = Calendar.getInstance();
    private final Calendar sombreo = Calendar.getInstance();
    private CalendarAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_calendar_spinner);
        TimeZone zona = TimeZone.getTimeZone(RestClient.TIME_ZONE);
        formato.setTimeZone(zona);
        for (Calendar c : new Calendar[]{mes, elegido, sombreo}) {
            c.setTimeZone(zona);
        }
        // A missing, empty or unparseable extra leaves that calendar at the current time.
        leer(getIntent().getStringExtra("fechaSeleccionada"), elegido);
        leer(getIntent().getStringExtra("fechaSombreo"), sombreo);
        // The grid opens on the month of the starting choice.
        mes.setTime(elegido.getTime());
        TimePicker hora = findViewById(R.id.hora);
        hora.setIs24HourView(true);
        hora.setHour(elegido.get(Calendar.HOUR_OF_DAY));
        hora.setMinute(elegido.get(Calendar.MINUTE));
        findViewById(R.id.mes_anterior).setOnClickListener(v -> moverMes(-1));
        findViewById(R.id.mes_siguiente).setOnClickListener(v -> moverMes(1));
        GridView dias = findViewById(R.id.dias);
        dias.setOnItemClickListener((parent, view, position, id) -> {
            if (adapter.isEnabled(position)) {
                // Only year, month and day change here; the hour and minute wait for Aceptar.
                // adapter.days holds the day labels by grid position.
                elegido.set(mes.get(Calendar.YEAR), mes.get(Calendar.MONTH), Integer.parseInt(adapter.days[position]));
                pintarMes();
            }
        });
        findViewById(R.id.btnAceptar).setOnClickListener(v -> {
            // The picker is read only here, so only its value at acceptance counts.
            elegido.set(Calendar.HOUR_OF_DAY, hora.getHour());
            elegido.set(Calendar.MINUTE, hora.getMinute());
            setResult(RESULT_OK, new Intent().putExtra("date", formato.format(elegido.getTime())));
            finish();
        });
        pintarMes();
    }

    @Override
    public String getTitulo() {
        return "Seleccione fecha y hora";
    }

    private void leer(String texto, Calendar en) {
        try {
            if (texto != null && !texto.isEmpty()) {
                en.setTime(formato.parse(texto));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void moverMes(int meses) {
        // Calendar.add rolls the year, so moving back from January shows December of the year
        // before.
        mes.add(Calendar.MONTH, meses);
        pintarMes();
    }

    private void pintarMes() {
        ((TextView) findViewById(R.id.mes)).setText(DateFormat.format("MMMM yyyy", mes));
        // Each repaint builds a fresh adapter. sombreo is passed as a clone, so the adapter can't
        // alter the limit, while elegido is passed itself.
        adapter = new CalendarAdapter(this, mes, (Calendar) sombreo.clone(), elegido);
        ((GridView) findViewById(R.id.dias)).setAdapter(adapter);
    }
}
