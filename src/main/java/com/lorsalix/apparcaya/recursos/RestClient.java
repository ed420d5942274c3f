/*
 * Builds each web-service request as a query string, sends it through call to the URL in
 * R.string.ws_server_url, and wraps the answer in a ResultWs. The public methods add their
 * parameters, then turn the JSON Result into what callers read (Quotation, Ticket lists,
 * ResponseCuenta and so on), giving code -889 when that conversion throws. ListCatalogue fills the
 * database and the static category and setting fields that the lookups in other calls depend on.
 * The static device and user ids feed formarCadenaWS, so their values at call time are what gets
 * sent.
 */
package com.lorsalix.apparcaya.recursos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.model.Equipo;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.google.gson.Gson;

/**
 * The client of the web service. Every call is a GET of "?method=NAME&..." on the one server that
 * the setting R.string.ws_server_url names (the callers' own hosts are replaced by it). The server
 * answers {"ErrorCode": n, "ErrorText": "...", "Result": ...}; each call hands back a ResultWs with
 * that code and text and the result in the type that its callers read.
 */
public class RestClient {

	/**
	 * Funciones.GetSigned and WsKey256 both include this value, so every signature and the
	 * web-service key depend on it.
	 */
	public static final String SEED = "ApparcaYa-ws-2024";
	/**
	 * Default that readConfig replaces when the configuration carries time_zone.
	 */
	public static String TIME_ZONE = "Europe/Madrid";

	/** Comma-separated category ids of each kind of zone, from the catalogue. */
	public static String onstreet_categories;
	/**
	 * These stay null until readConfig runs; Funciones.isCategory returns false for null, so
	 * before the catalogue loads every zone gets the default pin.
	 */
	public static String offstreet_categories;
	public static String booking_categories;
	public static String complaint_categories;

	/**
	 * Sent with every call by formarCadenaWS; an empty value still goes out as an empty parameter.
	 */
	public static String deviceID = "";
	/**
	 * Replaced by RequestUID when the server grants an id.
	 */
	public static String UID = "";
	public static String suscriberID = "";

	/** How long before its end a ticket turns orange and warns, in milliseconds. */
	public static long time_tiquet_naranja = 10 * 60 * 1000;
	/** How near a zone's area the centre of the map must be for its notice, in metres. */
	public static float notice_polygon_distance = 50;
	/**
	 * Stays empty until readConfig runs, and also when the configuration has no such key.
	 */
	public static String registration_number_regex = "";

	/**
	 * ListCatalogue sets the first two only after everything is stored; a failed load leaves them
	 * as they were.
	 */
	public static boolean listservicesRealizado = false;
	public static boolean listRoutesRealizado = false;
	public static boolean listSubscriptionsRealizado = false;
	public static boolean listPoisAuxCanRun = true;
	public static boolean isApkRunning = false;

	/**
	 * Action of the broadcast that ListCatalogue sends once the database holds the new catalogue.
	 */
	public static final String BROADCAS_LISTSERVICESFINALIZADO = "BROADCAS_LISTSERVICESFINALIZADO";

	/**
	 * Milliseconds, applied separately to connecting and to each read, so one call can take longer
	 * than this in total.
	 */
	private static final int TIMEOUT = 15000;

	/** What every call carries after its own parameters: the device, the user and the session. */
	public static String formarCadenaWS(Context context) {
		// Reads the saved session at call time, so the parameters carry whoever is logged in right
		// now.
		return formarCadenaWS(context, ApplicationPreferences.getInstance().getUserAccountSession());
	}

	/** The same, with a session that the caller read before the preferences were emptied (log out). */
	public static String formarCadenaWS(Context context, String accountSession) {
		// encode turns a null value into an empty one, so all four parameters are always present.
		return "&DeviceID=" + encode(deviceID) + "&UID=" + encode(UID)
				+ "&AccountSession=" + encode(accountSession) + "&Lang=es";
	}

