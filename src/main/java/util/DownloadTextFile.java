/*
 * Fetches per-day check-in history archives from the server, unpacks them into external cache
 * storage, loads their tab-separated rows into the local database, then asks a HistoryFragment to
 * refresh its list. getClientFileUrl and getMemberFileUrl check the database's per-day download
 * status for the day before, the given day and the day after, and start one GetTextFileUrl task
 * for each day not yet marked. Each task downloads on a background thread and unzips through
 * unzipFile after checkZipEntries. On the UI thread it then feeds matching files to
 * TextFileRetrieve and records completion. Tasks share the outer m_id, previous, next and current
 * fields and a single temp.zip path.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bradaren.funa.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import library.DecompressZip;
import library.ExternalStorage;

import model.CheckIn;
import model.FunaDB;

import org.apache.http.client.ClientProtocolException;

import view.HistoryFragment;

public class DownloadTextFile {
	private static final String TAG = "download-text-file";
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * Each GetTextFileUrl constructor writes this field ("0" for the client, the member id
	 * otherwise), and doInBackground and TextFileRetrieve read it later, so it holds the value of
	 * the most recently constructed task.
	 */
	private String m_id = "0";
	private String u_id = "";
	private Context mContext;
	private HistoryFragment mFragment;
	private Calendar calendar = Calendar.getInstance();
    /**
     * The yyyyMMdd string is the date key for download status in FunaDB, the last segment of the
     * request URL and the start of the unpacked file names.
     */
    private SimpleDateFormat dateonlynodash = new SimpleDateFormat("yyyyMMdd");

	/**
	 * previous and next are set around current by the two entry points; onPostExecute compares
	 * each task's date against them to choose which status row to write.
	 */
	private Date previous, next, current;
	private boolean hasDownload = false;

	private SharedPreferences user_prefs;
	private SharedPreferences token_prefs;
	private SharedPreferences config_prefs;
	
	private FunaDB db;

	public DownloadTextFile(Context context, HistoryFragment fragment, String client_id, Date currentDate) {
		db = new FunaDB(context);
		mContext = context;
		mFragment = fragment;
		u_id = client_id;
		current = currentDate;
		
		user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
		token_prefs = context.getSharedPreferences("token", Context.MODE_PRIVATE);
		config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * From current day D, adding -1 gives D-1 as previous, then adding +2 from there gives D+1 as
	 * next. The client uses the key "0" in the status table. When the current day is already
	 * marked, the list is refreshed right away because no task for that day will refresh it.
	 */
	public void getClientFileUrl() {
		calendar.setTime(current);
		calendar.add(Calendar.DATE, -1);
		previous = calendar.getTime();
		calendar.add(Calendar.DATE, 2);
		next = calendar.getTime();

		if(!db.getCheckInDownloadStatus("0", dateonlynodash.format(previous)))
			new GetTextFileUrl(mFragment, u_id, dateonlynodash.format(previous)).execute();
		if(!db.getCheckInDownloadStatus("0", dateonlynodash.format(current))) {
			new GetTextFileUrl(mFragment, u_id, dateonlynodash.format(current)).execute();
		} else {
			mFragment.loadList();
			mFragment.updateList();
		}
		if(!db.getCheckInDownloadStatus("0", dateonlynodash.format(next)))
			new GetTextFileUrl(mFragment, u_id, dateonlynodash.format(next)).execute();
	}

	/**
	 * Same three-day logic as getClientFileUrl, but status is keyed by member_id and the member
	 * constructor is used, so the request path and storage directory use the member id.
	 */
	public void getMemberFileUrl(String member_id) {
		calendar.setTime(current);
		calendar.add(Calendar.DATE, -1);
		previous = calendar.getTime();
		calendar.add(Calendar.DATE, 2);
		next = calendar.getTime();
		
		if(!db.getCheckInDownloadStatus(member_id, dateonlynodash.format(previous)))
			new GetTextFileUrl(dateonlynodash.format(previous),  mFragment, u_id, member_id).execute();
		if(!db.getCheckInDownloadStatus(member_id, dateonlynodash.format(current))) {
			new GetTextFileUrl(dateonlynodash.format(current),  mFragment, u_id, member_id).execute();
		} else {
			mFragment.loadList();
			mFragment.updateList();
		}
		if(!db.getCheckInDownloadStatus(member_id, dateonlynodash.format(next)))
			new GetTextFileUrl(dateonlynodash.format(next),  mFragment, u_id, member_id).execute();
	}
	
	/**
	 * One download for one day and one id; fail carries the outcome from doInBackground to
	 * onPostExecute.
	 */
	public class GetTextFileUrl extends AsyncTask<Void, Void, Void> {
		protected static final String TAG = "get-text-url";
		private String mClient_id = "", mMember_id = "";
		private String url = "";
		private String mDate = "";
		private HistoryFragment mFragment;
		/**
		 * onPreExecute moves this per-task calendar to the day before mDate, and onPostExecute
		 * formats it when recording the current day's status.
		 */
		private Calendar calendar = Calendar.getInstance();
		private boolean fail = false;
		public GetTextFileUrl(String date, HistoryFragment fragment, String client_id, String member_id) {
			mFragment = fragment;
			mClient_id = client_id;
			mMember_id = member_id;
			mDate = date;
			m_id = member_id;
		}
		/**
		 * This form leaves mMember_id empty, which onPostExecute uses to pick the client directory
		 * and the client file prefix.
		 */
		public GetTextFileUrl(HistoryFragment fragment, String client_id, String date) {
			mDate = date;
			mFragment = fragment;
			mClient_id = client_id;
			m_id = "0";
			Log.d(TAG, mClient_id + " " + mDate);
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			Date date = null;
			try {
			// If mDate does not parse, the exception is only printed and calendar keeps the time
			// at which the task was created.
			date = dateonlynodash.parse(mDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(date != null) {
				calendar.setTime(date);
				calendar.add(Calendar.DATE, -1);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			File zipDir = null, zipFile = null;
			File file = null;
			
			//use /sdcache instead of data 
			zipDir = ExternalStorage.getSDCacheDir(mContext, "tmp");
			// The archive lands at the same temp.zip path in the tmp cache directory for every id
			// and date.
			zipFile = new File(zipDir.getPath() + "/temp.zip");

			// The branch is chosen by the shared m_id. The URL is url_prefix from the config
			// preferences followed by checkin/<id>/history/<yyyyMMdd>.
			if(!m_id.equals("0")) {
				//storage directory for the member
				file = ExternalStorage.getSDCacheDir(mContext, m_id);
				Log.d(TAG, "uid:" + mMember_id);
				url = config_prefs.getString("url_prefix", "https://api.app.example/V.0.3.3/") + "checkin/" + mMember_id + "/history/" + mDate;

			} else {
				//storage directory for the client
				Log.d(TAG, "uid" + mClient_id);
				file = ExternalStorage.getSDCacheDir(mContext, mClient_id);
				url = config_prefs.getString("url_prefix", "https://api.app.example/V.0.3.3/") + "checkin/" + mClient_id + "/history/" + mDate;
			}
			
			{

				OutputStream os = null;
				InputStream is = null;
				File tmp = null;
				try {

					try {
						// Downloading into a temp file first means temp.zip is only replaced by
						// renaming a finished copy.
						tmp = File.createTempFile("download", ".tmp", zipDir);
						URL fileUrl = new URL(url);
						Log.d(TAG, "url: " + url);
						HttpURLConnection urlConn = (HttpURLConnection) fileUrl.openConnection();
						urlConn.setRequestMethod("GET");
						// The uid and access-token headers come from stored preferences; missing
						// values are sent as empty strings.
						urlConn.setRequestProperty("uid", user_prefs.getString("uid", ""));
						Log.d(TAG, user_prefs.getString("uid", ""));
						urlConn.setRequestProperty("access-token", token_prefs.getString("accessToken", ""));
						
						// Any status other than 200 marks failure. The return still runs finally,
						// which closes streams and deletes tmp, and the unzip is skipped because
						// fail is set.
						if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							fail = true;
							return null;
						} else {
							is = new DataInputStream(urlConn.getInputStream());
							os = new BufferedOutputStream(
									new FileOutputStream(tmp));
							copyStream(is, os);
							// Nulling tmp after the rename keeps finally from deleting the file
							// now named temp.zip.
							tmp.renameTo(zipFile);
							tmp = null;
							Log.d(TAG, "success");
						}
					} catch (IOException e) {
						Log.e(TAG, "download io", e);
						fail = true;
					} 
				} finally {
					Log.d(TAG, "finally");
					if (tmp != null) {
						try {
							tmp.delete();
						} catch (Exception e) {
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (Exception e) {
						}
					}
					// Unzipping runs inside finally and only on success. An unzip IOException,
					// including an entry rejected by checkZipEntries, turns the task into a
					// failure.
					if (!fail) {
						long length = zipFile.length();
						Log.d(TAG, "size: " + length);
						try {
							unzipFile(zipFile, file);
						} catch (IOException e) {
							Log.e(TAG, "unzip io", e);
							fail = true;
						}
					}
				}
			} 
		
			return null;
		}
		
		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(!fail) {
				
            	File sdcard_path = Environment.getExternalStorageDirectory();
            	String file_path = null;
            	
				
				if(!mMember_id.equals("")) {
					file_path = "/Android/data/com.bradaren.funa/files/" + mMember_id;
				} else {
					file_path = "/Android/data/com.bradaren.funa/files/" + mClient_id;
				}

				File folder = new File(sdcard_path, file_path); 
			
				File[] listOfFiles = folder.listFiles();
            
				Log.d(TAG, "folder exist: " + folder.getPath() + " , " + (listOfFiles != null ? listOfFiles.length : 0));
            
				// listFiles gives null when the folder is missing or unreadable; that case only
				// logs and writes no status row.
				if(listOfFiles != null) {

					for (int i = 0; i < listOfFiles.length; i++) {

						if (listOfFiles[i].isFile()) {
							   Log.d(TAG,"File " + listOfFiles[i].getName());
							   if(!mMember_id.equals("")) {
							   	// Only files whose names start with <yyyyMMdd>_<id> for this
							   	// task's day are parsed into the database and then deleted; other
							   	// files in the folder are left in place.
							   	if(listOfFiles[i].getName().startsWith(mDate + "_" + mMember_id)) {
							   		Log.d(TAG,"Member File " + listOfFiles[i].getName());
							   		File file_location = new File(sdcard_path, file_path + "/" + listOfFiles[i].getName());
							   		TextFileRetrieve(file_location);
							   		if(file_location.delete()) {
							   			Log.d(TAG,"Member File deleted");
							   		}
							   	}
							   } else {
								   if(listOfFiles[i].getName().startsWith(mDate + "_" + mClient_id)) {
								   	Log.d(TAG,"Client File " + listOfFiles[i].getName());
								   	File file_location = new File(sdcard_path, file_path + "/" + listOfFiles[i].getName());
								   	TextFileRetrieve(file_location);
								   	if(file_location.delete()) {
								   		Log.d(TAG, "Client File deleted");
								   	}
								   }
							   }
						   } else if (listOfFiles[i].isDirectory()) {
							   Log.d(TAG,"Directory " + listOfFiles[i].getName());
						   }
					}
				
					// For the current day, the status row is written for the date held in
					// calendar, which onPreExecute set to the day before mDate.
					if(mDate.equals(dateonlynodash.format(current))) {
						Log.d(TAG, "set current complete to true: " + dateonlynodash.format(calendar.getTime()));
						if(!mMember_id.equals("")) {
							db.add_checkins_download(mMember_id, dateonlynodash.format(calendar.getTime()), true);
						} else {
							db.add_checkins_download("0", dateonlynodash.format(calendar.getTime()), true); 
						}
					} else if(mDate.equals(dateonlynodash.format(previous))) {
						Log.d(TAG, "set previous complete to true: " + dateonlynodash.format(previous));
						if(!mMember_id.equals("")) {
							if(db.getCheckInDownloadStatus(mMember_id, dateonlynodash.format(current))) {
								db.add_checkins_download(mMember_id, dateonlynodash.format(previous), true);
							}
						} else {
							if(db.getCheckInDownloadStatus("0", dateonlynodash.format(current))) {
								db.add_checkins_download("0", dateonlynodash.format(previous), true);
							}
						}
						
					}
				} else {
					Log.d(TAG, "Write error. Storage failure");
				}
			} else {
            	Log.d(TAG, "Failed to download history file");
            }
			
			// This refresh runs for the current day even after a failed download, but only while
			// the fragment is still attached.
			if(mDate.equals(dateonlynodash.format(current))) {
				if(mFragment.isAdded()) {
					Log.d(TAG, "got next download");
					mFragment.loadList();
					mFragment.updateList();
				}
			}
			
		}
	}
	/**
	 * checkZipEntries runs first, so a bad archive is rejected before decompression starts; the
	 * destination is passed with a trailing separator.
	 */
	protected void unzipFile(File zipFile, File file) throws IOException{
		checkZipEntries(zipFile, file);
		DecompressZip decomp = new DecompressZip(zipFile.getPath(), file.getPath() + File.separator);
		Log.d(TAG, "zipFile:" + zipFile.getPath() + " destination:" + file.getPath());
		try {
			decomp.unzip();
		} catch (IOException e) {
			Log.e(TAG, "error", e);
			throw e;
		}
		
	}

	/**
	 * Each entry name is resolved against destDir and the canonical paths are compared; base ends
	 * with a separator so a sibling sharing the prefix does not pass. Example: destDir /c/7 gives
	 * base /c/7/; entry ../8/a resolves to /c/8/a and throws, while sub/a resolves to /c/7/sub/a
	 * and passes. The second test lets an entry resolving to destDir itself through.
	 */
	private static void checkZipEntries(File zipFile, File destDir) throws IOException {
		String base = destDir.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String path = new File(destDir, entry.getName()).getCanonicalPath();
				if (!path.startsWith(base) && !(path + File.separator).equals(base)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
			}
		} finally {
			zf.close();
		}
	}
	
	/**
	 * Split with limit -1 keeps trailing empty columns. A row that splits into a single field,
	 * such as an empty line, ends reading. A parse exception also ends reading, but records built
	 * before it are still stored, because add_checkins runs after the try;
	 * delete_checkins_schedule runs afterwards.
	 */
	public void TextFileRetrieve(File file) {
		String strLine = ""; 
		ArrayList<CheckIn> Checkins = new ArrayList<CheckIn>();
		
		FileInputStream fstream = null;
		try {
			fstream = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

			while((strLine =  br.readLine()) != null) {
				CheckIn rec = new CheckIn();

				String[] rowData = strLine.split("\t", -1);

				if(rowData.length != 1) {
					Log.d(TAG, m_id);
					// The uid comes from the shared m_id, not from the file name or a column.
					rec.setUid(Long.parseLong(m_id));
					rec.setLatitude(Double.parseDouble(rowData[1]));
					rec.setLongitude(Double.parseDouble(rowData[2]));
					rec.setAddress(rowData[3]);
					// Column 4 may be empty or the literal NULL; both map to pid 0.
					if(rowData[4].equals("") || rowData[4].equals("NULL")) {
						rec.setPid(0);
					} else {
						rec.setPid(Integer.parseInt(rowData[4]));
					}
					rec.setMsg(mContext.getResources().getString(R.string.no_available_action));
					rec.setBattery_level(Integer.parseInt(rowData[7]));
					rec.setAccuracy(Integer.parseInt(rowData[8]));

					// Rows with more than 11 columns carry signal, GPS and internet status in
					// columns 11 to 13; shorter rows get -112 and zeros.
					if(rowData.length > 11) {
						rec.setNetwork_signal(Integer.parseInt(rowData[11]));
						rec.setGps_status(Integer.parseInt(rowData[12]));
						rec.setInternet_status(Integer.parseInt(rowData[13]));
					} else {
						rec.setNetwork_signal(-112);
						rec.setGps_status(0);
						rec.setInternet_status(0);
					}

					// Rows with more than 14 columns carry route through country in columns 14 to
					// 18; shorter rows reuse the address as route and leave the rest empty.
					if(rowData.length > 14) {
						rec.setRoute(rowData[14]);
						rec.setSublocality(rowData[15]);
						rec.setCity(rowData[16]);
						rec.setState(rowData[17]);
						rec.setCountry(rowData[18]);
					} else {
						rec.setRoute(rec.getAddress());
						rec.setSublocality("");
						rec.setCity("");
						rec.setState("");
						rec.setCountry("");
					}

					// Columns 9 and 10 must be whole numbers; convertGMTtoLocal reads them as
					// epoch seconds, and a non-numeric value ends parsing.
					convertGMTtoLocal(rowData[9]);
					convertGMTtoLocal(rowData[10]);
					rec.setCreated(Long.parseLong(rowData[9]));
					rec.setUpdated(Long.parseLong(rowData[10]));

					rec.setCheckin_flag(true);
					Checkins.add(rec);
				} else {
					break;
				}
			}

			/* close file stream */
			fstream.close();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "client protocol exception");
		} catch (IOException e) {
			Log.e(TAG, "io exception");
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "index out of bound exception");
		} catch (NumberFormatException e) {
			Log.e(TAG, "number format exception");
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
				}
			}
		}
		Log.d(TAG, String.valueOf(Checkins.size()));
		db.add_checkins(Checkins);
		Log.e(TAG, "deleted number of checkins: " + db.delete_checkins_schedule());
	}
	
	/**
	 * The input in seconds is multiplied by 1000 to get milliseconds and formatted in the device's
	 * default time zone.
	 */
	public String convertGMTtoLocal(String date) {
		SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date dateValue = new Date(Long.parseLong(date)*1000L);
		
		return sdfgmt.format(dateValue.getTime());
	}
	
	/**
	 * Formats the current local time as yyyyMMdd; no time zone conversion is applied.
	 */
	public String convertLocaltoGMT() {
		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyyMMdd");		
		
		Date inputDate = calendar.getTime();
		return sdfgmt.format(inputDate.getTime());
	}
	
	public static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		copyStream(is, os, buffer, BUFFER_SIZE);
	}

	/**
	 * Reads up to bufferSize bytes at a time until read returns -1. Neither stream is flushed or
	 * closed here, so the caller owns closing, and bufferSize must not exceed buffer.length.
	 */
	public static void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufferSize)
			throws IOException {
		try {
			while (true) {
				int count = is.read(buffer, 0, bufferSize);
				if (count == -1) {
					break;
				}
				os.write(buffer, 0, count);
			}
		} catch (IOException e) {
			throw e;
		}
	}


    
}
