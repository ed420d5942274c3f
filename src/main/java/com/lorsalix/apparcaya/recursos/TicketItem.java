/*
 * Turns a list of tickets into rows for a sectioned list, where each row is either a title header
 * or a ticket. fromTicket sorts the tickets and inserts a header wherever the section changes.
 */
package com.lorsalix.apparcaya.recursos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketItem {
    public boolean header;
    public String title;

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public Ticket ticket;

    /**
     * Header row; ticket stays null.
     */
    public TicketItem (String title) //header
    {
        this.header = true;
        this.title = title;
    }

    public TicketItem (Ticket ticket)
    {
        this.header = false;
        this.ticket = ticket;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sorts the caller's list in place using Ticket.compareTo. The first row is headed upcoming,
     * active or expired, in that order of checks. A later header is added when an active current
     * ticket is followed by an active upcoming one, or an active ticket by an inactive one.
     * Example: sorted A active, B active upcoming, C expired gives TIQUES ACTIVOS, A, TIQUES
     * PRÓXIMOS, B, TIQUES CADUCADOS, C. An empty list gives an empty result.
     */
    public static List<TicketItem> fromTicket(List<Ticket> tickets)
    {
        List<TicketItem> ticketsItem = new ArrayList<TicketItem>();
        Collections.sort(tickets);
        for (int i = 0; i < tickets.size() ; i++)
        {
            if (i==0){
                if (tickets.get(i).isProximo()){
                    ticketsItem.add(new TicketItem("TIQUES PRÓXIMOS"));
                }else if (tickets.get(i).isActivo()){
                    ticketsItem.add(new TicketItem("TIQUES ACTIVOS"));
                }else{
                    ticketsItem.add(new TicketItem("TIQUES CADUCADOS"));
                }
            }else{
                if (tickets.get(i-1).isActivo() && tickets.get(i).isActivo() && !tickets.get(i-1).isProximo() && tickets.get(i).isProximo()  ){
                    ticketsItem.add(new TicketItem("TIQUES PRÓXIMOS"));
                }else if (tickets.get(i-1).isActivo() && !tickets.get(i).isActivo()){
                    ticketsItem.add(new TicketItem("TIQUES CADUCADOS"));
                }
            }
            ticketsItem.add(new TicketItem(tickets.get(i)));
        }
        return ticketsItem;
    }
}