	// ------------------------------------------------------------------ the catalogue

	/**
	 * Loads the catalogue into the database: the settings and categories, the zones with their
	 * sub-zones and areas, the services and their links, the routes and the payment-method servers.
	 * Then it sets the flags and tells the screens that wait for it.
	 */
	public static ResultWs ListCatalogue(Context context) {
		// The configuration is fetched first and the catalogue only after it succeeds; nothing is
		// stored unless both answer with code 0.
		ResultWs config = call(context, "method=AppConfig");
		if (config.getErrorCode() != 0) {
			return config;
		}
		ResultWs catalogue = call(context, "method=ListCatalogue");
		if (catalogue.getErrorCode() != 0) {
			return catalogue;
		}
		try {
			// The configuration is applied before storing, so the category fields are already set
			// when screens react to the broadcast.
			readConfig((JSONObject) config.getResultado());
			storeCatalogue(context, (JSONObject) catalogue.getResultado());
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or database error becomes code -889; the flags are not set and no
			// broadcast goes out.
			return result("", -889, null, "ListCatalogue", e.toString());
		}
		listservicesRealizado = true;
		listRoutesRealizado = true;
		context.sendBroadcast(new Intent(BROADCAS_LISTSERVICESFINALIZADO));
		return result("", 0, Boolean.TRUE, "ListCatalogue", "");
	}

	private static void readConfig(JSONObject config) {
		JSONObject categories = config.optJSONObject("categories");
		onstreet_categories = categories.optString("onstreet");
		offstreet_categories = categories.optString("offstreet");
		booking_categories = categories.optString("booking");
		complaint_categories = categories.optString("complaint");
		TIME_ZONE = config.optString("time_zone", TIME_ZONE);
		time_tiquet_naranja = config.optLong("time_tiquet_naranja", time_tiquet_naranja);
		notice_polygon_distance = (float) config.optDouble("notice_polygon_distance", notice_polygon_distance);
		registration_number_regex = config.optString("registration_number_regex", "");
		// Values go to the preferences as text; the fallbacks "1" and "null" are what gets saved
		// when a key is missing.
		ApplicationPreferences.getInstance().saveConfig(config.optString("main_map_float_buttons", "1"),
				config.optString("reserv_url", "null"), config.optString("onstreet_url", "null"),
				config.optString("show_account_balance", "1"));
	}

