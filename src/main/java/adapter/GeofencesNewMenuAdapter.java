/*
 * Backs a grid of geofence zones, one cell per zone, built from four parallel lists (ids, names,
 * latitudes, longitudes) that share one index. Each cell shows the zone name over a map centered
 * on the zone's coordinates; once the map loads, a snapshot is written to app storage and a
 * preference flag records it. Tapping the map or choosing Edit from the cell's popup menu does one
 * of two things. If the stored copy is marked as matching the server, it syncs the geofence's
 * member list against the local database and opens GeofenceAlertSettings; otherwise it starts a
 * member-list fetch. Delete asks for confirmation, then hands the zone, its position and this
 * adapter to DeleteGeofence; the public remove and notify methods let the parallel lists shrink
 * and the grid refresh.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.bradaren.funa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import model.FunaDB;
import model.Geofence;
import model.GeofenceMember;
import model.User;

import util.CreatedGeofenceManager;
import util.DeleteGeofence;
import util.GetGeofenceMemberList;
import util.NetworkUtil;

import view.GeofenceAlertSettings;

/**
 * Position is the single index into all four zone lists, so the lists must stay the same length
 * for a cell to show one zone's data.
 */
public class GeofencesNewMenuAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Entry i of zoneName, zoneLatitude, zoneLongitude and zoneId describes the same zone; the
	 * caller's lists are kept by reference, so removals here change them too.
	 */
	private final ArrayList<String> zoneName;
	private final ArrayList<Double> zoneLatitude;
	private final ArrayList<Double> zoneLongitude;
	private final ArrayList<String> zoneId;
	/**
	 * Static, so all instances share it; each constructor replaces it with an inflater from its
	 * own context.
	 */
	private static LayoutInflater inflater = null;
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * Holds the most recent popup opened from any cell; opening a menu or tapping a map in one
	 * cell first dismisses a popup showing from another.
	 */
	private PopupWindow popupWindow;
	/**
	 * Passed to every cell's MapView.onCreate.
	 */
	private final Bundle savedInstanceState;
	/**
	 * Store whose boolean key "geofence_menu_pic_" plus the zone id is set true after that zone's
	 * map snapshot is saved.
	 */
	private SharedPreferences geofence_menu_prefs;
	/**
	 * Reloaded on each edit or map tap; its boolean per zone id tells whether the local member
	 * settings match the server.
	 */
	private SharedPreferences geo_member_settings_server_prefs;
	private FunaDB db;
	
	/**
	 * Scratch slot shared by all cells for the geofence being edited; reset to null at the start
	 * of each edit or map tap.
	 */
	private Geofence newGeofence;
	/**
	 * Replaced with FunaDB.get_members on each sync; the initial empty list is only seen before
	 * the first one.
	 */
	private ArrayList<User> memberList = new ArrayList<User>();

	private Gson mGson = new Gson();

	private static final String TAG = "geo-new-menu-adapter";
	
	/**
	 * Column width and row height arrive as doubles and are truncated to whole pixels, so 240.9
	 * becomes 240.
	 */
	public GeofencesNewMenuAdapter(Context context, Bundle savedInstanceState,
			ArrayList<String> zoneId, ArrayList<String> zoneName,
			ArrayList<Double> zoneLatitude, ArrayList<Double> zoneLongitude,
			double gridView_column_width_, double gridView_row_height_) {
		this.context = context;
		this.savedInstanceState = savedInstanceState;
		this.zoneId = zoneId;
		this.zoneName = zoneName;
		this.zoneLatitude = zoneLatitude;
		this.zoneLongitude = zoneLongitude;
		layoutParams = new RelativeLayout.LayoutParams(
				(int) gridView_column_width_, (int) gridView_row_height_);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		geofence_menu_prefs = context.getSharedPreferences(
				"geofencesMenuPicsStore", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		// The count follows zoneId alone, so the other three lists must be at least as long or
		// getView will index past their end.
		return zoneId.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not zone data; callers must read the lists by that index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View gridView;

		// Inflates a new cell on every call instead of reusing convertView, so each cell gets its
		// own MapView and listeners bound to this position.
		gridView = inflater.inflate(R.layout.my_new_grid_item, null);
		TextView zoneNameTitle = (TextView) gridView
				.findViewById(R.id.new_zone_name);

		final RelativeLayout geofenceMenuItem = (RelativeLayout) gridView
				.findViewById(R.id.geofence_new_menu_item);

		final ImageView popupMenuImage = (ImageView) gridView
				.findViewById(R.id.option_menu);

		zoneNameTitle.setText(zoneName.get(position));

		// Wrapped in AbsListView.LayoutParams for the grid parent; the shared width and height
		// give every cell the same size.
		geofenceMenuItem.setLayoutParams(new AbsListView.LayoutParams(
				layoutParams));

		final MapView mapView = (MapView) gridView.findViewById(R.id.mapview);
		// MapView needs its onCreate lifecycle call before getMapAsync can deliver the map.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(final GoogleMap map) {
				map.getUiSettings().setMapToolbarEnabled(false);
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
						zoneLatitude.get(position), zoneLongitude.get(position))));

				map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

					@Override
					public void onMapLoaded() {
						// Centers again once tiles have loaded so the snapshot taken next is
						// framed on the zone.
						map.moveCamera(CameraUpdateFactory
								.newLatLng(new LatLng(zoneLatitude.get(position),
										zoneLongitude.get(position))));

						map.snapshot(new GoogleMap.SnapshotReadyCallback() {

							@Override
							public void onSnapshotReady(Bitmap snapshot) {
								// One file per zone id under the app's external Pictures
								// directory, overwritten each time the cell's map loads.
								mImageCaptureUri = Uri
										.fromFile(new File(
												context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
												"geofence_menu_pic_"
														+ zoneId.get(position)
														+ ".jpg"));

								String selectedImagePath = mImageCaptureUri
										.getPath();
								// Any failure while saving is logged and ignored. The stream is
								// closed whether or not the save succeeds.
								FileOutputStream out = null;
								try {
									out = new FileOutputStream(
											selectedImagePath);
									
									Log.d(TAG, "Picture Path:"
											+ selectedImagePath);

									snapshot.compress(Bitmap.CompressFormat.PNG,
											100, out);

									out.flush();
									out.close();

									// The flag is written only after compress, flush and close
									// succeed; an exception jumps past it. commit writes
									// synchronously.
									geofence_menu_prefs
											.edit()
											.putBoolean(
													"geofence_menu_pic_"
															+ zoneId.get(position),
													true).commit();
								} catch (Exception e) {
									Log.d(TAG, "ErrorInSaveScreenShot: "
											+ e.toString());
								} finally {
									if (out != null) {
										try {
											out.close();
										} catch (Exception e) {
											Log.d(TAG, "ErrorInSaveScreenShot: "
													+ e.toString());
										}
									}
								}
							}

						});

					}
				});
				
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					
					@Override
					public void onMapClick(LatLng latLng) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						
						geo_member_settings_server_prefs = context.getSharedPreferences(
								"geofence_member_settings_server",
								Context.MODE_PRIVATE);

						// A missing key reads false, so a zone never marked as synced goes to the
						// server-fetch branch.
						final boolean sameAsServer = geo_member_settings_server_prefs.getBoolean(zoneId.get(position), false);
						
						if (sameAsServer){
							CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(context);
							newGeofence = null;
							
							// Scans the stored geofences for the first whose id equals this cell's
							// zone id; after syncing that one, OUTER_FOR ends the scan.
							OUTER_FOR: for (int i = 0; i < mCreatedGeofenceManager.getGeofencesSize(); i++) {
								if (!mCreatedGeofenceManager
										.getAllGeofences()
										.getGeofence(i).getZoneId()
										.equals(zoneId.get(position))) {
									continue;
								} else {
									newGeofence = mCreatedGeofenceManager
											.getAllGeofences().getGeofence(i);
									
									Log.d(TAG, mGson.toJson(newGeofence.getZoneMembers()));
									
									db = new FunaDB(context);
									memberList = db.get_members();
									Log.d(TAG, mGson.toJson(memberList));

									
										// Prune pass over the zone's members. A member whose id
										// matches a local member with state 1 stays. A match with
										// any other state is removed, and so is a member still
										// unmatched at the last local member. Each removal is
										// saved with updateGeofence, and j-- makes the next round
										// re-check the element that shifted into slot j. Example:
										// zone [A,B], locals [A state 1, C state 1]: A stays at
										// k=0; B is unmatched at k=1, removed, j drops to 0, and
										// the loop ends. With no local members, nothing is
										// removed.
										for (int j = 0; j < newGeofence
												.getZoneMembers().size(); j++) {
											for (int k = 0; k < memberList
													.size(); k++) {
												if (newGeofence
														.getZoneMembers()
														.get(j)
														.getZoneMemberId() == memberList
														.get(k).getUid()) {
													if (memberList.get(k)
															.getState() == 1) {
														break;
													} else {

														newGeofence
																.getZoneMembers()
																.remove(j);
														mCreatedGeofenceManager
																.updateGeofence(newGeofence);

														j--;
														break;
													}
												} else {
													if (k == memberList.size() - 1) {
														newGeofence
																.getZoneMembers()
																.remove(j);
														mCreatedGeofenceManager
																.updateGeofence(newGeofence);

														j--;
														break;
													} else {
														continue;
													}
												}
											}
										}

										// Adds every local member with state 1 who is not yet in
										// the zone, with both flags false. An add happens only
										// when the scan reaches the last zone member; a zone with
										// no members gets the first one before the scan.
										for (int l = 0; l < memberList
												.size(); l++) {

											if (memberList.get(l).getState() == 1) {
													if (newGeofence.getZoneMembers().isEmpty()) {
														newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(l).getUid(), false, false));
														mCreatedGeofenceManager.updateGeofence(newGeofence);
													}
													for (int m = 0; m < newGeofence
															.getZoneMembers()
															.size(); m++) {
														if (newGeofence
																.getZoneMembers()
																.get(m)
																.getZoneMemberId() == memberList
																.get(l)
																.getUid()) {
															break;
														} else {

															if (m == newGeofence
																	.getZoneMembers()
																	.size() - 1) {
																newGeofence
																		.getZoneMembers()
																		.add(new GeofenceMember(
																						memberList
																								.get(l)
																								.getUid(),
																						false,
																						false));
																mCreatedGeofenceManager
																		.updateGeofence(newGeofence);
																break;
															} else {
																continue;
															}
														}
													}
											}
										}
									break OUTER_FOR;
								}
							}
							
							// If no stored geofence matched, newGeofence stays null and the editor is not
							// opened.
							if (newGeofence == null) {
								return;
							}
							// The editor gets the synced geofence as JSON, mode "edit", and
							// editGeofenceAreaDetails false.
							Intent i = new Intent(context,
									GeofenceAlertSettings.class);
							String json = mGson.toJson(newGeofence);
							i.putExtra("geofenceManageMode", "edit");
							i.putExtra("geofenceData", json);
							i.putExtra("editGeofenceAreaDetails", false);
							Log.d(TAG, json);
							context.startActivity(i);
						} else {
							// Not marked as synced: fetch this zone's member list from the server
							// when online, otherwise show a toast and do nothing else.
							if (NetworkUtil.hasInternet(context)) {
								GetGeofenceMemberList mGetGeofenceMemberList = new GetGeofenceMemberList(context, zoneId.get(position));
								mGetGeofenceMemberList.execute();
							} else {
								Toast.makeText(
										context,
										context.getResources().getString(R.string.geofence_getmembersettingswithoutinternet_toast),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});

		popupMenuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Initialize a new instance of LayoutInflater service
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Inflate the custom layout/view
				View customView = inflater.inflate(
						R.layout.geofence_menu_items, null);

				// Only one popup exists at a time; a showing one is closed before the field is
				// replaced.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

				// Initialize a new instance of popup window
				popupWindow = new PopupWindow(customView,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				TextView geofence_popup_menu_edit_item = (TextView) customView
						.findViewById(R.id.edit_item);
				TextView geofence_popup_menu_delete_item = (TextView) customView
						.findViewById(R.id.delete_item);

				// Both items are at least the cell's width less 20 px; getWidth is read at click
				// time, after layout, so it is the laid-out cell width.
				geofence_popup_menu_edit_item
						.setMinimumWidth(geofenceMenuItem.getWidth() - 20);
				geofence_popup_menu_delete_item
						.setMinimumWidth(geofenceMenuItem.getWidth() - 20);
				
				geofence_popup_menu_edit_item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (popupWindow != null
										&& popupWindow.isShowing()) {
									popupWindow.dismiss();
								}
								
								geo_member_settings_server_prefs = context.getSharedPreferences(
										"geofence_member_settings_server",
										Context.MODE_PRIVATE);
								
								final boolean sameAsServer = geo_member_settings_server_prefs.getBoolean(zoneId.get(position), false);

								// Repeats the map-tap branch step for step, so the two entry
								// points behave the same only while both copies match.
								if (sameAsServer){
									CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(context);
									newGeofence = null;
									
									OUTER_FOR: for (int i = 0; i < mCreatedGeofenceManager.getGeofencesSize(); i++) {
										if (!mCreatedGeofenceManager
												.getAllGeofences()
												.getGeofence(i).getZoneId()
												.equals(zoneId.get(position))) {
											continue;
										} else {
											newGeofence = mCreatedGeofenceManager
													.getAllGeofences().getGeofence(i);
											
											Log.d(TAG, mGson.toJson(newGeofence.getZoneMembers()));
											
											db = new FunaDB(context);
											memberList = db.get_members();
											Log.d(TAG, mGson.toJson(memberList));

											
												// Same prune rules as the map-tap path: keep members
												// with an active local match, remove the rest, and
												// persist each removal.
												for (int j = 0; j < newGeofence
														.getZoneMembers().size(); j++) {
													for (int k = 0; k < memberList
															.size(); k++) {
														if (newGeofence
																.getZoneMembers()
																.get(j)
																.getZoneMemberId() == memberList
																.get(k).getUid()) {
															if (memberList.get(k)
																	.getState() == 1) {
																break;
															} else {

																newGeofence
																		.getZoneMembers()
																		.remove(j);
																mCreatedGeofenceManager
																		.updateGeofence(newGeofence);

																j--;
																break;
															}
														} else {
															if (k == memberList.size() - 1) {
																newGeofence
																		.getZoneMembers()
																		.remove(j);
																mCreatedGeofenceManager
																		.updateGeofence(newGeofence);

																j--;
																break;
															} else {
																continue;
															}
														}
													}
												}

												// Same add rules as the map-tap path: each local
												// member with state 1 not yet in the zone is
												// appended with both flags false and saved.
												for (int l = 0; l < memberList
														.size(); l++) {

													if (memberList.get(l).getState() == 1) {
															if (newGeofence.getZoneMembers().isEmpty()) {
																newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(l).getUid(), false, false));
																mCreatedGeofenceManager.updateGeofence(newGeofence);
															}
															for (int m = 0; m < newGeofence
																	.getZoneMembers()
																	.size(); m++) {
																if (newGeofence
																		.getZoneMembers()
																		.get(m)
																		.getZoneMemberId() == memberList
																		.get(l)
																		.getUid()) {
																	break;
																} else {

																	if (m == newGeofence
																			.getZoneMembers()
																			.size() - 1) {
																		newGeofence
																				.getZoneMembers()
																				.add(new GeofenceMember(
																								memberList
																										.get(l)
																										.getUid(),
																								false,
																								false));
																		mCreatedGeofenceManager
																				.updateGeofence(newGeofence);
																		break;
																	} else {
																		continue;
																	}
																}
															}
													}
												}
											break OUTER_FOR;
										}
									}

									// No stored geofence matched, so the handler returns without
									// opening the editor.
									if (newGeofence == null) {
										return;
									}
									Intent i = new Intent(context,
											GeofenceAlertSettings.class);
									String json = mGson.toJson(newGeofence);
									i.putExtra("geofenceManageMode", "edit");
									i.putExtra("geofenceData", json);
									i.putExtra("editGeofenceAreaDetails", false);
									Log.d(TAG, json);
									context.startActivity(i);
								} else {
									if (NetworkUtil.hasInternet(context)) {
										GetGeofenceMemberList mGetGeofenceMemberList = new GetGeofenceMemberList(context, zoneId.get(position));
										mGetGeofenceMemberList.execute();
									} else {
										Toast.makeText(
												context,
												context.getResources().getString(R.string.geofence_getmembersettingswithoutinternet_toast),
												Toast.LENGTH_SHORT).show();
									}
								}
							}

						});

				geofence_popup_menu_delete_item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								popupWindow.dismiss();

								// Deletion needs a connection; offline, a toast is shown and
								// nothing is changed.
								if (NetworkUtil.hasInternet(context)) {
									// Not cancelable, so only Yes or No closes it; the content is
									// the zone name in bold, a newline, then the warning text.
									new MaterialDialog.Builder(context)
											.title(context
													.getResources()
													.getString(
															R.string.geofence_deletegeo_dialog_title))
											.content(
													TextUtils.concat(Html.fromHtml("<b>"
															+ zoneName
																	.get(position)
															+ "</b>"),
															"\n",
															context
																	.getResources()
																	.getString(
																			R.string.geofence_deletegeo_dialog_content)))
											.cancelable(false)
											.positiveText(
													context.getResources()
															.getString(
																	R.string.yes_dialog_action))
											.negativeText(
													context.getResources()
															.getString(
																	R.string.no_dialog_action))
											.callback(
													new MaterialDialog.ButtonCallback() {
														@Override
														public void onPositive(
																MaterialDialog dialog) {

															// Position, name and id are captured when the cell
															// was bound, so they identify this cell's zone as of
															// that getView call.
															DeleteGeofence mDelete = new DeleteGeofence(
																	context,
																	GeofencesNewMenuAdapter.this,
																	zoneName.get(position),
																	zoneId.get(position),
																	position);

															mDelete.execute();

														}
													}).show();
								} else {
									Toast.makeText(
											context,
											context.getResources().getString(R.string.geofence_deletegeowithoutinternet_toast),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				// Offsets in px are x = -(cell width - 30 * scale) and y = -(30 * scale); at 320
				// dpi the scale is 2.0, so a 300 px cell gives x = -240 and y = -60, shifting the
				// popup left and up from its spot below the icon.
				DisplayMetrics displayMetrics = context.getResources()
						.getDisplayMetrics();
				// Float division keeps fractional scales such as 1.5 at 240 dpi and 0.75 at
				// 120 dpi.
				float density_per_dpi = displayMetrics.densityDpi / 160f;

				// display popup below
				popupWindow.showAsDropDown(
						popupMenuImage,
						(int) ((geofenceMenuItem.getWidth() - density_per_dpi * 30) * -1),
						(int) -(density_per_dpi * 30));
			}
		});

		mapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

		// Each cell is returned with its map, tap and menu listeners already bound to this
		// position.
		return gridView;
	}

	/**
	 * Shared by all cells; each snapshot callback overwrites it and reads it back immediately
	 * within the same callback.
	 */
	private Uri mImageCaptureUri;

	/**
	 * Each remove method shrinks one list. Call all four with the same position, then
	 * callNotifyDataSetChanged; otherwise the lists fall out of step and getView shows mixed zone
	 * data.
	 */
	public void removeZoneName(int position) {
		zoneName.remove(position);

	}

	public void removeZoneId(int position) {
		zoneId.remove(position);

	}

	public void removeZoneLatitude(int position) {
		zoneLatitude.remove(position);

	}

	public void removeZoneLongitude(int position) {
		zoneLongitude.remove(position);

	}

	/**
	 * Public wrapper so code holding this adapter can refresh the grid after removals.
	 */
	public void callNotifyDataSetChanged() {
		notifyDataSetChanged();
	}

	/**
	 * Null until the first menu tap; after that it returns the most recent popup, whether showing
	 * or not.
	 */
	public PopupWindow getPopupWindow() {
		return popupWindow;
	}
}
