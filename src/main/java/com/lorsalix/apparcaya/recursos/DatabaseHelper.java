/*
 * Opens the app's SQLite file through OrmLite and keeps its schema in step with the classes listed
 * in TABLES. On first creation each listed class gets a table. When the stored version differs
 * from DATABASE_VERSION, every listed table is dropped and rebuilt through onCreate, so all rows
 * are lost on an upgrade. The typed getters hand out OrmLite DAOs, which RestClient and the
 * screens use to read and write rows.
 */
package com.lorsalix.apparcaya.recursos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorsalix.apparcaya.data.model.Equipo;

import java.sql.SQLException;

/**
 * The app's database: one table an entity, created on first use and made anew on an upgrade
 * (the catalogue comes back from the web service; the user's data is fetched again).
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "apparcaya.db";
	/**
	 * Raising this number makes the platform call onUpgrade on the next open, which wipes and
	 * recreates every table in TABLES.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Both onCreate and onUpgrade walk this array in order; a class left out of it gets no table
	 * here.
	 */
	private static final Class<?>[] TABLES = {Poi.class, PoiCategory.class, CampoAuxiliar.class, Image.class,
			Route.class, PoiRoute.class, Servicio.class, ServicioPoi.class, Dependencie.class, ServicioMDP.class,
			MDPServer.class, MDPUsuario.class, Vehiculo.class, Equipo.class, Ticket.class, Subcripcion.class,
			AccountSubcripcion.class};

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				// The if-not-exists form lets this run over a file where some tables already exist
				// without failing.
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			// onCreate can't throw SQLException, so a failure is rethrown unchecked and opening
			// the database fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true flag ignores errors, so a table that never existed does not stop the
				// rest from being dropped.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// Rebuilding after the drop leaves the same empty schema as a fresh install.
		onCreate(database, connectionSource);
	}

	public Dao<Poi, String> getPoiDao() throws SQLException {
		return getDao(Poi.class);
	}

	public Dao<PoiCategory, Integer> getPoiCategoryDao() throws SQLException {
		return getDao(PoiCategory.class);
	}

	public Dao<CampoAuxiliar, String> getCampoAuxiliarDao() throws SQLException {
		return getDao(CampoAuxiliar.class);
	}

	public Dao<Image, String> getImageDao() throws SQLException {
		return getDao(Image.class);
	}

	public Dao<Route, String> getRouteDao() throws SQLException {
		return getDao(Route.class);
	}

	public Dao<PoiRoute, String> getPoiRouteDao() throws SQLException {
		return getDao(PoiRoute.class);
	}

	public Dao<Servicio, String> getServicioDao() throws SQLException {
		return getDao(Servicio.class);
	}

	public Dao<ServicioPoi, Integer> getServicioPoiDao() throws SQLException {
		return getDao(ServicioPoi.class);
	}

	public Dao<Dependencie, Integer> getDependencieDao() throws SQLException {
		return getDao(Dependencie.class);
	}

	public Dao<ServicioMDP, Integer> getServicioMDPDao() throws SQLException {
		return getDao(ServicioMDP.class);
	}

	public Dao<MDPServer, String> getMDPServerDao() throws SQLException {
		return getDao(MDPServer.class);
	}

	public Dao<MDPUsuario, Integer> getMDPUsuarioDao() throws SQLException {
		return getDao(MDPUsuario.class);
	}

	public Dao<Vehiculo, Integer> getVehiculoDao() throws SQLException {
		return getDao(Vehiculo.class);
	}

	public Dao<Equipo, Integer> getEquipoDao() throws SQLException {
		return getDao(Equipo.class);
	}

	public Dao<Ticket, Long> getTicketDao() throws SQLException {
		return getDao(Ticket.class);
	}

	public Dao<Subcripcion, Long> getSubcripcionDao() throws SQLException {
		return getDao(Subcripcion.class);
	}
}