	private static void storeCatalogue(Context context, final JSONObject catalogue) throws Exception {
		final DatabaseHelper helper = ((AnalyticsApplication) context.getApplicationContext()).getHelper();
		// callBatchTasks runs the whole load as one batch on the DAO's connection rather than as
		// separate calls.
		helper.getPoiDao().callBatchTasks(() -> {
			// the links have generated ids: they are loaded anew each time
			for (Class<?> links : new Class<?>[]{PoiCategory.class, ServicioPoi.class, ServicioMDP.class, Dependencie.class}) {
				TableUtils.clearTable(helper.getConnectionSource(), links);
			}
			// Zones, services, routes, servers and teams are not cleared; createOrUpdate
			// overwrites rows with the same key and leaves others in place.
			Dao<Poi, String> poiDao = helper.getPoiDao();
			JSONArray zones = catalogue.getJSONArray("zones");
			for (int i = 0; i < zones.length(); i++) {
				JSONObject zone = zones.getJSONObject(i);
				// A parent is found only if it was stored earlier, in a past load or earlier in
				// this array; otherwise padre stays null, so parents must come before their
				// children.
				Poi padre = zone.has("parent") ? poiDao.queryForId(zone.getString("parent")) : null;
				// located defaults to 1, so a zone without it counts as placed on the map.
				Poi poi = new Poi(zone.getInt("id"), zone.getString("name"), zone.optString("description"),
						zone.has("url") ? zone.getString("url") : null, zone.optDouble("lat"), zone.optDouble("lng"),
						zone.optInt("located", 1), zone.optInt("category"), padre);
				poiDao.createOrUpdate(poi);
				helper.getPoiCategoryDao().create(new PoiCategory(zone.optInt("category"), poi));
				JSONObject fields = zone.optJSONObject("fields");
				// fields may be absent; the null iterator ends the loop at once.
				for (Iterator<String> keys = fields == null ? null : fields.keys(); keys != null && keys.hasNext(); ) {
					String key = keys.next();
					helper.getCampoAuxiliarDao().createOrUpdate(new CampoAuxiliar(poi, key, fields.getString(key), ""));
				}
				JSONArray images = zone.optJSONArray("images");
				for (int j = 0; images != null && j < images.length(); j++) {
					Image image = new Image();
					// The stored image id is the server setting's URL with the catalogue's path
					// appended.
					image.setImageID(serverUrl(context) + images.getString(j));
					image.setPoi(poi);
					helper.getImageDao().createOrUpdate(image);
				}
			}
			JSONArray services = catalogue.getJSONArray("services");
			for (int i = 0; i < services.length(); i++) {
				JSONObject s = services.getJSONObject(i);
				Servicio servicio = new Servicio(s.getString("id"), s.getString("name"), s.optString("description"),
						s.optDouble("min"), s.optDouble("max"), s.optInt("prepaid"), s.optString("idExtern"),
						s.optInt("letStop"), s.optInt("selectorType"), s.optInt("allowPromocodes"));
				helper.getServicioDao().createOrUpdate(servicio);
				JSONArray zonesOf = s.getJSONArray("zones");
				for (int j = 0; j < zonesOf.length(); j++) {
					// One link row per zone offering the service; fixed is read from the service,
					// so all its links get the same value.
					ServicioPoi link = new ServicioPoi(poiDao.queryForId(zonesOf.getString(j)), servicio, s.optInt("fixed"));
					helper.getServicioPoiDao().create(link);
				}
				JSONArray mdps = s.getJSONArray("mdps");
				for (int j = 0; j < mdps.length(); j++) {
					// Only the server id is known here; the full server records are written
					// further down from the catalogue's mdps list.
					helper.getServicioMDPDao().create(new ServicioMDP(new MDPServer(mdps.getString(j)), servicio));
				}
			}
			// This second pass runs once every service row exists and attaches each dependency to
			// every zone link of its service: a service in 3 zones with 2 dependencies gives 6
			// rows.
			for (int i = 0; i < services.length(); i++) {
				JSONObject s = services.getJSONObject(i);
				JSONArray dependencies = s.optJSONArray("dependencies");
				for (int j = 0; dependencies != null && j < dependencies.length(); j++) {
					for (ServicioPoi link : helper.getServicioPoiDao().queryForEq("servicio__id", s.getString("id"))) {
						helper.getDependencieDao().create(new Dependencie(link, new Servicio(dependencies.getString(j))));
					}
				}
			}
			JSONArray routes = catalogue.getJSONArray("routes");
			for (int i = 0; i < routes.length(); i++) {
				JSONObject r = routes.getJSONObject(i);
				Route route = new Route(r.getInt("category"), null, r.getString("id"), r.getString("name"));
				helper.getRouteDao().createOrUpdate(route);
				JSONArray zonesOf = r.getJSONArray("zones");
				for (int j = 0; j < zonesOf.length(); j++) {
					// PoiRoute rows go through createOrUpdate, and PoiRoute is not among the
					// tables cleared at the start.
					helper.getPoiRouteDao().createOrUpdate(new PoiRoute(route, poiDao.queryForId(zonesOf.getString(j))));
				}
			}
			for (MDPServer server : mdpServers(catalogue.getJSONArray("mdps"))) {
				helper.getMDPServerDao().createOrUpdate(server);
			}
			// teams is optional; without it no Equipo rows change.
			JSONArray teams = catalogue.optJSONArray("teams");
			for (int i = 0; teams != null && i < teams.length(); i++) {
				helper.getEquipoDao().createOrUpdate(new Equipo(teams.getJSONObject(i).getInt("id"), teams.getJSONObject(i).getString("name")));
			}
			// The callable must return a value; the batch result is not used.
			return null;
		});
	}

