/*
 * Supplies the day cells of a one-month calendar grid. refreshDays turns the month Calendar into
 * the days array, with blank strings for leading cells followed by day numbers as strings. getView
 * renders each cell, highlights the selected date and greys days before fechaSombreo. It records
 * every other rendered day in listaHabilitados, which isEnabled consults, so a cell reports
 * enabled only after getView has drawn it.
 */
package com.lorsalix.apparcaya.recursos;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Equal to Calendar.SUNDAY, the DAY_OF_WEEK value that gets six leading blanks in refreshDays.
     */
    static final int FIRST_DAY_OF_WEEK = 1;

    private Context mContext;

    private java.util.Calendar month;
    private java.util.Calendar selectedDate;
    public String[] days;
    private List<String> listaHabilitados;
    private Calendar fechaSombreo;


    // references to our items
    private ArrayList<String> items;

    /**
     * The caller's Calendar objects are changed in place: fechaSombreo is cut to midnight and
     * monthCalendar is moved to day 1, which refreshDays needs to find the weekday of the first.
     * items must exist before refreshDays runs, because refreshDays clears that list.
     */
    public CalendarAdapter(Context c, Calendar monthCalendar, Calendar fechaSombreo, Calendar selectedDate) {

        month = monthCalendar;
        fechaSombreo.set(Calendar.HOUR_OF_DAY,0);
        fechaSombreo.set(Calendar.MINUTE,0);
        fechaSombreo.set(Calendar.SECOND,0);
        fechaSombreo.set(Calendar.MILLISECOND,0);
        this.fechaSombreo = fechaSombreo;
        this.selectedDate = selectedDate;

        mContext = c;
        month.set(Calendar.DAY_OF_MONTH, 1);
        this.items = new ArrayList<String>();

        refreshDays();

        listaHabilitados = new ArrayList<>();


    }

    /**
     * Pads one-character entries with a leading zero, so "5" becomes "05", and keeps the passed
     * list itself, changed in place.
     */
    public void setItems(ArrayList<String> items) {

        for (int i = 0; i != items.size(); i++) {
            if (items.get(i).length() == 1) {
                items.set(i, "0" + items.get(i));

            }
        }

        this.items = items;



    }

    @Override
    public int getCount() {

        // One grid cell for each entry of days, blanks included.
        return days.length;
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }



    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;


        // Reuses the recycled cell when one is given; otherwise a new one is inflated without a
        // parent.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);

        }

        TextView dayView = v.findViewById(R.id.date);

        // disabe empty days from the beginning

        if(days[position].equals("")) {

            dayView.setClickable(false);
            dayView.setFocusable(false);

        } else {
            // mark selected day
            if (selectedDate != null && month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)
                    && days[position].equals(""+selectedDate.get(Calendar.DAY_OF_MONTH))) {
                dayView.setBackgroundColor(mContext.getResources().getColor(R.color.color_secundario));


            } else {
                dayView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }


            // For day 7 this is "7/" followed by the month's MM/yyyy text, the same key isEnabled
            // rebuilds to look the cell up.
            String date = days[position] + "/"
                    + DateFormat.format("MM/yyyy", month);


            java.text.DateFormat dateFormatOrigen = new SimpleDateFormat("dd/MM/yyyy");
            dateFormatOrigen.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
            try {


                Date dateComparacion;
                dateComparacion = dateFormatOrigen.parse(date);

                // In the same zone as the parse, so the day stays at its midnight
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                cal.setTime(dateComparacion);
                cal.set(Calendar.HOUR,0);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.MILLISECOND,0);



                String fechaSombreo = (String)DateFormat.format("dd/MM/yyyy - HH:mm", this.fechaSombreo);

                String fechaCelda = (String) DateFormat.format("dd/MM/yyyy - HH:mm", cal);



                // Cells before fechaSombreo's midnight are greyed and stay disabled; that day and
                // later days are added to listaHabilitados.
                if (cal.before(this.fechaSombreo)) {
                    // Sombreamos


                    dayView.setTextColor(mContext.getResources().getColor(R.color.nivel_gris));
                } else {
                    listaHabilitados.add(date);
                    dayView.setTextColor(mContext.getResources().getColor(android.R.color.black));
                }


            } catch (ParseException e) {
                e.printStackTrace();
            }


        }
        // set the day of month in the cell

        dayView.setText(days[position]);


        int numberOfDays = days[position].length();


        return v;
    }

    public void refreshDays() {

        this.items.clear();


        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);

        int firstDay = (int) month.get(Calendar.DAY_OF_WEEK);

        // Example: a 30-day month starting on Wednesday (firstDay 4) gets 32 cells. The blank loop
        // writes three blanks, but the day loop starts one index back, so two blanks remain and
        // day 1 lands at index 2. A month starting on Sunday gets six blanks and day 1 at index 6.
        if (firstDay == FIRST_DAY_OF_WEEK) {
            days = new String[lastDay + (FIRST_DAY_OF_WEEK - 1) + 6];
        } else {
            days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK - 1) - 2];
        }

        int j = FIRST_DAY_OF_WEEK;

        // Leading blank cells so that weeks start on Monday.
        if (firstDay > j) {
            for (j = 0; j < firstDay - FIRST_DAY_OF_WEEK; j++) {
                days[j] = "";
            }
        } else {
            for (j = 0; j < 6; j++) {
                days[j] = "";
            }
            j = 7;
        }
        int dayNumber = 1;

        // Fills every remaining cell with consecutive day numbers as strings; the array sizes
        // above make the last value equal lastDay.
        for (int i = j - 1; i < days.length; i++) {

            days[i] = ""
                    + dayNumber;
            dayNumber++;

        }

    }

    @Override
    public boolean isEnabled(int position) {

        // Empty cells produce a key that never enters listaHabilitados, so they are always
        // disabled.
        String date = days[position] + "/"
                + DateFormat.format("MM/yyyy", month);

        return listaHabilitados.contains(date) ? true : false;



    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list view that some cells may be disabled, so it checks isEnabled for each
        // position.
        return false;
    }
}
