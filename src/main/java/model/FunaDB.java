/*
 * Stores a location-sharing app's local data in one SQLite file and maps rows to and from the
 * model objects: members, their check-ins, notifications, geofences, per-user states and a per-day
 * download marker. Each public method gets a database from the helper, runs its query or write
 * and, in most cases, closes it again before returning. Writes bind values by position and reads
 * take columns by index, so the column order in the CREATE strings, the ALTER steps in onUpgrade
 * and every getter index must stay in step. Batch writes run inside one transaction that commits
 * only if every row succeeds.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import util.TimeUtil;

public class FunaDB extends SQLiteOpenHelper
{
	private static final String TAG = "funa-db";
	
	private static final String DATABASE_NAME = "funaDB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
	 * next open. Each new step added there must be guarded by the old versions it applies to.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String TABLE_CHECKIN = "check_ins";
	private static final String TABLE_CHECKIN_DOWNLOAD = "check_ins_download";
	private static final String TABLE_MEMBERS = "member";
	private static final String TABLE_NOTIFICATION = "notification";
	private static final String TABLE_GEOFENCE = "geofence";
	private static final String TABLE_USER_STATE = "user_state";
	
	/**
	 * Insert Or Replace in add_checkins binds columns in this order, and the readers read them by
	 * index: uid 0 through country 17, then check_in_flag 18. DEFAULT 'NOT NULL' gives an omitted
	 * column the text 'NOT NULL' as its value; it adds no not-null constraint. Because the key is
	 * (uid, created), a second check-in for the same uid and the same second replaces the first.
	 */
	private static final String CHECKIN_CREATE = "CREATE TABLE " + TABLE_CHECKIN + " (uid INTEGER DEFAULT 'NOT NULL'," +
			"pid INTEGER DEFAULT 'NOT NULL', latitude DOUBLE DEFAULT 'NOT NULL', " +
			"longitude DOUBLE DEFAULT 'NOT NULL', address TEXT DEFAULT 'NOT NULL', " +
			"msg TEXT DEFAULT 'NOT NULL', accuracy INTEGER DEFAULT 'NOT NULL', " +
			"battery_level INTEGER DEFAULT 'NOT NULL', " +
			"network_signal INTEGER DEFAULT 'NOT NULL', gps_status INTEGER DEFAULT 'NOT NULL'," +
			" wifi_status INTEGER DEFAULT 'NOT NULL', created DATETIME DEFAULT 'NOT NULL'," +
			" updated DATETIME DEFAULT 'NOT NULL', route TEXT DEFAULT NULL," +
			" sublocality TEXT DEFAULT NULL, city TEXT DEFAULT NULL," +
			" state TEXT DEFAULT NULL, country TEXT DEFAULT NULL," +
			" check_in_flag INTEGER DEFAULT 0, PRIMARY KEY (uid,created))";
	
	/**
	 * The (uid, history_date) key keeps one row per pair. The third column holds the "1"/"0"
	 * completion mark that add_checkins_download writes and getCheckInDownloadStatus reads at
	 * index 2.
	 */
	private static final String CHECKIN_DOWNLOAD_CREATE = "CREATE TABLE " + TABLE_CHECKIN_DOWNLOAD + " (uid INTEGER DEFAULT 'NOT NULL'," +
			"history_date TEXT DEFAULT 'NOT NULL', latitude INTEGER 'NOT NULL', PRIMARY KEY (uid,history_date))";
	
	/**
	 * msisdn is the key, so add_members replaces any row with the same number, whatever its uid.
	 * Readers index columns 0 to 13 in this order. onUpgrade appends osType, acceptedTime and
	 * appVersion at the end in the same order, so upgraded tables keep the same indices.
	 */
	private static final String MEMBERS_CREATE = "CREATE TABLE "+ TABLE_MEMBERS + " (uid INTEGER DEFAULT 'NOT NULL'," +
			" gid INTEGER DEFAULT 'NOT NULL', fname TEXT DEFAULT 'NOT NULL', msisdn TEXT DEFAULT 'NOT NULL' PRIMARY KEY UNIQUE," +
			" pic_url TEXT DEFAULT 'NOT NULL', role INTEGER DEFAULT 'NOT NULL', nick TEXT DEFAULT 'NOT NULL'," +
			" country TEXT DEFAULT 'NOT NULL',state INTEGER DEFAULT 'NOT NULL',member_pic_url TEXT DEFAULT 'NOT NULL',sos_triggered INTEGER DEFAULT 'NOT NULL',osType INTEGER DEFAULT 1,acceptedTime DATETIME DEFAULT 'NOT NULL',appVersion TEXT DEFAULT 'NOT NULL');";
	
	/**
	 * nid autoincrements when it is omitted or inserted as NULL. The add_request_notifications
	 * variants rely on this: they pass an existing nid to overwrite a row, or NULL to create one.
	 * get_notifications joins members after these thirteen columns, so member columns start at
	 * index 13 there.
	 */
	private static final String NOTIFICATION_CREATE = "CREATE TABLE "+ TABLE_NOTIFICATION + " (nid INTEGER PRIMARY KEY AUTOINCREMENT," +
			" uid INTEGER DEFAULT 'NOT NULL', type INTEGER DEFAULT 'NOT NULL', from_member TEXT DEFAULT 'NOT NULL'," +
			" msg TEXT DEFAULT 'NOT NULL'," +
			" latitude DOUBLE DEFAULT 'NOT NULL', longitude DOUBLE DEFAULT 'NOT NULL', address TEXT DEFAULT 'NOT NULL'," +
			" created DATETIME DEFAULT 'NOT NULL', loc_timestamp DATETIME DEFAULT 'NOT NULL', allow_display INTEGER DEFAULT 'NOT NULL', read INTEGER DEFAULT 'NOT NULL', self INTEGER DEFAULT 'NOT NULL');";
	
	/**
	 * zone_id is the text key, so add_geofences overwrites a zone with the same id. Each zone
	 * stores only one pair of arrive/left alert flags.
	 */
	private static final String GEOFENCE_CREATE = "CREATE TABLE "+ TABLE_GEOFENCE + " (zone_id TEXT DEFAULT 'NOT NULL' PRIMARY KEY UNIQUE," +
			" zone_creator INTEGER DEFAULT 'NOT NULL', zone_lat DOUBLE DEFAULT 'NOT NULL', zone_long DOUBLE DEFAULT 'NOT NULL', zone_radius DOUBLE DEFAULT 'NOT NULL'," +
			" zone_address TEXT DEFAULT 'NOT NULL', zone_arrive INTEGER DEFAULT 'NOT NULL', zone_left INTEGER DEFAULT 'NOT NULL');";
	
	/**
	 * One row per uid; add_state replaces an existing row for the same uid.
	 */
	private static final String USER_STATE_CREATE = "CREATE TABLE "+ TABLE_USER_STATE + " (uid INTEGER DEFAULT 'NOT NULL' PRIMARY KEY UNIQUE," +
			" state_login INTEGER DEFAULT 'NOT NULL', state_loc_share INTEGER DEFAULT 'NOT NULL', state_loc_services INTEGER DEFAULT 'NOT NULL', state_uninstall INTEGER DEFAULT 'NOT NULL');";
	
	/**
	 * These preference files are touched only by the version-6 step of onUpgrade.
	 */
	private SharedPreferences user_prefs, loc_prefs, sampling_prefs;
	
	/**
	 * Needed to get the LocalBroadcastManager after notification writes.
	 */
	private Context mContext;
	
	public FunaDB(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		mContext = context;
		
		// The files are opened here because the helper runs onUpgrade only later, on the first
		// getWritableDatabase or getReadableDatabase call, and that step needs them.
		user_prefs = context.getSharedPreferences("Users", context.MODE_PRIVATE);
		loc_prefs = context.getSharedPreferences("location", context.MODE_PRIVATE);
		sampling_prefs = context.getSharedPreferences("sampling", context.MODE_PRIVATE);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG,"create db for new app");
		
		// Runs only when no database file exists yet. A fresh install gets the current schema at
		// once and skips onUpgrade.
		db.execSQL(CHECKIN_CREATE);
		db.execSQL(MEMBERS_CREATE);
		db.execSQL(NOTIFICATION_CREATE);
		db.execSQL(GEOFENCE_CREATE);
		db.execSQL(CHECKIN_DOWNLOAD_CREATE);
		db.execSQL(USER_STATE_CREATE);
    }
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
          int newVersion) {
		
		// Steps run in ascending order, and each is guarded by the version it starts from, so a
		// database several versions behind takes every later step in turn. For example, from
		// version 8 only the steps for 9, 10 and 11 run.
		if(oldVersion < 4)
        {
        	
        	String sql = "ALTER TABLE " + TABLE_MEMBERS + " ADD COLUMN osType INTEGER DEFAULT 1;"; 
            db.execSQL(sql);
        }
		if(oldVersion < 5)
		{
			db.execSQL(GEOFENCE_CREATE);
		}
		// Before version 6, the check-in and notification tables are dropped with their rows and
		// rebuilt from the current CREATE strings. The location and sampling preference files are
		// emptied, and location_reporting is set to true.
		if(oldVersion < 6)
		{
			String sql;
			sql = "DROP TABLE " + TABLE_CHECKIN + ";";
			db.execSQL(sql);
			sql = "DROP TABLE " + TABLE_NOTIFICATION + ";";
			db.execSQL(sql);
			db.execSQL(CHECKIN_CREATE);
			db.execSQL(NOTIFICATION_CREATE);
			db.execSQL(CHECKIN_DOWNLOAD_CREATE);
			loc_prefs.edit().clear().commit();
			sampling_prefs.edit().clear().commit();
			user_prefs.edit().putBoolean("location_reporting", true).commit();
		}
		// Equality rather than < 7: below 6 the table was just recreated with check_in_flag
		// already in it, and adding the column again would fail with a duplicate-column error.
		if(oldVersion == 6)
		{
			String sql;
			sql = "ALTER TABLE " + TABLE_CHECKIN + " ADD COLUMN check_in_flag INTEGER DEFAULT 0;"; 
            db.execSQL(sql);	
		}
		if(oldVersion < 9)
		{
			Log.d(TAG,"update db version to 9");
			String sql;
			// The default is the text 'NOT NULL', so existing members read back that text at index
			// 12 until add_members or update_member_accepted_time writes a real datetime.
			sql = "ALTER TABLE " + TABLE_MEMBERS + " ADD COLUMN acceptedTime DATETIME DEFAULT 'NOT NULL';";
			db.execSQL(sql);
		}
		if(oldVersion < 10)
		{
			Log.d(TAG,"update db version to 10");
			String sql;
			sql = "ALTER TABLE " + TABLE_MEMBERS + " ADD COLUMN appVersion  TEXT DEFAULT 'NOT NULL';";
			db.execSQL(sql);
		}
		if(oldVersion < 11)
		{
			Log.d(TAG,"update db version to 11");
			// user_state arrives with version 11. removeAll does not empty it.
			db.execSQL(USER_STATE_CREATE);
		}
    }
	
    /**
     * Empties the check-in, download, member, notification and geofence tables. user_state rows,
     * the schema and the preferences stay as they are.
     */
    public void removeAll()
    {
    	SQLiteDatabase db = getWritableDatabase();
    	String sql = "DELETE FROM " + TABLE_CHECKIN;
    	db.execSQL(sql);
    	sql = "DELETE FROM " + TABLE_CHECKIN_DOWNLOAD;
    	db.execSQL(sql);
    	sql = "DELETE FROM " + TABLE_MEMBERS;
    	db.execSQL(sql);
    	sql = "DELETE FROM " + TABLE_NOTIFICATION;
    	db.execSQL(sql);
		sql = "DELETE FROM " + TABLE_GEOFENCE;
    	db.execSQL(sql);
    	db.close();
    }	
	
    /**
     * Records whether the history for uid on date is complete. The (uid, history_date) key makes a
     * repeat call overwrite the earlier mark instead of adding a row.
     */
    public void add_checkins_download(String uid, String date, boolean completed) 
    {
		SQLiteDatabase db = getWritableDatabase();
		
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_CHECKIN_DOWNLOAD + " values (?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			insert.bindString(1, uid);
			insert.bindString(2, date);
			if(completed)
				insert.bindString(3, "1");
			else
				insert.bindString(3, "0");
			insert.execute();
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();
	}
    
	/**
	 * Returns true only if the stored mark for uid and date is 1; no row, or a row marked 0, gives
	 * false. The key allows at most one matching row, so starting at the last row and stepping
	 * forward visits just that row.
	 */
	public boolean getCheckInDownloadStatus(String uid, String date)
	{
    	String TAG = "get-check-in-download";
    	String condition = "uid = ? AND history_date = ?";
    	SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN_DOWNLOAD, null, condition, new String[]{uid, date}, null, null, null);
		
		Integer rowCount = cursor.getCount(); 
		Log.i(TAG, rowCount.toString());
		
		boolean completed = false;
		
		if (cursor.moveToLast()) 
		{
			do 
			{
				if(cursor.getInt(2) == 1)
					completed = true;
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return completed;
	}
    
	/**
	 * Binds the 19 check-in columns in table order. created and updated are Unix seconds, which
	 * datetime(?,'unixepoch') turns into UTC text of the form yyyy-MM-dd HH:mm:ss; the readers
	 * later compare and convert that text. If any bound string is null, bindString throws
	 * IllegalArgumentException. The catch then logs it and the transaction ends without success,
	 * so nothing is written.
	 */
	public void add_checkins(CheckIn obj) 
    {
		SQLiteDatabase db = getWritableDatabase();
		
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_CHECKIN + " values (?,?,?,?,?,?,?,?,?,?,?,datetime(?,'unixepoch'),datetime(?,'unixepoch'),?,?,?,?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			insert.bindString(1, String.valueOf(obj.getUid()));
			insert.bindString(2, String.valueOf(obj.getPid()));
			insert.bindString(3, String.valueOf(obj.getLatitude()));
			insert.bindString(4, String.valueOf(obj.getLongitude()));
			insert.bindString(5, obj.getAddress());
			insert.bindString(6, obj.getMsg());
			insert.bindString(7, String.valueOf(obj.getAccuracy()));
			insert.bindString(8, String.valueOf(obj.getBattery_level()));
			insert.bindString(9, String.valueOf(obj.getNetwork_signal()));
			insert.bindString(10, String.valueOf(obj.getGps_status()));
			insert.bindString(11, String.valueOf(obj.getInternet_status()));
			insert.bindLong(12, obj.getCreated());
			insert.bindLong(13, obj.getUpdated());
			insert.bindString(14, obj.getRoute());
			insert.bindString(15, obj.getSublocality());
			insert.bindString(16, obj.getCity());
			insert.bindString(17, obj.getState());
			insert.bindString(18, obj.getCountry());
			if(obj.isCheckedIn())
				insert.bindString(19, "1");
			else
				insert.bindString(19, "0");
			insert.execute();
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();

	}
	
	/**
	 * Uses the same bindings as the single version and reuses one compiled statement for every
	 * element. All rows commit together, or none do if any element throws. An empty list commits
	 * nothing and still closes the database.
	 */
	public void add_checkins(ArrayList<CheckIn> obj) 
    {
		SQLiteDatabase db = getWritableDatabase();
		
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_CHECKIN + " values (?,?,?,?,?,?,?,?,?,?,?,datetime(?,'unixepoch'),datetime(?,'unixepoch'),?,?,?,?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			for(int i=0;i<obj.size();i++)
			{
				String TAG = "add-checkins";
				Log.d(TAG,obj.get(i).getUid() + "," + obj.get(i).getLatitude() + "," + obj.get(i).getLongitude() + "," + obj.get(i).getAddress() + "," + obj.get(i).getCreated() + "," + obj.get(i).getUpdated() + "," + obj.get(i).getMsg());
				insert.bindString(1, String.valueOf(obj.get(i).getUid()));
				insert.bindString(2, String.valueOf(obj.get(i).getPid()));
				insert.bindString(3, String.valueOf(obj.get(i).getLatitude()));
				insert.bindString(4, String.valueOf(obj.get(i).getLongitude()));
				insert.bindString(5, obj.get(i).getAddress());
				insert.bindString(6, obj.get(i).getMsg());
				insert.bindString(7, String.valueOf(obj.get(i).getAccuracy()));
				insert.bindString(8, String.valueOf(obj.get(i).getBattery_level()));
				insert.bindString(9, String.valueOf(obj.get(i).getNetwork_signal()));
				insert.bindString(10, String.valueOf(obj.get(i).getGps_status()));
				insert.bindString(11, String.valueOf(obj.get(i).getInternet_status()));
				insert.bindLong(12, obj.get(i).getCreated());
				insert.bindLong(13, obj.get(i).getUpdated());
				insert.bindString(14, obj.get(i).getRoute());
				insert.bindString(15, obj.get(i).getSublocality());
				insert.bindString(16, obj.get(i).getCity());
				insert.bindString(17, obj.get(i).getState());
				insert.bindString(18, obj.get(i).getCountry());
				if(obj.get(i).isCheckedIn())
					insert.bindString(19, "1");
				else
					insert.bindString(19, "0");
				insert.execute();
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();

	}
	
	public boolean delete_checkins(String uid)
	{
		SQLiteDatabase db = getWritableDatabase();
	    // Returns whether at least one row of uid was removed, whatever its check_in_flag.
	    return db.delete(TABLE_CHECKIN, "uid = ?",new String[]{uid}) > 0;
	}
	
	public boolean delete_checkins_download(String uid)
	{
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(TABLE_CHECKIN_DOWNLOAD, "uid = ?",new String[]{uid}) > 0;
	}
	
	/**
	 * Returns the check-in of uid with the latest updated time. Rows come sorted ascending,
	 * moveToLast lands on the newest and the next moveToNext fails, so the loop body runs once.
	 * With no rows the caller gets a fresh CheckIn with nothing set. pid, msg and the flag are not
	 * read back.
	 */
	public CheckIn getCheckIn(String uid)
	{
		String TAG = "get-checkin";
		CheckIn obj = new CheckIn();
		
		String condition = "uid = ?";
		String orderBy = "updated ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{uid}, null,	
				null, orderBy);
		
		Integer rowCount = cursor.getCount(); 
		Log.i(TAG, rowCount.toString());
		
		if (cursor.moveToLast()) 
		{
			do 
			{
				obj.setUid(cursor.getInt(0));
				obj.setLatitude(cursor.getDouble(2));
				obj.setLongitude(cursor.getDouble(3));
				obj.setAddress(cursor.getString(4));
				obj.setAccuracy(cursor.getInt(6));
				obj.setBattery_level(cursor.getInt(7));
				obj.setNetwork_signal(cursor.getInt(8));
				obj.setGps_status(cursor.getInt(9));
				obj.setInternet_status(cursor.getInt(10));
				obj.setCreated_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(11)));
				obj.setUpdated_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(12)));
				obj.setRoute(cursor.getString(13));
			    obj.setSublocality(cursor.getString(14));
			    obj.setCity(cursor.getString(15));
			    obj.setState(cursor.getString(16));
			    obj.setCountry(cursor.getString(17));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return obj;
	}
	
	/**
	 * Works like getCheckIn(uid), but only over rows whose check_in_flag is 1, the value
	 * update_checkin_flag sets.
	 */
	public CheckIn getOnlineCheckIn(String uid)
	{
		String TAG = "get-checkin";
		CheckIn obj = new CheckIn();
		
		String condition = "uid = ? AND check_in_flag=?";
		String orderBy = "updated ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{uid,"1"}, null,	
				null, orderBy);
		
		Integer rowCount = cursor.getCount(); 
		Log.i(TAG, rowCount.toString());
		
		if (cursor.moveToLast()) 
		{
			do 
			{
				obj.setUid(cursor.getInt(0));
				obj.setLatitude(cursor.getDouble(2));
				obj.setLongitude(cursor.getDouble(3));
				obj.setAddress(cursor.getString(4));
				obj.setAccuracy(cursor.getInt(6));
				obj.setBattery_level(cursor.getInt(7));
				obj.setNetwork_signal(cursor.getInt(8));
				obj.setGps_status(cursor.getInt(9));
				obj.setInternet_status(cursor.getInt(10));
				obj.setCreated_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(11)));
				obj.setUpdated_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(12)));
				obj.setRoute(cursor.getString(13));
			    obj.setSublocality(cursor.getString(14));
			    obj.setCity(cursor.getString(15));
			    obj.setState(cursor.getString(16));
			    obj.setCountry(cursor.getString(17));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return obj;
	}
	
	/**
	 * time must be local yyyy-MM-dd HH:mm:ss text, because created is shifted from stored UTC to
	 * local time before the equality test. If several rows match, the one with the latest updated
	 * time is returned.
	 */
	public CheckIn getCheckIn(String uid,String time)
	{
		String TAG = "get-checkin";
		CheckIn obj = new CheckIn();
		
		Log.d(TAG,time);
		String condition = "uid = ? AND datetime(created,'localtime') = ?";
		String orderBy = "updated ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{uid,time}, null,	
				null, orderBy);
		
		Integer rowCount = cursor.getCount(); 
		Log.i(TAG, rowCount.toString());
		
		if (cursor.moveToLast()) 
		{
			do 
			{
				obj.setUid(cursor.getInt(0));
				obj.setLatitude(cursor.getDouble(2));
				obj.setLongitude(cursor.getDouble(3));
				obj.setAddress(cursor.getString(4));
				obj.setAccuracy(cursor.getInt(6));
				obj.setBattery_level(cursor.getInt(7));
				obj.setNetwork_signal(cursor.getInt(8));
				obj.setGps_status(cursor.getInt(9));
				obj.setInternet_status(cursor.getInt(10));
				obj.setCreated_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(11)));
				obj.setUpdated_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(12)));
				obj.setRoute(cursor.getString(13));
			    obj.setSublocality(cursor.getString(14));
			    obj.setCity(cursor.getString(15));
			    obj.setState(cursor.getString(16));
			    obj.setCountry(cursor.getString(17));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return obj;
	}
	
	/**
	 * Counts rows with uid 0 and flag 0, the same set getOfflineCheckIn reads and
	 * delete_offline_checkin removes, but without the 40-row cap.
	 */
	public int getOfflineCheckInCount()
	{
		String condition = "uid = ? AND check_in_flag = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{"0","0"}, null,	
				null, null);
		
		Integer rowCount = cursor.getCount();
		
		cursor.close();
		db.close();
		
		return rowCount;
	}
	
	/**
	 * Returns up to 40 rows with uid 0 and flag 0, newest updated first. Here created and updated
	 * are set as timestamps from TimeUtil, whereas the other readers set them as date text.
	 */
	public ArrayList<CheckIn> getOfflineCheckIn()
	{
		String TAG = "get-offline-checkin";
		
		ArrayList<CheckIn> list = new ArrayList<CheckIn>();
		
		String condition = "uid = ? AND check_in_flag = ?";
		// query appends this string after ORDER BY, so the LIMIT clause carried inside it still
		// takes effect.
		String orderBy = "updated DESC LIMIT 40";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{"0","0"}, null,	
				null, orderBy);
		
		Integer rowCount = cursor.getCount(); 
		Log.i(TAG, rowCount.toString());
		if (cursor.moveToFirst()) 
		{
			do 
			{
				CheckIn obj = new CheckIn();
				obj.setUid(cursor.getInt(0));
				obj.setLatitude(cursor.getDouble(2));
				obj.setLongitude(cursor.getDouble(3));
				obj.setAddress(cursor.getString(4));
				obj.setAccuracy(cursor.getInt(6));
				obj.setBattery_level(cursor.getInt(7));
				obj.setNetwork_signal(cursor.getInt(8));
				obj.setGps_status(cursor.getInt(9));
				obj.setInternet_status(cursor.getInt(10));
				obj.setCreated(TimeUtil.convertDateToLocalZoneTimestamp(cursor.getString(11)));
				obj.setUpdated(TimeUtil.convertDateToLocalZoneTimestamp(cursor.getString(12)));
				obj.setRoute(cursor.getString(13));
			    obj.setSublocality(cursor.getString(14));
			    obj.setCity(cursor.getString(15));
			    obj.setState(cursor.getString(16));
			    obj.setCountry(cursor.getString(17));
			    
			    list.add(obj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return list;
	}
	
	/**
	 * Returns true when two yyyy-MM-dd HH:mm:ss strings fall on different calendar days. For
	 * example, 23:50 one evening and 00:10 the next morning give true. Both formats use the
	 * default time zone, so the day parts compare as written. Unparsable input prints the stack
	 * trace and returns false, so the callers then keep the times unchanged.
	 */
	public boolean isDifferentDay(String created,String updated)
	{
		Date date1 = new Date();
		Date date2 = new Date();
		DateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		try {
			date1 = tf.parse(created);
			date2 = tf.parse(updated);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}

		return !df.format(date1).equals(df.format(date2));
	}
	
	/**
	 * Returns uid's check-ins that overlap the local day date, given as yyyy-MM-dd. A row
	 * qualifies when its created or updated time, shifted from stored UTC to local time, lies
	 * between 00:00:00 and 23:59:59 of that day. Mode 0 sorts by created with the newest first;
	 * mode 1 sorts oldest first.
	 */
	public ArrayList<CheckIn> getCheckInHistory(String uid,String date,int mode)
	{
		String TAG = "get-all-checkin";
		
		ArrayList<CheckIn> list = new ArrayList<CheckIn>();
		
		String orderBy = null;
		
		switch(mode)
		{
		case 0:
			orderBy = "created DESC";
			break;
		case 1:
			orderBy = "created ASC";
			break;
		default:
			break;
		}
		
		String sql = "SELECT * FROM "+TABLE_CHECKIN+" WHERE uid = ? AND ((datetime(created,'localtime') BETWEEN ? AND ?) OR (datetime(updated,'localtime') BETWEEN ? AND ?)) ORDER BY " + orderBy;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{uid,date+" 00:00:00",date+" 23:59:59",date+" 00:00:00",date+" 23:59:59"});
		
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());	
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				CheckIn obj = new CheckIn();
				obj.setLatitude(cursor.getDouble(2));
				obj.setLongitude(cursor.getDouble(3));
				obj.setAddress(cursor.getString(4));
				obj.setAccuracy(cursor.getInt(6));
				obj.setBattery_level(cursor.getInt(7));
				obj.setNetwork_signal(cursor.getInt(8));
				obj.setGps_status(cursor.getInt(9));
				obj.setInternet_status(cursor.getInt(10));
				String created = TimeUtil.convertDateToLocalDate(cursor.getString(11));
				String updated = TimeUtil.convertDateToLocalDate(cursor.getString(12));
				
				obj.setRoute(cursor.getString(13));
			    obj.setSublocality(cursor.getString(14));
			    obj.setCity(cursor.getString(15));
			    obj.setState(cursor.getString(16));
			    obj.setCountry(cursor.getString(17));
			    
			    // Only the first and last rows of the result are checked for spanning midnight and
			    // clipped to the requested day. Rows in between keep their times.
			    if(cursor.isFirst() || cursor.isLast())
			    {
			    	// Example for day D: a row created D 22:00 and updated D+1 01:00 keeps 22:00
			    	// and ends at D 23:59:59. A row created D-1 23:00 and updated D 02:00 starts
			    	// at D 00:00:00 and keeps 02:00. The test compares the first ten characters,
			    	// so date must be in yyyy-MM-dd form.
			    	if(isDifferentDay(created,updated))
			    	{
			    		if(date.equals(created.substring(0, 10)))
			    		{
			    			obj.setCreated_timestamp(created);
							obj.setUpdated_timestamp(created.substring(0, 10) + " 23:59:59");
			    		}
			    		else
			    		{
			    			obj.setCreated_timestamp(updated.substring(0, 10) + " 00:00:00");
							obj.setUpdated_timestamp(updated);
			    		}
			    	}
			    	else
			    	{
			    		obj.setCreated_timestamp(created);
						obj.setUpdated_timestamp(updated);
			    	}
			    }
			    else
			    {
			    	obj.setCreated_timestamp(created);
					obj.setUpdated_timestamp(updated);	
			    }
			    
			    list.add(obj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return list;
	}
	
	/**
	 * Uses the same selection, ordering and midnight clipping as getCheckInHistory, with two
	 * changes tied to acceptedTimestamp in Unix seconds. The SQL drops rows whose updated time is
	 * before it. A row that started at or before it is shown as starting at that moment.
	 */
	public ArrayList<CheckIn> getCheckInHistoryFromAcceptedTimeOnward(String uid, String date, int mode,long acceptedTimestamp)
	{
		String TAG = "get-accepted-checkin";
		ArrayList<CheckIn> list = new ArrayList<CheckIn>();
		
		String orderBy = null;
		
		switch(mode)
		{
		case 0:
			orderBy = "created DESC";
			break;
		case 1:
			orderBy = "created ASC";
			break;
		default:
			break;
		}
		
		String sql = "SELECT * FROM "+TABLE_CHECKIN+" WHERE uid = ? AND  updated >= datetime(?,'unixepoch') AND ((datetime(created,'localtime') BETWEEN ? AND ?) OR (datetime(updated,'localtime') BETWEEN ? AND ?)) ORDER BY " + orderBy;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{uid, String.valueOf(acceptedTimestamp), date + " 00:00:00",date + " 23:59:59",date + " 00:00:00",date + " 23:59:59"});
		
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());	
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				CheckIn obj = new CheckIn();
				obj.setLatitude(cursor.getDouble(2));
				obj.setLongitude(cursor.getDouble(3));
				obj.setAddress(cursor.getString(4));
				obj.setAccuracy(cursor.getInt(6));
				obj.setBattery_level(cursor.getInt(7));
				obj.setNetwork_signal(cursor.getInt(8));
				obj.setGps_status(cursor.getInt(9));
				obj.setInternet_status(cursor.getInt(10));
				
				String created;
				
				Log.d(TAG,"Query created time:" + String.valueOf(TimeUtil.convertDateToLocalZoneTimestamp(cursor.getString(11))));
				// Example: with acceptance at 10:00, a row created 09:00 and updated 11:00 passes
				// the SQL filter and is shown from 10:00 to 11:00. The replaced start then takes
				// part in the midnight clipping below.
				if (TimeUtil.convertDateToLocalZoneTimestamp(cursor.getString(11)) > acceptedTimestamp) {
					created = TimeUtil.convertDateToLocalDate(cursor.getString(11));
				} else {
					created = TimeUtil.convertTimestampToLocalDatetime(acceptedTimestamp);
				}
				String updated = TimeUtil.convertDateToLocalDate(cursor.getString(12));
				
				obj.setRoute(cursor.getString(13));
			    obj.setSublocality(cursor.getString(14));
			    obj.setCity(cursor.getString(15));
			    obj.setState(cursor.getString(16));
			    obj.setCountry(cursor.getString(17));
			    
			    if(cursor.isFirst() || cursor.isLast())
			    {
			    	if(isDifferentDay(created,updated))
			    	{
			    		if(date.equals(created.substring(0, 10)))
			    		{
			    			obj.setCreated_timestamp(created);
							obj.setUpdated_timestamp(created.substring(0, 10) + " 23:59:59");
			    		}
			    		else
			    		{
			    			obj.setCreated_timestamp(updated.substring(0, 10) + " 00:00:00");
							obj.setUpdated_timestamp(updated);
			    		}
			    	}
			    	else
			    	{
			    		obj.setCreated_timestamp(created);
						obj.setUpdated_timestamp(updated);
			    	}
			    }
			    else
			    {
			    	obj.setCreated_timestamp(created);
					obj.setUpdated_timestamp(updated);	
			    }
			    
			    list.add(obj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return list;
	}
	
	/**
	 * Counts all rows of uid, whatever their flag.
	 */
	public int getCheckInCount(String uid)
	{
		String condition = "uid = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{uid}, null,	
				null, null);
		
		Integer rowCount = cursor.getCount(); 
		cursor.close();
		
		return rowCount; 
	}
	
	/**
	 * created holds UTC text, so the prefix date% matches by UTC date. Near midnight that date can
	 * differ from the local day.
	 */
	public int getCheckInCount(String uid,String date)
	{
		String condition = "uid = ? AND created LIKE ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{uid,date+"%"}, null,	
				null, null);
		
		Integer rowCount = cursor.getCount(); 
		cursor.close();
		
		return rowCount; 
	}
	
	/**
	 * Runs the same query as getCheckInCount(uid, date).
	 */
	public int getMemberCheckInCount(String uid,String date)
	{
		String condition = "uid = ? AND created LIKE ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHECKIN, null, condition, new String[]{uid,date+"%"}, null,	
				null, null);
		
		Integer rowCount = cursor.getCount(); 
		cursor.close();
		
		return rowCount; 
	}
	
	/**
	 * Marks offline rows (uid 0, flag 0) with flag 1, capped at the newest 40 by updated. The
	 * probe asks for the 40th such row (offset 39). If that row exists, only rows whose created is
	 * at or after its created are marked; otherwise fewer than 40 exist and all are marked.
	 * Example: with 55 offline rows whose created and updated follow the same order, the oldest 15
	 * stay at 0. Always returns true; the count is only logged.
	 */
	public boolean update_checkin_flag()
	{
		String TAG = "update-checkin-flag";
		SQLiteDatabase db = getWritableDatabase();
		String table = TABLE_CHECKIN;
		String columns = "created";
		String selection = "uid = 0 AND check_in_flag = 0";
		String orderBy = "updated DESC LIMIT 39,1";
		Cursor cursor = db.query(table, new String[]{columns}, selection, null, null,
		                null, orderBy);
		
		Integer rowCount = cursor.getCount();
		cursor.close();
		
		ContentValues args = new ContentValues();  
		args.put("check_in_flag", 1); 
		
		String condition="";
		if(rowCount > 0)
			condition = "uid = 0 AND check_in_flag = 0 AND created >= (SELECT created FROM check_ins WHERE uid = 0 AND check_in_flag = 0 ORDER BY updated DESC LIMIT 39,1)";
		else
			condition = "uid = 0 AND check_in_flag = 0";
		
		int count = db.update(TABLE_CHECKIN, args, condition, null);
		Log.d(TAG, "Affected rows: " + count);

		return true;
	}
	
	/**
	 * Finds the row by uid 0 and its created second. created is converted with the same
	 * datetime(?,'unixepoch') expression the insert used, so the text matches exactly. Returns
	 * whether a row changed.
	 */
	public boolean update_checkin_address(long created, String address, String route,
			String sublocality, String city, String state, String country)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		args.put("address", address);
		args.put("route", route);
		args.put("sublocality", sublocality);
		args.put("city", city);
		args.put("state", state);
		args.put("country", country);
		
		return db.update(TABLE_CHECKIN, args, "uid= ? AND created = datetime(?,'unixepoch')", new String[]{"0",String.valueOf(created)}) > 0;
	}
	
	/**
	 * Removes all rows with uid 0 and flag 0, with no 40-row cap, and returns whether any existed.
	 */
	public boolean delete_offline_checkin()
	{
		SQLiteDatabase db = getWritableDatabase();
	    return db.delete(TABLE_CHECKIN, "uid= ? AND check_in_flag = ?",new String[]{"0","0"}) > 0;
	}
	
	/**
	 * Deletes check-ins whose created text sorts before the moment ten days ago. The text
	 * comparison works because both sides use yyyy-MM-dd HH:mm:ss. The cutoff is formatted in the
	 * default time zone, while created is UTC text. Returns the number of rows removed.
	 */
	public int delete_checkins_schedule()
	{
		SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -10);
		String date = sdfgmt.format(cal.getTime());
		
		String condition = "created < ?";
    	SQLiteDatabase db = getReadableDatabase();
		return db.delete(TABLE_CHECKIN, condition, new String[]{date});
	}
	
	/**
	 * Keeps the limit newest notifications by created. The subquery picks the created value of the
	 * limit-th newest row (offset limit-1), and every strictly older row is deleted; for limit 50
	 * that is offset 49. Rows tied with the cutoff stay, so more than limit can remain. With fewer
	 * than limit rows the subquery yields NULL, no comparison is true and nothing is deleted. SQL
	 * errors are only logged.
	 */
	public void delete_notifications_schedule(int limit)
	{
		String TAG = "delete_notifications_schedule";
		SQLiteDatabase db = getWritableDatabase();
		try
		{	
			String sql = "DELETE FROM "+TABLE_NOTIFICATION+" WHERE created < (SELECT created FROM "+TABLE_NOTIFICATION+" ORDER BY created DESC LIMIT ("+limit+"-1),1)";
			db.execSQL(sql);
		}catch(SQLException e){
			Log.d(TAG,"failed");
		}
		db.close();
	}
	
	/**
	 * Upserts members by msisdn in one transaction. Parameter 13 is Unix seconds, turned into the
	 * same UTC text that update_member_accepted_time writes. If any string field is null,
	 * bindString throws and the whole batch is rolled back.
	 */
	public void add_members(ArrayList<User> obj) 
    {
		String TAG = "add-members-db";
		SQLiteDatabase db = getWritableDatabase();
		Log.d(TAG,"start add members");
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_MEMBERS + " values (?,?,?,?,?,?,?,?,?,?,?,?,datetime(?,'unixepoch'),?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
			for(int i=0;i<obj.size();i++)
			{
				insert.bindString(1, String.valueOf(obj.get(i).getUid()));
				insert.bindString(2, String.valueOf(obj.get(i).getGid()));
				insert.bindString(3, obj.get(i).getFname());
				insert.bindString(4, obj.get(i).getPhone());
				insert.bindString(5, obj.get(i).getPic_url());
				insert.bindString(6, String.valueOf(obj.get(i).getRole()));
				insert.bindString(7, obj.get(i).getNick());
				insert.bindString(8, obj.get(i).getCountry());
				insert.bindString(9, String.valueOf(obj.get(i).getState()));
				Log.d(TAG,String.valueOf(obj.get(i).getUid()) + " , " + obj.get(i).getPic_url());
				insert.bindString(10, obj.get(i).getPreferred_pic_url());
				if(obj.get(i).isSosTriggered())
					insert.bindString(11, "1");
				else
					insert.bindString(11, "0");
				insert.bindString(12, String.valueOf(obj.get(i).getOsType()));
				insert.bindLong(13, obj.get(i).getAcceptedTime());
				insert.bindString(14, obj.get(i).getAppVersion());
				insert.execute();
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();

	}
	
	/**
	 * Writes the fname column, not nick, on every row with this uid.
	 */
	public boolean update_member_nick(long id,String name)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		args.put("fname", name);
		
		return db.update(TABLE_MEMBERS, args, "uid= ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	public boolean update_member_pic(long id,String pic)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		args.put("pic_url", pic);
		
		return db.update(TABLE_MEMBERS, args, "uid= ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	/**
	 * Sets state 1, the value that isValidMember and the first group of get_members look for.
	 */
	public boolean update_member_state(long id)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		args.put("state", 1);
		
		return db.update(TABLE_MEMBERS, args, "uid= ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	public boolean update_member_sos(long id, boolean isSOSTriggered)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();
		if (isSOSTriggered) {
			args.put("sos_triggered", 1);
		} else {
			args.put("sos_triggered", 0);
		}
		
		return db.update(TABLE_MEMBERS, args, "uid= ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	/**
	 * Multiplies Unix seconds by 1000 and formats the result in UTC with the pattern SQLite's
	 * datetime() produces, so the text matches what add_members stores. Locale.US keeps the digits
	 * ASCII whatever the device locale.
	 */
	public boolean update_member_accepted_time(long id, long timestamp)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		args.put("acceptedTime", utc.format(new Date(timestamp * 1000L)));
		
		return db.update(TABLE_MEMBERS, args, "uid= ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	public boolean update_member_app_version(long id, String appVersion)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("appVersion", appVersion);
		
		return db.update(TABLE_MEMBERS, args, "uid= ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	/**
	 * Sets state 4 instead of deleting the row; get_members leaves that state out, but
	 * getMemberCount still counts the row.
	 */
	public boolean delete_members(String id)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		args.put("state", 4);
	    return db.update(TABLE_MEMBERS, args, "uid= ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	/**
	 * Deletes members whose msisdn is not among the given numbers, and returns whether any were
	 * removed.
	 */
	public boolean delete_invalid_members(List<String> msisdnList)
	{
		SQLiteDatabase db = getWritableDatabase();
		// one placeholder per msisdn so each number is bound separately
		final String placeholders = TextUtils.join(",", Collections.nCopies(msisdnList.size(), "?"));
		return db.delete(TABLE_MEMBERS, "msisdn NOT IN (" + placeholders + ")", msisdnList.toArray(new String[0])) > 0;
	}
	
	/**
	 * Loads the member by uid. If several rows share the uid, the last one read wins; with none,
	 * the caller gets an empty User. sos_triggered is compared as the text "1".
	 */
	public User get_member(long uid)
	{
		String TAG = "get-member";
	
		String condition="uid= ?";
		User obj = new User();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_MEMBERS, null, condition, new String[]{String.valueOf(uid)}, null,	
				null, null);
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				obj.setUid(cursor.getInt(0));
				obj.setGid(cursor.getInt(1));
				obj.setFname(cursor.getString(2));
				obj.setPhone(cursor.getString(3));
				obj.setPic_url(cursor.getString(4));
				obj.setRole(cursor.getInt(5));
				obj.setNick(cursor.getString(6));
				obj.setCountry(cursor.getString(7));
				obj.setState(cursor.getInt(8));
				obj.setPreferred_pic_url(cursor.getString(9));
				if (cursor.getString(10).equals("1")) {
					obj.setIsSosTriggered(true);
				} else {
					obj.setIsSosTriggered(false);
				}
				obj.setOsType(cursor.getInt(11));
				// acceptedTime holds the UTC datetime text written by add_members.
				// update_member_accepted_time writes the same format.
				obj.setAcceptedTime(TimeUtil.convertDateToLocalZoneTimestamp(cursor.getString(12)));
				obj.setAppVersion(cursor.getString(13));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return obj;
	}
	
	/**
	 * Returns true when uid has a row in state 1.
	 */
	public boolean isValidMember(long uid)
	{
		String condition="uid= ? AND state=1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_MEMBERS, null, condition, new String[]{String.valueOf(uid)}, null,	
				null, null);
		Integer rowCount = cursor.getCount();
		cursor.close();
		
		return rowCount > 0;
	}
	
	/**
	 * Returns true when uid has no row in state 1, including when it has no row at all.
	 */
	public boolean checkIsNotValidAcceptedMember(long uid)
	{
		String condition = "uid = ? AND state = 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_MEMBERS, null, condition, new String[] { String.valueOf(uid) }, null,
				null, null);
		Integer rowCount = cursor.getCount();
		cursor.close();
		db.close();
		return rowCount == 0;
	}
	
	/**
	 * Lists members in state 1 first, then those in state 0 or 5, using an added priority column
	 * as the sort key. State 4 and any other state are left out. UNION also drops identical rows.
	 * The priority column at index 14 is never read.
	 */
	public ArrayList<User> get_members()
	{
		String TAG = "get-all-members";
		
		ArrayList<User> list = new ArrayList<User>();
		
		String condition = null;
		condition = "state = ?";
		String sql = "SELECT *,1 as priority FROM "+TABLE_MEMBERS+" WHERE "+condition+" UNION SELECT *,2 as priority FROM "+TABLE_MEMBERS+" WHERE state = ? OR state = ? ORDER BY priority"; 
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{"1","0","5"});
		
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());	
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				User obj = new User();
				obj.setUid(cursor.getInt(0));
				Log.d(TAG,"uid: " + cursor.getInt(0) + " state: " + cursor.getInt(8));
				obj.setGid(cursor.getInt(1));
				obj.setFname(cursor.getString(2));
				obj.setPhone(cursor.getString(3));
				obj.setPic_url(cursor.getString(4));
				obj.setRole(cursor.getInt(5));
				obj.setNick(cursor.getString(6));
				obj.setCountry(cursor.getString(7));
				obj.setState(cursor.getInt(8));
				obj.setPreferred_pic_url(cursor.getString(9));
				if (cursor.getString(10).equals("1")) {
					obj.setIsSosTriggered(true);
				} else {
					obj.setIsSosTriggered(false);
				}
				obj.setOsType(cursor.getInt(11));
				obj.setAcceptedTime(TimeUtil.convertDateToLocalZoneTimestamp(cursor.getString(12)));
				obj.setAppVersion(cursor.getString(13));
				
				list.add(obj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns pic_url (index 4) of the member, or an empty string when no row matches.
	 */
	public String getMemberPic(long uid)
	{
		String TAG = "get-member-pic";
	
		String condition="uid= ?";
		String pic_url = "";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_MEMBERS, null, condition, new String[]{String.valueOf(uid)}, null,	
				null, null);
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				pic_url = cursor.getString(4);		
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return pic_url;
	}
	
	/**
	 * Returns msisdn (index 3) of the member, or an empty string when no row matches.
	 */
	public String getMemberPhone(long uid)
	{
		String TAG = "get-member-phone";
	
		String condition="uid= ?";
		String phone = "";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_MEMBERS, null, condition, new String[]{String.valueOf(uid)}, null,	
				null, null);
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				phone = cursor.getString(3);		
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return phone;
	}
	
	/**
	 * Counts every member row, including those in state 4.
	 */
	public int getMemberCount()
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_MEMBERS, null, null, null, null,	
				null, null);
		Integer rowCount = cursor.getCount();
		cursor.close();
		
		return rowCount;
	}
	
	/**
	 * Inserts each notification as a new row. nid is omitted, so it autoincrements and no key
	 * clashes, which means the Or Replace clause never fires here. New rows start visible
	 * (allow_display 1) and unread (read 0).
	 */
	public void add_notifications(ArrayList<NotificationObj> obj) 
    {
		SQLiteDatabase db = getWritableDatabase();
		
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_NOTIFICATION + " (uid, type, from_member, msg, latitude, longitude, address, created, loc_timestamp, allow_display, read, self) values (?,?,?,?,?,?,?,datetime(?,'unixepoch'),datetime(?,'unixepoch'),?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			for(int i=0;i<obj.size();i++)
			{
				insert.bindString(1, String.valueOf(obj.get(i).getUid()));
				insert.bindString(2, String.valueOf(obj.get(i).getType()));
				insert.bindString(3, obj.get(i).getFrom());
				insert.bindString(4, obj.get(i).getMsg());
				insert.bindString(5, String.valueOf(obj.get(i).getLatitude()));
				insert.bindString(6, String.valueOf(obj.get(i).getLongitude()));
				insert.bindString(7, obj.get(i).getAddress());
				insert.bindLong(8, obj.get(i).getCreated());
				insert.bindLong(9, obj.get(i).getLoc_time());
				insert.bindString(10, "1");
				insert.bindString(11, "0");
				if(obj.get(i).isSelf())
					insert.bindString(12, "1");
				else
					insert.bindString(12, "0");
				insert.execute();
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();
		// The badge broadcast is sent after the database closes, even for an empty list or a
		// failed transaction.
		Intent intent = new Intent("update_notification_badge");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Keeps at most one visible request row per sender. The subquery finds the nid of an existing
	 * type 1, allow_display 1 row from this uid. If one exists, Or Replace overwrites that row
	 * under the same nid; otherwise the NULL nid makes SQLite assign a new one. Parameter 1 feeds
	 * the subquery and parameter 2 the uid column, so both get the same uid.
	 */
	public void add_request_notifications(ArrayList<NotificationObj> obj) 
    {
		SQLiteDatabase db = getWritableDatabase();
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_NOTIFICATION + " (nid,uid, type, from_member, msg, latitude, longitude, address, created, loc_timestamp, allow_display, read, self) values"
					+ " ((SELECT nid FROM "+TABLE_NOTIFICATION+" WHERE type=1 AND allow_display=1 AND uid=?),?,?,?,?,?,?,?,datetime(?,'unixepoch'),datetime(?,'unixepoch'),?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			for(int i=0;i<obj.size();i++)
			{
				insert.bindString(1, String.valueOf(obj.get(i).getUid()));
				insert.bindString(2, String.valueOf(obj.get(i).getUid()));
				insert.bindString(3, String.valueOf(obj.get(i).getType()));
				insert.bindString(4, obj.get(i).getFrom());
				insert.bindString(5, obj.get(i).getMsg());
				insert.bindString(6, String.valueOf(obj.get(i).getLatitude()));
				insert.bindString(7, String.valueOf(obj.get(i).getLongitude()));
				insert.bindString(8, obj.get(i).getAddress());
				insert.bindLong(9, obj.get(i).getCreated());
				insert.bindLong(10, obj.get(i).getLoc_time());
				insert.bindString(11, "1");
				insert.bindString(12, "0");
				if(obj.get(i).isSelf())
					insert.bindString(13, "1");
				else
					insert.bindString(13, "0");
				insert.execute();
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();
		Intent intent = new Intent("update_notification_badge");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		broadcastManager.sendBroadcast(intent);
	}
	
	public void add_notifications(NotificationObj obj) 
    {
		SQLiteDatabase db = getWritableDatabase();
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_NOTIFICATION + " (uid, type, from_member, msg, latitude, longitude, address, created, loc_timestamp, allow_display, read, self) values (?,?,?,?,?,?,?,datetime(?,'unixepoch'),datetime(?,'unixepoch'),?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			insert.bindString(1, String.valueOf(obj.getUid()));
			insert.bindString(2, String.valueOf(obj.getType()));
			insert.bindString(3, obj.getFrom());
			insert.bindString(4, obj.getMsg());
			insert.bindString(5, String.valueOf(obj.getLatitude()));
			insert.bindString(6, String.valueOf(obj.getLongitude()));
			insert.bindString(7, obj.getAddress());
			insert.bindLong(8, obj.getCreated());
			insert.bindLong(9, obj.getLoc_time());
			insert.bindString(10, "1");
			insert.bindString(11, "0");
			if(obj.isSelf())
				insert.bindString(12, "1");
			else
				insert.bindString(12, "0");
			insert.execute();
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();
		Intent intent = new Intent("update_notification_badge");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike the list version, the subquery here also requires read = 0. A request the user has
	 * already read is therefore kept, and a new row is added beside it instead of overwriting it.
	 */
	public void add_request_notifications(NotificationObj obj) 
    {
		SQLiteDatabase db = getWritableDatabase();
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_NOTIFICATION + " (nid,uid, type, from_member, msg, latitude, longitude, address, created, loc_timestamp, allow_display, read, self) values "
					+ "((SELECT nid FROM "+TABLE_NOTIFICATION+" WHERE type=1 AND allow_display=1 AND read=0 AND uid=?),?,?,?,?,?,?,?,datetime(?,'unixepoch'),datetime(?,'unixepoch'),?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			insert.bindString(1, String.valueOf(obj.getUid()));
			insert.bindString(2, String.valueOf(obj.getUid()));
			insert.bindString(3, String.valueOf(obj.getType()));
			insert.bindString(4, obj.getFrom());
			insert.bindString(5, obj.getMsg());
			insert.bindString(6, String.valueOf(obj.getLatitude()));
			insert.bindString(7, String.valueOf(obj.getLongitude()));
			insert.bindString(8, obj.getAddress());
			insert.bindLong(9, obj.getCreated());
			insert.bindLong(10, obj.getLoc_time());
			insert.bindString(11, "1");
			insert.bindString(12, "0");
			if(obj.isSelf())
				insert.bindString(13, "1");
			else
				insert.bindString(13, "0");
			insert.execute();
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();
		Intent intent = new Intent("update_notification_badge");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		broadcastManager .sendBroadcast(intent);
	}
	
	/**
	 * Returns visible notifications, newest first, capped at the max_notification_count setting
	 * (default "50"). Mode 0 excludes types 1 and 2, mode 1 keeps only those types, and other
	 * modes keep all. Rows get the sender's picture and role from the LEFT JOIN on uid when a
	 * member matches.
	 */
	public ArrayList<NotificationObj> get_notifications(Context context, int mode)
	{
		String TAG = "get-all-notifications";

		ArrayList<NotificationObj> list = new ArrayList<NotificationObj>();
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_NOTIFICATION + " As N LEFT JOIN "+TABLE_MEMBERS+" As M ON M.uid = N.uid");
		
		String condition = null;
		String[] param = new String[]{"1"};
		String orderBy = null;
		condition = "allow_display = ?";
		orderBy = "created DESC";
		
		switch(mode)
		{
		case 0:
			condition += " AND type <> 1 AND type <> 2";
			break;
		case 1:
			condition += " AND type IN (1,2)";
			break;
		default:
			break;
		}
		
		SharedPreferences config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = queryBuilder.query(db, null, condition, param, null,	
					null,orderBy,config_prefs.getString("max_notification_count", "50"));
		
		Integer rowCount = cursor.getCount();
		
		// Integer.parseInt throws NumberFormatException if the stored setting is not a decimal
		// number.
		int rowLimit = Integer.parseInt(config_prefs.getString("max_notification_count", "50"));
		
		// Counts the whole notification table, not just the filtered page. When it holds more than
		// rowLimit rows, delete_notifications_schedule trims it to the newest rowLimit.
		int extraRow = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_NOTIFICATION, null) - rowLimit;
		
		if(extraRow > 0)
			delete_notifications_schedule(rowLimit);
		
		Log.i(TAG, rowCount.toString());
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				NotificationObj obj = new NotificationObj();
				obj.setUid(cursor.getInt(1));
				obj.setType(cursor.getInt(2));
				
				Log.d(TAG, "nid:" + cursor.getInt(0));
				obj.setFrom(cursor.getString(3));
				obj.setMsg(cursor.getString(4));
				Log.d(TAG, "Msg:" + cursor.getString(4));
				obj.setLatitude(cursor.getDouble(5));
				obj.setLongitude(cursor.getDouble(6));
				obj.setAddress(cursor.getString(7));
				obj.setCreated_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(8)));
				obj.setLoc_timestamp(TimeUtil.convertDateToLocalDate(cursor.getString(9)));
				
				if(cursor.getInt(10) == 1)
					obj.setAllow_display(true);
				else
					obj.setAllow_display(false);
				
				if(cursor.getInt(11) == 1)
					obj.setRead(true);
				else
					obj.setRead(false);
				
				if(cursor.getInt(12) == 1)
					obj.setSelf(true);
				else
					obj.setSelf(false);
				
				// From index 13 on are member columns: 17 is pic_url, 18 is role and 22 is
				// member_pic_url. A non-null role means the join found a member. member_pic_url is
				// used unless it holds "null", "0" or an empty string, in which case pic_url is
				// used. Type 1 rows skip this step.
				if(cursor.getInt(2) != 1 && cursor.getString(18)!=null)
				{
					if(cursor.getString(22).equals("null") || cursor.getString(22).equals("0") || cursor.getString(22).equals(""))
						obj.setPic_url(cursor.getString(17));
					else
						obj.setPic_url(cursor.getString(22));
					obj.setRole(cursor.getInt(18));
				}
				list.add(obj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns true when no visible type 1 notification from uid was created at or after
	 * updatedTime. updatedTime is in Unix seconds and is converted the same way the inserts
	 * convert created.
	 */
	public boolean checkNonExistingOrOutdatedRequest(long uid,long updatedTime)
	{
		String condition="uid = ? AND type = 1 AND allow_display = 1 AND created>= datetime(?,'unixepoch')";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NOTIFICATION, null, condition, new String[]{String.valueOf(uid),String.valueOf(updatedTime)}, null,	
				null, null);
		Integer rowCount = cursor.getCount();
		
		cursor.close();
		db.close();
		return rowCount == 0;
	}
	
	/**
	 * Mode 0 counts all unread visible rows, mode 1 those not of type 1 or 2, and mode 2 those of
	 * type 1 or 2. Any other mode leaves the condition and parameters null, so every row in the
	 * table is counted. Each counted row is logged.
	 */
	public int getUnreadNotificationCount(int mode)
	{
		String condition = null;
		String[] param = null;
		String orderBy = "created DESC";
		
		switch(mode)
		{
		case 0:
			condition = "read = ? AND allow_display=1";
			param = new String[]{"0"};
			break;
		case 1:
			condition = "read = ? AND (type <> ? AND type <> ?) AND allow_display=1";
			param = new String[]{"0","1","2"};
			break;
		case 2:
			condition = "read = ? AND (type = ? OR type = ?)  AND allow_display=1";
			param = new String[]{"0","1","2"};
			break;
		default:
			break;
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NOTIFICATION, null, condition, param, null,
				null, orderBy);
		Integer rowCount = cursor.getCount();
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				Log.d("get-member-list",cursor.getString(cursor.getColumnIndex("uid"))+", "+
						cursor.getString(cursor.getColumnIndex("type"))+", "+
						cursor.getString(cursor.getColumnIndex("from_member"))+", "+
						cursor.getString(cursor.getColumnIndex("created"))+", "+
						cursor.getString(cursor.getColumnIndex("allow_display")));
			}while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return rowCount;
	}
	
	//unique count
	public int getFriendRequestCount()
	{
		// Counts distinct senders of visible type 1 notifications. The distinct query over uid
		// collapses repeats, so three rows from two uids give 2.
		String TAG = "get-request-count";
		String condition = "type = 1 AND allow_display=1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(true, TABLE_NOTIFICATION, new String[]{"uid"}, condition, null, null,
				null, null, null, null);
		Integer rowCount = cursor.getCount();
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				Log.d(TAG,cursor.getString(cursor.getColumnIndex("uid")));
			}while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return rowCount;
	}
	
	/**
	 * Mode 0 marks every type other than 1 and 2 as read, and mode 1 marks types 1 and 2 as read,
	 * displayed or not. Other modes change nothing and return false.
	 */
	public boolean updateReadStatus(int mode)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		args.put("read", "1");
			
		switch(mode)
		{
		case 0:
			return db.update(TABLE_NOTIFICATION, args, "type <> 1 AND type <> 2", null) > 0;
		case 1:
			Log.d("database_funa", "update here");
			return db.update(TABLE_NOTIFICATION, args, "type = 1 OR type = 2", null) > 0;
		default:
			return false;
		}
	}
	
	/**
	 * Applies to every type 1 row of the uid. Both showing and hiding also mark those rows read,
	 * so they leave the unread counts.
	 */
	public boolean updateDisplayStatus(long id, boolean status)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		if(status)
			args.put("allow_display", "1");
		else
			args.put("allow_display", "0");
		args.put("read", "1");
		
		return db.update(TABLE_NOTIFICATION, args, "uid= ? AND type = ?", new String[]{String.valueOf(id),"1"}) > 0;
	}
	
	/**
	 * Hides every notification of the given type and marks it read.
	 */
	public boolean updateDisplayStatus(int type)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		
		args.put("allow_display", "0");
		args.put("read", "1");
		
		return db.update(TABLE_NOTIFICATION, args, "type= ?", new String[]{String.valueOf(type)}) > 0;
	}
	
	/**
	 * Replaces the message of every type 1 row from this uid.
	 */
	public boolean updateNotificationMsg(long id,String msg)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = new ContentValues();  
		args.put("msg", msg);
		
		return db.update(TABLE_NOTIFICATION, args, "uid= ? AND type = ?", new String[]{String.valueOf(id),"1"}) > 0;
	}
	
	/**
	 * Deletes all notifications from uid, of any type.
	 */
	public boolean delete_notifications(String uid)
	{
		SQLiteDatabase db = getWritableDatabase();
	    return db.delete(TABLE_NOTIFICATION, "uid = ?",new String[]{uid}) > 0;
	}
	
	/**
	 * Upserts zones by zone_id. Only the first zone member's arrive and left flags are stored. A
	 * zone with an empty member list makes get(0) throw, which rolls back the whole batch.
	 */
	public void add_geofences(ArrayList<Geofence> obj) 
    {
		SQLiteDatabase db = getWritableDatabase();
		
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_GEOFENCE + " values (?,?,?,?,?,?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			for(int i=0;i<obj.size();i++)
			{
				insert.bindString(1, obj.get(i).getZoneId());
				insert.bindString(2, String.valueOf(obj.get(i).getZoneCreatorId()));
				insert.bindString(3, String.valueOf(obj.get(i).getZoneLatitude()));
				insert.bindString(4, String.valueOf(obj.get(i).getZoneLongitude()));
				insert.bindString(5, String.valueOf(obj.get(i).getZoneRadius()));
				insert.bindString(6, obj.get(i).getZoneAddress());
				if(obj.get(i).getZoneMembers().get(0).getZoneArriveAlert())
					insert.bindString(7, "1");
				else
					insert.bindString(7, "0");
				if(obj.get(i).getZoneMembers().get(0).getZoneLeftAlert())
					insert.bindString(8, "1");
				else
					insert.bindString(8, "0");
				insert.execute();
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();

	}
	
	/**
	 * Works like the list version for one zone. An empty member list makes get(0) throw, so
	 * nothing is written.
	 */
	public void add_geofences(Geofence obj) 
    {
		String TAG = "add-geofences";
		SQLiteDatabase db = getWritableDatabase();
		
		try 
		{
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_GEOFENCE + " values (?,?,?,?,?,?,?,?)"; 
			SQLiteStatement insert = db.compileStatement(sql);
					
			Log.d(TAG,obj.getZoneId()+", "+String.valueOf(obj.getZoneCreatorId()));
			insert.bindString(1, obj.getZoneId());
			insert.bindString(2, String.valueOf(obj.getZoneCreatorId()));
			insert.bindString(3, String.valueOf(obj.getZoneLatitude()));
			insert.bindString(4, String.valueOf(obj.getZoneLongitude()));
			insert.bindString(5, String.valueOf(obj.getZoneRadius()));
			insert.bindString(6, obj.getZoneAddress());
			if(obj.getZoneMembers().get(0).getZoneArriveAlert())
				insert.bindString(7, "1");
			else
				insert.bindString(7, "0");
			if(obj.getZoneMembers().get(0).getZoneLeftAlert())
				insert.bindString(8, "1");
			else
				insert.bindString(8, "0");
			insert.execute();
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			Log.w("Error", e);
		} 
		finally 
		{
			db.endTransaction();
		}
		db.close();

	}
	
	/**
	 * Rebuilds each zone with a one-element member list holding the stored flags, the shape
	 * add_geofences reads from.
	 */
	public ArrayList<Geofence> get_geofences()
	{
		String TAG = "get-geofences";
		
		ArrayList<Geofence> list = new ArrayList<Geofence>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_GEOFENCE, null, null, null, null,	
					null, null);
		
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());	
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				Geofence obj = new Geofence();
				obj.setZoneId(cursor.getString(0));
				Log.d(TAG,obj.getZoneId());
				obj.setZoneCreatorId(cursor.getInt(1));
				Log.d(TAG,obj.getZoneCreatorId()+"");
				obj.setZoneLatitude(cursor.getDouble(2));
				Log.d(TAG,obj.getZoneLatitude()+"");
				obj.setZoneLongitude(cursor.getDouble(3));
				Log.d(TAG,obj.getZoneLongitude()+"");
				obj.setZoneRadius(cursor.getDouble(4));
				Log.d(TAG,obj.getZoneRadius()+"");
				obj.setZoneAddress(cursor.getString(5));
				Log.d(TAG,obj.getZoneAddress()+"");
				
				GeofenceMember alert = new GeofenceMember();
				if(cursor.getInt(6) == 1)
					alert.setZoneArriveAlert(true);
				else
					alert.setZoneArriveAlert(false);
				if(cursor.getInt(7) == 1)
					alert.setZoneLeftAlert(true);
				else
					alert.setZoneLeftAlert(false);
				
				ArrayList<GeofenceMember> alertList = new ArrayList<GeofenceMember>();
				
				alertList.add(alert);
				obj.setZoneMembers(alertList);
				Log.d(TAG,obj.getZoneMembers().get(0).getZoneArriveAlert()+","+obj.getZoneMembers().get(0).getZoneLeftAlert());
				list.add(obj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns a Geofence with nothing set when the id is unknown.
	 */
	public Geofence get_geofence(String id)
	{
		String TAG = "get-geofence-by-id";
		
		SQLiteDatabase db = getReadableDatabase();
		
		String condition = "zone_id = ?";
		
		Cursor cursor = db.query(TABLE_GEOFENCE, null, condition, new String[]{id}, null,	
					null, null);
		
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());	
		
		Geofence obj = new Geofence();
		
		if (cursor.moveToFirst()) 
		{
			do 
			{
				obj.setZoneId(cursor.getString(0));
				obj.setZoneCreatorId(cursor.getInt(1));
				obj.setZoneLatitude(cursor.getDouble(2));
				obj.setZoneLongitude(cursor.getDouble(3));
				obj.setZoneRadius(cursor.getDouble(4));
				obj.setZoneAddress(cursor.getString(5));
				
				GeofenceMember alert = new GeofenceMember();
				if(cursor.getInt(6) == 1)
					alert.setZoneArriveAlert(true);
				else
					alert.setZoneArriveAlert(false);
				if(cursor.getInt(7) == 1)
					alert.setZoneLeftAlert(true);
				else
					alert.setZoneLeftAlert(false);
				
				ArrayList<GeofenceMember> alertList = new ArrayList<GeofenceMember>();
				
				alertList.add(alert);
				obj.setZoneMembers(alertList);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return obj;
	}
	
	public boolean delete_geofences()
	{
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every zone and returns whether any existed.
		return db.delete(TABLE_GEOFENCE, null,null) > 0;
	}
	
	public boolean delete_geofence(String id)
	{
		SQLiteDatabase db = getWritableDatabase();
	    return db.delete(TABLE_GEOFENCE, "zone_id = ?",new String[]{id}) > 0;
	}
	
	/**
	 * Upserts one state row per uid, binding every field as decimal text. A failure on any element
	 * rolls back the whole batch.
	 */
	public void add_state(ArrayList<UserState> obj)
	{
		String TAG = "add-state-db";
		SQLiteDatabase db = getWritableDatabase();
		Log.d(TAG, "start add state");
		try {
			db.beginTransaction();
			String sql = "Insert Or Replace into " + TABLE_USER_STATE + " values (?,?,?,?,?)";
			SQLiteStatement insert = db.compileStatement(sql);
			
			for(int i = 0; i < obj.size(); ++i)
			{
				Log.d(TAG, "store state:" + obj.get(i).getUid() + " " + obj.get(i).getLoggedIn() + " " + obj.get(i).getShareLoc() + " " + obj.get(i).getLocService() + " " + obj.get(i).getUnInstalled());
				insert.bindString(1, String.valueOf(obj.get(i).getUid()));
				insert.bindString(2, String.valueOf(obj.get(i).getLoggedIn()));
				insert.bindString(3, String.valueOf(obj.get(i).getShareLoc()));
				insert.bindString(4, String.valueOf(obj.get(i).getLocService()));
				insert.bindString(5, String.valueOf(obj.get(i).getUnInstalled()));
				insert.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.w("Error", e);
		} finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * uid must be a decimal number: it is parsed before the query, and a NumberFormatException
	 * propagates to the caller. Because the uid is preset, a missing row still yields a UserState
	 * carrying that uid, with its other fields left unset.
	 */
	public UserState get_user_state(String uid)
	{
		String TAG = "get-userstate-db";
		
		String condition = "uid= ?";
		UserState obj = new UserState();
		obj.setUid(Long.parseLong(uid));
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_USER_STATE, null, condition, new String[]{uid}, null, null, null);
		Integer rowCount = cursor.getCount();
		Log.i(TAG, rowCount.toString());
		
		if(cursor.moveToLast())
		{
			do
			{
				Log.d(TAG,"get state:" + cursor.getLong(0) + " " + cursor.getLong(1) + " " + cursor.getLong(2) + " " + cursor.getLong(3) + " " + cursor.getLong(4));
				obj.setUid(cursor.getLong(0));
				obj.setLoggedIn(cursor.getInt(1));
				obj.setShareLoc(cursor.getInt(2));
				obj.setLocService(cursor.getInt(3));
				obj.setUnInstalled(cursor.getInt(4));
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return obj;
	}
}