	/**
	 * id and name are required and throw when missing; fName and interno fall back to empty text
	 * and 0.
	 */
	private static List<MDPServer> mdpServers(JSONArray list) throws Exception {
		List<MDPServer> servers = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			servers.add(new MDPServer(m.getString("id"), m.getString("name"), m.optString("fName"), m.optInt("interno")));
		}
		return servers;
	}

	public static ResultWs ListMDP(Context context, String url) {
		// query drops the caller's host, so only the part after the ? reaches the configured
		// server.
		ResultWs r = call(context, query(url));
		if (r.getErrorCode() == 0) {
			try {
				r.setResultado(mdpServers((JSONArray) r.getResultado()));
			} catch (Exception e) {
				return result("", -889, null, "ListMDP", e.toString());
			}
		}
		return r;
	}

	/** The fields that a payment method asks for: rows of [name, type, hint, "0" when masked]. */
	public static ResultWs GetParamsMDP(Context context, String url) {
		ResultWs r = call(context, query(url));
		if (r.getErrorCode() == 0) {
			JSONArray rows = (JSONArray) r.getResultado();
			// Each row keeps its own length, so params is a jagged array.
			String[][] params = new String[rows.length()][];
			for (int i = 0; i < rows.length(); i++) {
				JSONArray row = rows.optJSONArray(i);
				params[i] = new String[row.length()];
				for (int j = 0; j < row.length(); j++) {
					params[i][j] = row.optString(j);
				}
			}
			r.setResultado(params);
		}
		return r;
	}

	/** Tokenizes a payment method; the token, or null when the server refuses it. */
	public static String MetodoWrite(Context context, String url) {
		ResultWs r = call(context, query(url));
		// Any non-zero code, including the 500 of an unreachable server, or a missing result gives
		// null.
		return r.getErrorCode() == 0 && r.getResultado() != null ? r.getResultado().toString() : null;
	}

	// ------------------------------------------------------------------ quotations and payments

	/** A quotation for an amount (null: the service's minimum) in a zone. */
	public static ResultWs ServiceQuotation(Context context, String serviceId, Double amount, String plate, int poiId,
			int poiSecId, String mdpServerId, String ticketIdExtern, int parentQuotationId, String promoCode) {
		// A null amount leaves out Amount; opt also leaves out null optional values, while the ids
		// and the plate are always sent.
		return quotation(context, "&Service=" + encode(serviceId) + (amount == null ? "" : "&Amount=" + amount)
				+ "&registration_number=" + encode(plate) + "&Poi=" + poiId + "&PoiSec=" + poiSecId
				+ "&MDP=" + encode(mdpServerId) + opt("IDExtern", ticketIdExtern)
				+ "&ParentQuotationID=" + parentQuotationId + opt("PromoCode", promoCode));
	}

	/** A quotation for a booking from start to end. */
	public static ResultWs ServiceQuotation(Context context, Date start, Date end, String serviceId, Double amount,
			String plate, int poiId, int poiSecId, String mdpServerId, String ticketIdExtern, int parentQuotationId,
			String promoCode) {
		// Dates travel as Unix seconds: a getTime() of 90000 ms is sent as 90.
		return quotation(context, "&StartTime=" + start.getTime() / 1000 + "&FinalTime=" + end.getTime() / 1000
				+ "&Service=" + encode(serviceId) + (amount == null ? "" : "&Amount=" + amount)
				+ "&registration_number=" + encode(plate) + "&Poi=" + poiId + "&PoiSec=" + poiSecId
				+ "&MDP=" + encode(mdpServerId) + opt("IDExtern", ticketIdExtern)
				+ "&ParentQuotationID=" + parentQuotationId + opt("PromoCode", promoCode));
	}

	/** A quotation for stopping or renewing a title. */
	public static ResultWs ServiceQuotation(Context context, String serviceId, String quotationId, String titleId,
			String plate, int zoneId, int locationId, String mdpServerId, String nticket, int parentQuotationId,
			String promoCode) {
		return quotation(context, "&Service=" + encode(serviceId) + opt("QuotationID", quotationId)
				+ opt("Title", titleId) + "&registration_number=" + encode(plate) + "&Poi=" + zoneId
				+ "&PoiSec=" + locationId + "&MDP=" + encode(mdpServerId) + opt("IDExtern", nticket)
				+ "&ParentQuotationID=" + parentQuotationId + opt("PromoCode", promoCode));
	}

	/** A quotation for a subscription. */
	public static ResultWs ServiceQuotation(Context context, String plate, String mdpServerId, int subscriptionId,
			String promoCode) {
		// Only the plate, payment method, subscription and promo code are sent; no zone or
		// service.
		return quotation(context, "&registration_number=" + encode(plate) + "&MDP=" + encode(mdpServerId)
				+ "&Subscription=" + subscriptionId + opt("PromoCode", promoCode));
	}

	/** The same quotation for another amount (mode 1: the maximum, with its stretches). */
	public static ResultWs ServiceRequote(Context context, int quotationId, double amount, String promoCode,
			String action, int mode) {
		// Sends the existing QuotationID with the new Amount and Mode; the answer is parsed like
		// any other quotation.
		ResultWs r = call(context, "method=Service_Requote&QuotationID=" + quotationId + "&Amount=" + amount
				+ opt("PromoCode", promoCode) + opt("Action", action) + "&Mode=" + mode + formarCadenaWS(context));
		return asQuotation(r);
	}

	private static ResultWs quotation(Context context, String params) {
		return asQuotation(call(context, "method=Service_Quotation" + params + formarCadenaWS(context)));
	}

	/**
	 * The raw JSON is replaced by a Quotation only on code 0; other codes pass through untouched.
	 */
	private static ResultWs asQuotation(ResultWs r) {
		if (r.getErrorCode() == 0) {
			try {
				r.setResultado(toQuotation((JSONObject) r.getResultado()));
			} catch (Exception e) {
				return result("", -889, null, "Service_Quotation", e.toString());
			}
		}
		return r;
	}

	static Quotation toQuotation(JSONObject q) throws Exception {
		// Each entry is an object with optional string and double members: {"tariffAmount":
		// {"double": 1.5}} gives a null string and 1.5.
		HashMap<String, ExtraInfo> extra = new HashMap<>();
		JSONObject info = q.optJSONObject("ExtraInfo");
		for (Iterator<String> keys = info == null ? null : info.keys(); keys != null && keys.hasNext(); ) {
			String key = keys.next();
			JSONObject value = info.getJSONObject(key);
			extra.put(key, new ExtraInfo(value.optString("string", null), value.optDouble("double", 0)));
		}
		ArrayList<CostStretch> stretches = new ArrayList<>();
		JSONArray list = q.optJSONArray("CostStretch");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject s = list.getJSONObject(i);
			// TimeOut arrives in seconds and is multiplied by 1000 for Date.
			stretches.add(new CostStretch(new Date(s.getLong("TimeOut") * 1000), s.getDouble("Amount"), s.getInt("AcumulatedTime")));
		}
		// Without an action member a default Action is used, so the Quotation always holds one.
		Action action = q.has("action") ? new Gson().fromJson(q.getJSONObject("action").toString(), Action.class) : new Action();
		// Amount, StartTime, FinalTime and QuotationID are required and throw when missing, which
		// asQuotation turns into -889; the other values default to 0.
		return new Quotation(q.getDouble("Amount"), new Date(q.getLong("StartTime") * 1000),
				new Date(q.getLong("FinalTime") * 1000), q.optLong("Expire"), q.optLong("ExpireTimestamp"),
				q.getInt("QuotationID"), q.optDouble("ComAmount", 0), q.optDouble("MinComAmount", 0),
				q.optDouble("PercentComAmount", 0), q.optDouble("Discount", 0), q.optDouble("NettAmount", 0),
				q.optDouble("MaxAmount", 0), q.optDouble("MinAmount", 0), q.optInt("SuggestedMaxTime"), extra,
				stretches, action, q.optDouble("ServiceAmount", 0));
	}

	/** Pay, stop, top up, subscribe: the server's answer as it comes (Response, Error, Title, action...). */
	public static ResultWs Service_GetPay(Context context, String url) {
		return call(context, query(url));
	}

	/** A balance, as [code, message, balance]. */
	public static ResultWs Service_GetBalance(Context context, String url) {
		ResultWs r = call(context, query(url));
		if (r.getErrorCode() == 0) {
			JSONObject b = (JSONObject) r.getResultado();
			// The order is fixed: index 0 is the response, 1 the error text, 2 the balance, each
			// "" when missing.
			Vector<String> v = new Vector<>();
			v.add(b.optString("Response"));
			v.add(b.optString("Error"));
			v.add(b.optString("Balance"));
			r.setResultado(v);
		}
		return r;
	}

	/** The account's titles, one page, as tickets. */
	public static ResultWs ListTitles(Context context, String params) {
		ResultWs r = call(context, "method=ListTitles" + params + formarCadenaWS(context));
		if (r.getErrorCode() != 0) {
			return r;
		}
		try {
			DatabaseHelper helper = ((AnalyticsApplication) context.getApplicationContext()).getHelper();
			JSONArray titles = (JSONArray) r.getResultado();
			Collection<Ticket> tickets = new ArrayList<>();
			for (int i = 0; i < titles.length(); i++) {
				JSONObject t = titles.getJSONObject(i);
				// Zones and services are looked up in the catalogue tables, so ids that aren't
				// stored give null.
				Poi zona = helper.getPoiDao().queryForId(t.getString("Zone"));
				Poi ubicacion = t.has("Location") ? helper.getPoiDao().queryForId(t.getString("Location")) : null;
				// the colour is the vehicle's, when it is one of the user's
				List<Vehiculo> vehiculo = helper.getVehiculoDao().queryForEq("matricula", t.optString("registration_number"));
				// the titles of its dependent services, paid with it
				ArrayList<Integer> quotationIds = new ArrayList<>();
				ArrayList<String> titleIds = new ArrayList<>(), serviceIds = new ArrayList<>();
				JSONArray additional = t.optJSONArray("Additional");
				// The three lists are filled in step, so index j in each describes the same
				// additional title.
				for (int j = 0; additional != null && j < additional.length(); j++) {
					JSONObject a = additional.getJSONObject(j);
					quotationIds.add(a.optInt("QuotationID"));
					titleIds.add(a.getString("Title"));
					serviceIds.add(a.getString("Service"));
				}
				// Ids are the position in this page plus one, so they restart at 1 on every call;
				// the colour is the first saved vehicle with the same plate, or empty.
				Ticket ticket = new Ticket((long) (i + 1), t.optBoolean("Notices", true), zona, ubicacion,
						t.getDouble("Amount"), new Date(t.getLong("StartTime") * 1000),
						new Date(t.getLong("FinalTime") * 1000), helper.getServicioDao().queryForId(t.getString("Service")),
						t.optString("registration_number"), vehiculo.isEmpty() ? "" : vehiculo.get(0).getColor(), t.optString("IDExtern", null),
						t.getString("Title"), t.optString("QuotationID"), t.optString("MDP"), t.optBoolean("LetStop"),
						quotationIds, titleIds, serviceIds);
				tickets.add(ticket);
			}
			r.setResultado(tickets);
		} catch (Exception e) {
			return result("", -889, null, "ListTitles", e.toString());
		}
		return r;
	}

	// ------------------------------------------------------------------ subscriptions

	public static ResultWs ListSubscriptions(Context context) {
		ResultWs r = call(context, "method=ListSubscriptions" + formarCadenaWS(context));
		if (r.getErrorCode() != 0) {
			return r;
		}
		try {
			DatabaseHelper helper = ((AnalyticsApplication) context.getApplicationContext()).getHelper();
			JSONArray list = (JSONArray) r.getResultado();
			Collection<Subcripcion> subscriptions = new ArrayList<>();
			for (int i = 0; i < list.length(); i++) {
				subscriptions.add(toSubcripcion(helper, list.getJSONObject(i)));
			}
			r.setResultado(subscriptions);
		} catch (Exception e) {
			return result("", -889, null, "ListSubscriptions", e.toString());
		}
		return r;
	}

	private static Subcripcion toSubcripcion(DatabaseHelper helper, JSONObject s) throws Exception {
		ArrayList<String> params = new ArrayList<>();
		JSONArray p = s.optJSONArray("params");
		// params keeps the server's order.
		for (int j = 0; p != null && j < p.length(); j++) {
			params.add(p.getString(j));
		}
		return new Subcripcion(s.getLong("id"), s.getString("name"), s.optString("description"),
				s.optString("conditions"), helper.getPoiDao().queryForId(s.optString("zone")),
				helper.getServicioDao().queryForId(s.optString("service")), params);
	}

	public static ResultWs ListAccountSubscriptions(Context context, String url) {
		ResultWs r = call(context, query(url));
		if (r.getErrorCode() != 0) {
			return r;
		}
		try {
			DatabaseHelper helper = ((AnalyticsApplication) context.getApplicationContext()).getHelper();
			JSONArray list = (JSONArray) r.getResultado();
			List<AccountSubcripcion> subscriptions = new ArrayList<>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject a = list.getJSONObject(i);
				// The nested subscription goes through the same toSubcripcion as
				// ListSubscriptions; the times arrive in seconds.
				subscriptions.add(new AccountSubcripcion(a.getLong("id"), a.getString("registration_number"),
						a.optString("IDExtern"), toSubcripcion(helper, a.getJSONObject("subscription")),
						new Date(a.getLong("StartTime") * 1000), new Date(a.getLong("FinalTime") * 1000)));
			}
			r.setResultado(subscriptions);
		} catch (Exception e) {
			return result("", -889, null, "ListAccountSubscriptions", e.toString());
		}
		return r;
	}

	// ------------------------------------------------------------------ accounts

	/** An account call (create, register, log in by password, set or recover the password, check): a ResponseCuenta. */
	public static ResultWs CustomerCreate(Context context, String url) {
		return asCuenta(call(context, query(url)));
	}

	public static ResultWs CustomerAccountActivate(Context context, String url) {
		return asCuenta(call(context, query(url)));
	}

	private static ResultWs asCuenta(ResultWs r) {
		if (r.getErrorCode() == 0) {
			JSONObject c = (JSONObject) r.getResultado();
			// Response defaults to 0, and Error and AccountSession to empty text, when the server
			// omits them.
			r.setResultado(new ResponseCuenta(c.optInt("Response"), c.optString("Error"), c.optString("AccountSession")));
		}
		return r;
	}

	public static ResultWs CustomerAccountLoginBySession(Context context, String url) {
		return asLogin(call(context, query(url)));
	}

	public static ResultWs CustomerAccountLoginByMdp(Context context, String url) {
		return asLogin(call(context, query(url)));
	}

	private static ResultWs asLogin(ResultWs r) {
		if (r.getErrorCode() == 0) {
			// Gson maps the Result's JSON text by field name, so its members must match the fields
			// of ResponseAccountLogin.
			r.setResultado(new Gson().fromJson(r.getResultado().toString(), ResponseAccountLogin.class));
		}
		return r;
	}

	public static ResultWs CustomerAccountLogout(Context context, String url) {
		ResultWs r = call(context, query(url));
		if (r.getErrorCode() == 0) {
			r.setResultado(new ResponseSimple(((JSONObject) r.getResultado()).optInt("Response")));
		}
		return r;
	}

	/** Checks a password token: {code, message, data{email}}. */
	public static ResultWs validateToken(Context context, String token) {
		return call(context, "method=ValidateToken&Token=" + encode(token) + formarCadenaWS(context));
	}

	/** Asks the server for a new user id (UID) for this device; true when it was given. */
	public static ResultWs RequestUID(Context context, int retry) {
		ResultWs r = call(context, "method=RequestUID&Retry=" + retry + formarCadenaWS(context));
		if (r.getErrorCode() == 0) {
			// The static UID changes here even when the answer is empty, and every later
			// formarCadenaWS sends it; the result is true only for a non-empty id.
			UID = ((JSONObject) r.getResultado()).optString("UID");
			r.setResultado(!UID.isEmpty());
		} else {
			// A failed call leaves UID as it was.
			r.setResultado(Boolean.FALSE);
		}
		return r;
	}

	/** Sends the device's push token. */
	public static ResultWs UpdateUIToken(Context context, String token) {
		return call(context, "method=UpdateUIToken&Token=" + encode(token) + formarCadenaWS(context));
	}

	// ------------------------------------------------------------------ transport

	private static String serverUrl(Context context) {
		return context.getString(R.string.ws_server_url);
	}

	/** The query of a caller's full URL ("https://host/?method=X&..."), which goes to the one server. */
	private static String query(String url) {
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(q + 1);
	}

	private static String opt(String name, String value) {
		// A null value drops the whole parameter, while an empty string still sends "&name=".
		return value == null ? "" : "&" + name + "=" + encode(value);
	}

	private static String encode(String value) {
		try {
			// null is sent as an empty value; UTF-8 is always supported, so the catch only
			// satisfies the checked exception.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static ResultWs result(String error, int code, Object result, String method, String debug) {
		// For results that came from no HTTP exchange, so URL, query and status stay empty.
		return new ResultWs(error, code, result, "RestClient", method, "", "", debug, 0, "", "");
	}

	/** One call: the answer's code, text and result; 500 when the server can't be reached. */
	static ResultWs call(Context context, String query) {
		// The method name is read back from the query for the ResultWs: "method=ListTitles&..."
		// gives ListTitles.
		String method = Uri.parse("?" + query).getQueryParameter("method");
		String url = serverUrl(context) + "?" + query;
		long start = System.currentTimeMillis();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			// Statuses from 400 up carry their body on the error stream, which may be null; the
			// loop then reads nothing.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which stops the loop.
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			String text = body.toString("UTF-8");
			// Any status other than 200 becomes code 500, with the body as the error text and the
			// HTTP status in the last field.
			if (status != 200) {
				return new ResultWs(text, 500, null, "RestClient", method, url, query, text,
						(int) (System.currentTimeMillis() - start), "", String.valueOf(status));
			}
			// A missing ErrorCode reads as 0 and counts as success; a JSON null Result becomes a
			// Java null.
			JSONObject answer = new JSONObject(text);
			Object res = answer.opt("Result");
			return new ResultWs(answer.optString("ErrorText"), answer.optInt("ErrorCode"), res == JSONObject.NULL ? null : res,
					"RestClient", method, url, query, text, (int) (System.currentTimeMillis() - start), "", "200");
		} catch (Exception e) {
			// Timeouts, network errors and a body that isn't JSON all end here with code 500 and
			// the generic connection message.
			return new ResultWs(context.getString(R.string.fallo_conexion_1), 500, null, "RestClient", method, url, query,
					e.toString(), (int) (System.currentTimeMillis() - start), "", "");
		} finally {
			if (connection != null) {
				// Runs on every path, including the early return for a non-200 status.
				connection.disconnect();
			}
		}
	}
}
