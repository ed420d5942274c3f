/*
 * Drives RestClient through the web service calls and checks both the answers and what is stored:
 * the catalogue written to the database, quotations and requotes, card payments and the titles
 * they leave, and error codes for unknown input. Each call returns a ResultWs whose error code is
 * 0 on success and whose result type depends on the call. card() keeps a card as the registration
 * does, and pay() builds the Service_Pay request from it.
 */
package com.lorsalix.apparcaya.recursos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.utils.Utils;

import org.json.JSONObject;
import com.lorsalix.apparcaya.AppTestCase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest extends AppTestCase {

    private static final String HOST = "https://ws.payments.example/";

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A card of the device kept with its PIN, as the registration keeps one. */
    private MDPUsuario card(String number, String pin) throws Exception {
        // The catalogue is loaded before the card is kept; its result is not checked here.
        RestClient.ListCatalogue(context());
        return RegisterEmailActivity.guardarTarjeta(context(), number, "12/30", "123", pin);
    }

    private ResultWs pay(MDPUsuario card, String pin, Quotation quotation) {
        // The key sent is the card's local key opened with the given PIN, so a wrong PIN sends
        // other bytes; the token, the signature over method, payment method and plate, and the
        // common parameters from formarCadenaWS complete the query for Poi 11 and Service 10.
        String url = HOST + "?method=Service_Pay&Poi=11&Service=10&registration_number=1234ABC&QuotationID=" + quotation.get_id()
                + "&EncodedKey=" + Utils.getEncodedSecure(Utils.getSecureRandom(pin, card.getKeyEncripted()), "t", "Service_Pay")
                + "&EncodedToken=" + Utils.getEncodedToken(card.getToken(), "t", "Service_Pay")
                + "&Signed=" + Funciones.GetSigned("Service_Pay", "TARJETA", "1234ABC") + RestClient.formarCadenaWS(context());
        return RestClient.Service_GetPay(context(), url);
    }

    @Test
    public void theCatalogueLoadsIntoTheDatabase() throws Exception {
        assertEquals(0, RestClient.ListCatalogue(context()).getErrorCode());
        DatabaseHelper helper = ((AnalyticsApplication) context()).getHelper();

        // ListCatalogue also sets static fields of RestClient: two done flags and the on-street
        // category list.
        assertTrue(RestClient.listservicesRealizado && RestClient.listRoutesRealizado);
        assertEquals("1", RestClient.onstreet_categories);
        Poi centro = helper.getPoiDao().queryForId("1");
        // Poi 1 has two sub-zones, among them 11, which carries two auxiliary fields, one service
        // link and service 10 with two payment-method rows.
        assertEquals(2, centro.getSubpois().size());
        Poi calleMayor = helper.getPoiDao().queryForId("11");
        assertEquals(centro, calleMayor.getPadre());
        assertEquals(2, calleMayor.getCamposAuxiliares().size());
        assertEquals(1, helper.getServicioPoiDao().queryForEq("poi__id", 11).size());
        assertEquals(2, helper.getServicioMDPDao().queryForEq("servicio__id", "10").size());
        assertEquals("R1", helper.getPoiRouteDao().queryForEq("poi__id", 1).get(0).getRoute().getId());
        assertEquals(1, helper.getMDPServerDao().queryForEq("interno", 1).size());

        // loading again replaces the links instead of adding them twice
        RestClient.ListCatalogue(context());
        assertEquals(1, helper.getServicioPoiDao().queryForEq("poi__id", 11).size());
    }

    @Test
    public void aQuotationComesBackWithItsTariffAndTheKnownPromoCode() {
        // A quote of 1.2 for service 10 at poi 11 by card, with no promo code.
        ResultWs plain = RestClient.ServiceQuotation(context(), "10", 1.2, "1234ABC", 11, 0, "TARJETA", null, 0, null);
        Quotation quotation = (Quotation) plain.getResultado();
        assertEquals(1.2, quotation.getAmount(), 0.001);
        // Start and end are each cut to whole seconds before subtracting: the quote must span 3600
        // seconds.
        assertEquals(3600, quotation.getTimeOut().getTime() / 1000 - quotation.getStart().getTime() / 1000);
        assertFalse(quotation.getCostStretch().isEmpty());

        Quotation promo = (Quotation) RestClient.ServiceQuotation(context(), "10", 1.2, "1234ABC", 11, 0, "TARJETA", null, 0, "BIENVENIDA").getResultado();
        // The known code gives a 0.6 discount on 1.2 and is echoed back in the extra info; an
        // unknown code gives no discount rather than an error.
        assertEquals(0.6, promo.getDiscount(), 0.001);
        assertEquals("BIENVENIDA", promo.getExtraInfo().get("promo_code").getStringValue());
        Quotation unknown = (Quotation) RestClient.ServiceQuotation(context(), "10", 1.2, "1234ABC", 11, 0, "TARJETA", null, 0, "NOVALE").getResultado();
        assertEquals(0, unknown.getDiscount(), 0.001);

        // out of the service's limits: a blocking message; a requote of an unknown quotation: expired
        ResultWs tooMuch = RestClient.ServiceQuotation(context(), "10", 50.0, "1234ABC", 11, 0, "TARJETA", null, 0, null);
        // An amount of 50.0 is refused with -10 and no Quotation.
        assertEquals(-10, tooMuch.getErrorCode());
        assertNull(tooMuch.getResultado());
        // Quotation id 1 is not known to the service, which answers -4.
        assertEquals(-4, RestClient.ServiceRequote(context(), 1, 1.0, null, null, 0).getErrorCode());
        assertEquals(3.6, ((Quotation) RestClient.ServiceRequote(context(), quotation.get_id(), 0, null, null, 1).getResultado()).getAmount(), 0.001);
    }

    @Test
    public void aPaymentNeedsTheRightPinAndAKnownMethod() throws Exception {
        MDPUsuario card = card("4111111111111111", "2468");
        Quotation quotation = (Quotation) RestClient.ServiceQuotation(context(), "10", 1.0, "1234ABC", 11, 0, "TARJETA", null, 0, null).getResultado();

        // Response codes come in the JSON answer as text: -2 for the wrong PIN, 0 once paid.
        JSONObject wrongPin = (JSONObject) pay(card, "1357", quotation).getResultado();
        assertEquals("-2", wrongPin.getString("Response"));

        JSONObject paid = (JSONObject) pay(card, "2468", quotation).getResultado();
        assertEquals("0", paid.getString("Response"));
        assertEquals(1.05, paid.getJSONObject("Title").getDouble("Amount"), 0.001);

        // Same encrypted key and PIN but a token the service does not know, paid against a fresh
        // quotation: the answer is -99.
        MDPUsuario removed = new MDPUsuario(card.getKeyEncripted(), "TK-unknown", "", "Visa", new MDPServer("TARJETA"));
        Quotation next = (Quotation) RestClient.ServiceQuotation(context(), "10", 1.0, "1234ABC", 11, 0, "TARJETA", null, 0, null).getResultado();
        assertEquals("-99", ((JSONObject) pay(removed, "2468", next).getResultado()).getString("Response"));

        // the titles of this device, newest first
        Collection<Ticket> tickets = (Collection<Ticket>) RestClient.ListTitles(context(), "&order=start_desc&NumItems=10&NumPage=0").getResultado();
        assertEquals(paid.getJSONObject("Title").getString("Title"), tickets.iterator().next().getTitulo());
    }

    @Test
    public void aSecureCardAsksForTheBankFirst() throws Exception {
        MDPUsuario card = card("4000000000000002", "1111");
        Quotation quotation = (Quotation) RestClient.ServiceQuotation(context(), "10", 1.0, "1234ABC", 11, 0, "TARJETA", null, 0, null).getResultado();
        JSONObject answer = (JSONObject) pay(card, "1111", quotation).getResultado();
        // This card gets 101 and an action carrying a URL instead of a paid title.
        assertEquals("101", answer.getString("Response"));
        assertEquals("http://127.0.0.1:8089/3ds", answer.getJSONObject("action").getString("url"));
    }

    @Test
    public void anUnknownAccountOrMethodIsAnError() {
        // A session the service does not know makes activation fail with -10.
        ApplicationPreferences.getInstance().saveUserAccountSession("no-such-session");
        assertEquals(-10, RestClient.CustomerAccountActivate(context(), "https://api.service.example/?method=CustomerAccountActivate"
                + RestClient.formarCadenaWS(context())).getErrorCode());
        ResultWs balance = RestClient.Service_GetBalance(context(), "https://ws.service.example/?method=CustomerAccountBalance&EncodedToken=x&EncodedKey=y");
        // The balance error arrives inside the result, as the first element of a Vector, not in
        // the error code.
        assertEquals("-1", ((Vector<?>) balance.getResultado()).get(0));
        List<AccountSubcripcion> none = (List<AccountSubcripcion>) RestClient.ListAccountSubscriptions(context(),
                "https://api.example/?method=ListAccountSubscriptions").getResultado();
        // With the unknown session saved above, the list result is null, not an empty list.
        assertNull(none);
        assertNotNull(RestClient.RequestUID(context(), 0).getResultado());
    }
}
