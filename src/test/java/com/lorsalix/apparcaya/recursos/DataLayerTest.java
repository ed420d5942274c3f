/*
 * Checks the app's persistence under Robolectric: the ApplicationPreferences singleton and the
 * payment it keeps, ORMLite rows reached through the application's DatabaseHelper, category
 * parsing in Funciones, the polygon lookup in Utils and the PIN-locked local key. The database
 * tests create linked rows after the rows they point at, then read them back by id, by column or
 * through joins.
 */
package com.lorsalix.apparcaya.recursos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.data.model.CurrentPayment;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.recursos.polygon.CustomPolygon;
import com.lorsalix.apparcaya.recursos.polygon.Point;
import com.lorsalix.apparcaya.utils.Utils;

import com.lorsalix.apparcaya.AppTestCase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest extends AppTestCase {

    /**
     * Takes the DatabaseHelper from the running application; the cast throws ClassCastException
     * unless Robolectric starts an AnalyticsApplication.
     */
    private DatabaseHelper helper() {
        return ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getHelper();
    }

    @Test
    public void preferencesStartFinishedAndKeepAPaymentWithItsDependencies() throws Exception {
        // These defaults are read before anything is saved in this test: the three finished flags
        // start true, the reservation URL comes back as the four-letter text "null" rather than a
        // null reference, and the password as an empty string.
        ApplicationPreferences prefs = ApplicationPreferences.getInstance();
        assertTrue(prefs.getPaymentFinished());
        assertTrue(prefs.getSubscriptionFinished());
        assertTrue(prefs.getRechargeFinished());
        assertEquals("null", prefs.getConfigReservUrl());
        assertEquals("", prefs.getUserPass());
        assertNull(prefs.getCurrentAction());

        // the dependencies come from the database, whose rows point back at their zone link
        Poi zone = new Poi(7, "Centro", "", null, 40.4, -3.7, 1, 1, null);
        helper().getPoiDao().create(zone);
        Servicio main = new Servicio("S1", "ORA", "", 0.5, 3, 1, "", 1, 0, 0);
        Servicio extra = new Servicio("S2", "Residentes", "", 0.5, 3, 1, "", 0, 0, 0);
        helper().getServicioDao().create(main);
        helper().getServicioDao().create(extra);
        ServicioPoi link = new ServicioPoi(zone, main, 0);
        helper().getServicioPoiDao().create(link);
        helper().getDependencieDao().create(new Dependencie(link, extra));
        // Read back by its id so the link's dependencies are loaded from the database, which now
        // holds the Dependencie row made just above.
        link = helper().getServicioPoiDao().queryForId(link.get_id());

        // The CurrentPayment is stored and restored whole: the poi id 7 and the dependency's
        // service S2 must both survive the round trip.
        prefs.saveCurrentPayment(new CurrentPayment(true, "1234", null, zone.getAutoId(), zone.getId(), "S1", "1234ABC",
                null, null, null, null, new ArrayList<Quotation>(), null, link.getDependencies()));
        CurrentPayment saved = prefs.getCurrentPayment();
        assertEquals(Integer.valueOf(7), saved.getPoiId());
        assertEquals("S2", saved.getDependencies().iterator().next().getDependencie().get_id());

        // clearData puts the finished flag back to its default true even after it was set false.
        prefs.savePaymentFinished(false);
        prefs.clearData();
        assertTrue(prefs.getPaymentFinished());
    }

    @Test
    public void anAccountSubscriptionKeepsItsPeriod() throws Exception {
        // Date.equals compares milliseconds, so both dates must be kept to the millisecond.
        Date start = new Date(1700000000000L);
        Date end = new Date(1702592000000L);
        Dao<AccountSubcripcion, Long> dao = helper().getDao(AccountSubcripcion.class);
        dao.create(new AccountSubcripcion(5L, "1234ABC", "", null, start, end));
        AccountSubcripcion read = dao.queryForId(5L);
        assertEquals(start, read.getStart());
        assertEquals(end, read.getTimeOut());
    }

    @Test
    public void categoriesAreReadFromTheCommaList() {
        // The 12 here is the category isCategory looks for; whole numbers are compared, so "1,2"
        // misses 12 although both digits occur, and a null list gives false rather than an
        // exception.
        Poi onstreet = new Poi(1, "Centro", "", null, 0, 0, 1, 12, null);
        assertTrue(Funciones.isCategory("3, 12", onstreet));
        assertFalse(Funciones.isCategory("1,2", onstreet));
        assertFalse(Funciones.isCategory(null, onstreet));
        assertEquals(Arrays.asList(3, 12), Funciones.strToListInteger("3, 12,"));
    }

    @Test
    public void theZoneUnderAPointIsTheOneWhoseAreaHoldsIt() {
        Poi parent = new Poi(1, "Centro", "", null, 0, 0, 1, 1, null);
        Poi area = new Poi(2, "Calle Mayor", "", null, 0, 0, 1, 0, parent);
        // A 10 by 10 square from (0,0): (5,5) lies inside and (5,11) one unit above its top edge.
        CustomPolygon square = CustomPolygon.Builder().addVertex(new Point(0, 0)).addVertex(new Point(0, 10))
                .addVertex(new Point(10, 10)).addVertex(new Point(10, 0)).build();
        square.setTag(area);
        // getContentPoiInPolygon searches the polygons saved here and returns the Poi held in the
        // tag of the one containing the point.
        Utils.saveMapPolygons(new ArrayList<>(Collections.singletonList(square)));

        assertTrue(square.contains(new Point(5, 5)));
        assertFalse(square.contains(new Point(5, 11)));
        // a sub-zone belongs to its parent's category
        assertEquals(area, Utils.getContentPoiInPolygon(new Point(5, 5), "1"));
        assertNull(Utils.getContentPoiInPolygon(new Point(5, 5), "2"));
        assertNull(Utils.getContentPoiInPolygon(new Point(15, 5), "1"));
    }

    @Test
    public void theZoneKeyMeetsEveryQueryThatTheScreensRun() throws Exception {
        Poi zone = new Poi(31, "Puerto", "", null, 0, 0, 1, 2, null);
        helper().getPoiDao().create(zone);
        helper().getPoiDao().create(new Poi(32, "Muelle", "", null, 0, 0, 1, 2, zone));
        helper().getPoiCategoryDao().create(new PoiCategory(2, zone));
        Servicio servicio = new Servicio("P1", "Parking", "", 1, 20, 1, "", 0, 0, 0);
        helper().getServicioDao().create(servicio);
        helper().getServicioPoiDao().create(new ServicioPoi(zone, servicio, 1));

        // the "poi" extra carries getId(); the screens look the zone up by it and by getAutoId()
        assertEquals(zone, helper().getPoiDao().queryForId(zone.getId() + ""));
        assertEquals(zone, helper().getPoiDao().queryForId(zone.getAutoId() + ""));
        assertEquals(1, helper().getServicioPoiDao().queryForEq("poi__id", zone.getAutoId()).size());
        assertEquals("Muelle", helper().getPoiDao().queryForId("31").getSubpois().iterator().next().getNombre());

        // PagoSare: zones of the chosen categories that have a prepaid service
        QueryBuilder<PoiCategory, Integer> categories = helper().getPoiCategoryDao().queryBuilder();
        categories.where().in("catId", Collections.singletonList(2));
        QueryBuilder<Servicio, String> prepaid = helper().getServicioDao().queryBuilder();
        prepaid.where().eq("prepaid", 1);
        QueryBuilder<ServicioPoi, Integer> links = helper().getServicioPoiDao().queryBuilder();
        links.join(prepaid);
        // The zone comes back once: it has category 2 and a link to P1, which passes the prepaid
        // filter; Muelle has no category row or service link made here.
        List<Poi> pois = helper().getPoiDao().queryBuilder().join(categories).join(links).query();
        assertEquals(Collections.singletonList(zone), pois);
    }

    @Test
    public void theLocalKeyOpensOnlyWithItsPin() throws Exception {
        byte[] localKey = Funciones.SecureRandom();
        byte[] iv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        // The random key is encrypted with a key derived from PIN 4321 and a fixed IV, giving the
        // kept text that getSecureRandom opens.
        String kept = AES.CBCencrypt(Funciones.kdf_pin_dev("4321"), iv, "ZeroBytePadding", localKey);

        assertArrayEquals(localKey, Utils.getSecureRandom("4321", kept));
        // A wrong PIN gives other bytes rather than an exception, so the check compares them as
        // strings.
        assertNotEquals(new String(localKey), new String(Utils.getSecureRandom("1111", kept)));
    }
}
