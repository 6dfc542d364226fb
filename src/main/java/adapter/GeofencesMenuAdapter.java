/*
 * Backs a grid of geofence zones, one cell per index of two parallel lists of zone ids and names,
 * each cell sized from the dimensions given to the constructor and drawn over a per-zone JPEG when
 * one is saved. Tapping a cell, or the edit entry of its popup, reads a per-zone flag from the
 * "geofence_member_settings_server" preferences. When the flag is set, the stored geofence with
 * that id has its members reconciled against the local database and is sent as JSON to
 * GeofenceAlertSettings in edit mode; otherwise GetGeofenceMemberList is started for the zone if
 * the network is up. The delete entry asks for confirmation and then hands this adapter, the zone
 * and its position to DeleteGeofence. The public remove methods and callNotifyDataSetChanged let
 * outside code shrink the grid, and one popup field is shared by all cells.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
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
import com.google.gson.Gson;
import com.bradaren.funa.R;

import java.io.File;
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

public class GeofencesMenuAdapter extends BaseAdapter {

    /**
     * Tag for every log line written here.
     */
    private static final String TAG = "geo-menu-adapter";
    private final Context context;
    /**
     * Index i of zoneName and index i of zoneId describe the same zone; both lists are stored by
     * reference, so changes made by the caller show up here.
     */
    private final ArrayList<String> zoneName;
    /**
     * getCount uses this list's size, so it must never be shorter than zoneName or getView would
     * read past zoneName's end.
     */
    private final ArrayList<String> zoneId;
    /**
     * Built once from the constructor's dimensions and copied into each cell's layout params.
     */
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Static, so every adapter instance shares it, and each constructor call replaces it.
     */
    private static LayoutInflater inflater;
    /**
     * The one popup currently tied to this adapter; each new one dismisses the previous before
     * replacing it, and it stays null until the first options tap.
     */
    private PopupWindow popupWindow;
    /**
     * The fields below are scratch state that each click handler overwrites before use.
     */
    private SharedPreferences geo_member_settings_server_prefs;
    private FunaDB db;
    private Geofence newGeofence;
    private ArrayList<User> memberList = new ArrayList<>();
    private Gson mGson = new Gson();

    public GeofencesMenuAdapter(Context context, ArrayList<String> pZoneId, ArrayList<String> pZoneName, double pScreenWidth, double pScreenHeight) {
        this.context = context;
        this.zoneId = pZoneId;
        this.zoneName = pZoneName;
        // The doubles are cast to int, which drops any fraction, e.g. 540.7 becomes 540 pixels.
        this.layoutParams = new RelativeLayout.LayoutParams((int) pScreenWidth, (int) pScreenHeight);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The zone count follows zoneId alone.
        return zoneId.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than any zone data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh cell on every call and ignores the recycled view, then wires three
     * listeners that capture this position.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final View gridView = inflater.inflate(R.layout.my_grid_item, null);

        TextView zoneNameTitle = (TextView) gridView.findViewById(R.id.zone_name);
        final RelativeLayout geofenceMenuItem = (RelativeLayout) gridView.findViewById(R.id.geofence_menu_item);
        ImageView popupMenuImage = (ImageView) gridView.findViewById(R.id.option_menu);

        zoneNameTitle.setText(zoneName.get(position));
        geofenceMenuItem.setLayoutParams(new AbsListView.LayoutParams(layoutParams));
        // When the file exists it is looked up and decoded once for the check and again for the
        // drawable that is set.
        if (getBackgroundDrawableFromBitmap(position) != null) {
            geofenceMenuItem.setBackground(getBackgroundDrawableFromBitmap(position));
        }

        popupMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup view is inflated on each tap of the options icon.
                LayoutInflater layoutInflater
                        = (LayoutInflater) context
                        .getSystemService(context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.geofence_menu_items, null);

                // Dismissing before replacing keeps at most one popup on screen, since the field
                // is shared by all cells.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView tv_edit = (TextView) popupView.findViewById(R.id.edit_item);
                TextView tv_delete = (TextView) popupView.findViewById(R.id.delete_item);
                // Minimum width is the cell width minus 20 raw pixels, not density-scaled units.
                tv_edit.setMinimumWidth(geofenceMenuItem.getWidth() - 20);
                tv_delete.setMinimumWidth(geofenceMenuItem.getWidth() - 20);
                // Set a click listener for the TextView

                tv_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }

                        // A missing key reads as false, so a zone never marked takes the network
                        // branch.
                        geo_member_settings_server_prefs = context.getSharedPreferences("geofence_member_settings_server", Context.MODE_PRIVATE);
                        boolean sameAsServer = geo_member_settings_server_prefs.getBoolean(zoneId.get(position), false);

                        if (sameAsServer) {

                            CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(context);
                            newGeofence = null;

                            // Linear search of the stored geofences for the one whose zone id
                            // matches this cell; getAllGeofences is called again on each test.
                            for (int geoCount = 0; geoCount < mCreatedGeofenceManager.getGeofencesSize(); geoCount++) {

                                if (mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCount).getZoneId().equals(zoneId.get(position))) {
                                    newGeofence = mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCount);
                                    Log.d(TAG, mGson.toJson(newGeofence.getZoneMembers()));
                                    db = new FunaDB(context);
                                    memberList = db.get_members();
                                    Log.d(TAG, mGson.toJson(memberList));
                                    // First pass keeps a zone member only if a local member with
                                    // the same uid has state 1; a match with another state, or no
                                    // match after the last local member, removes it, saves the
                                    // geofence and steps the index back so the entry that slid
                                    // into this slot is checked. E.g. zone [5,7] with local {5:
                                    // state 1, 7: state 0} leaves [5]. With no local members the
                                    // inner loop never runs and nothing is removed.
                                    for (int zoneMCount = 0; zoneMCount < newGeofence.getZoneMembers().size(); zoneMCount++) {
                                        for (int memCount = 0; memCount < memberList.size(); memCount++) {
                                            if (newGeofence.getZoneMembers().get(zoneMCount).getZoneMemberId() == memberList.get(memCount).getUid() && memberList.get(memCount).getState() != 1) {
                                                newGeofence.getZoneMembers().remove(zoneMCount);
                                                mCreatedGeofenceManager.updateGeofence(newGeofence);
                                                zoneMCount--;
                                                break;
                                            } else if (newGeofence.getZoneMembers().get(zoneMCount).getZoneMemberId() == memberList.get(memCount).getUid() && memberList.get(memCount).getState() == 1) {
                                                break;
                                            } else {
                                                if (memCount == memberList.size() - 1) {
                                                    newGeofence.getZoneMembers().remove(zoneMCount);
                                                    mCreatedGeofenceManager.updateGeofence(newGeofence);
                                                    zoneMCount--;
                                                }
                                            }
                                        }
                                    }
                                    // Second pass appends every local member in state 1 that is
                                    // not yet in the zone, each as a new GeofenceMember with both
                                    // flags false, saving after each append.
                                    for (int memCount = 0; memCount < memberList.size(); memCount++) {
                                        if (memberList.get(memCount).getState() == 1) {
                                            if (newGeofence.getZoneMembers().isEmpty()) {
                                                newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(memCount).getUid(), false, false));
                                                mCreatedGeofenceManager.updateGeofence(newGeofence);
                                            }
                                            // An appended entry is itself checked on the next
                                            // iteration, matches, and ends the loop. E.g. zone [5]
                                            // with local {5: state 1, 9: state 1}: 5 breaks at
                                            // once, 9 is appended after scanning 5, giving [5,9].
                                            for (int zoneMCount = 0; zoneMCount < newGeofence.getZoneMembers().size(); zoneMCount++) {
                                                if (newGeofence.getZoneMembers().get(zoneMCount).getZoneMemberId() != memberList.get(memCount).getUid()) {
                                                    // The append happens only after scanning to the last
                                                    // member without a match. If the zone has no members
                                                    // left, the user is appended before this loop.
                                                    if (zoneMCount == newGeofence.getZoneMembers().size() - 1) {
                                                        newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(memCount).getUid(), false, false));
                                                        mCreatedGeofenceManager.updateGeofence(newGeofence);
                                                    }
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Only the first geofence with a matching id is reconciled.
                                    break;
                                }
                            }

                            // If no stored geofence matched, newGeofence stays null and the editor
                            // is not opened.
                            if (newGeofence == null) {
                                return;
                            }
                            // The editor receives the reconciled geofence as JSON, the "edit"
                            // mode, and false for editing the area details.
                            Intent intent = new Intent(context, GeofenceAlertSettings.class);
                            String geofenceData = mGson.toJson(newGeofence);
                            intent.putExtra("geofenceManageMode", "edit");
                            intent.putExtra("geofenceData", geofenceData);
                            intent.putExtra("editGeofenceAreaDetails", false);
                            Log.d(TAG, geofenceData);
                            context.startActivity(intent);
                        } else {
                            // Without the flag the member settings come from the server, so
                            // nothing is opened here while offline and a toast is shown.
                            if (NetworkUtil.hasInternet(context)) {
                                new GetGeofenceMemberList(context, zoneId.get(position)).execute();
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.geofence_getmembersettingswithoutinternet_toast), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                tv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No null check is needed here, since this listener belongs to the popup
                        // that was just built.
                        popupWindow.dismiss();
                        if (NetworkUtil.hasInternet(context)) {
                            // The zone name is shown in bold above the dialog text, and the dialog
                            // cannot be cancelled by tapping outside it.
                            new MaterialDialog.Builder(context)
                                    .title(context.getResources().getString(R.string.geofence_deletegeo_dialog_title))
                                    .content(Html.fromHtml("<b>" + zoneName.get(position) + "</b><br>" + context.getResources().getString(R.string.geofence_deletegeo_dialog_content)))
                                    .cancelable(false)
                                    .positiveText(context.getResources().getString(R.string.yes_dialog_action))
                                    .negativeText(context.getResources().getString(R.string.no_dialog_action))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // The position captured when this cell was built is
                                            // passed along with the zone's name and id.
                                            new DeleteGeofence(context, GeofencesMenuAdapter.this, zoneName.get(position), zoneId.get(position), position).execute();
                                        }
                                    }).show();
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.geofence_deletegeowithoutinternet_toast), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                // The x offset moves the popup left from the icon by the cell width less 20dp.
                // E.g. a 300px cell at density 2 gives 20dp = 40px and an offset of -260.
                int popupPositionXOff = (geofenceMenuItem.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) * -1;
                // Raises the popup by 25dp, e.g. -50px at density 2.
                int popupPositionYOff = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());
                // Show the popup window on app
                popupWindow.showAsDropDown(popupMenuImage, popupPositionXOff, popupPositionYOff);

            }

        });

        // Tapping the cell body runs the same flag check, reconciliation and launch as the popup's
        // edit entry, after closing any open popup.
        geofenceMenuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

                // Same preference file and key as the edit entry, so both paths agree on which
                // zones are in sync.
                geo_member_settings_server_prefs = context.getSharedPreferences("geofence_member_settings_server", Context.MODE_PRIVATE);
                boolean sameAsServer = geo_member_settings_server_prefs.getBoolean(zoneId.get(position), false);

                if (sameAsServer) {
                    CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(context);
                    newGeofence = null;

                    for (int geoCount = 0; geoCount < mCreatedGeofenceManager.getGeofencesSize(); geoCount++) {

                        if (mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCount).getZoneId().equals(zoneId.get(position))) {
                            newGeofence = mCreatedGeofenceManager.getAllGeofences().getGeofence(geoCount);
                            Log.d(TAG, mGson.toJson(newGeofence.getZoneMembers()));
                            db = new FunaDB(context);
                            memberList = db.get_members();
                            Log.d(TAG, mGson.toJson(memberList));
                            // Same member reconciliation as the edit entry: drop zone members
                            // absent locally or not in state 1, then append local state-1 members
                            // the zone lacks.
                            for (int zoneMCount = 0; zoneMCount < newGeofence.getZoneMembers().size(); zoneMCount++) {
                                for (int memCount = 0; memCount < memberList.size(); memCount++) {
                                    if (newGeofence.getZoneMembers().get(zoneMCount).getZoneMemberId() == memberList.get(memCount).getUid() && memberList.get(memCount).getState() != 1) {
                                        newGeofence.getZoneMembers().remove(zoneMCount);
                                        mCreatedGeofenceManager.updateGeofence(newGeofence);
                                        zoneMCount--;
                                        break;
                                    } else if (newGeofence.getZoneMembers().get(zoneMCount).getZoneMemberId() == memberList.get(memCount).getUid() && memberList.get(memCount).getState() == 1) {
                                        break;
                                    } else {
                                        if (memCount == memberList.size() - 1) {
                                            newGeofence.getZoneMembers().remove(zoneMCount);
                                            mCreatedGeofenceManager.updateGeofence(newGeofence);
                                            zoneMCount--;
                                        }
                                    }
                                }
                            }
                            for (int memCount = 0; memCount < memberList.size(); memCount++) {
                                if (memberList.get(memCount).getState() == 1) {
                                    if (newGeofence.getZoneMembers().isEmpty()) {
                                        newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(memCount).getUid(), false, false));
                                        mCreatedGeofenceManager.updateGeofence(newGeofence);
                                    }
                                    for (int zoneMCount = 0; zoneMCount < newGeofence.getZoneMembers().size(); zoneMCount++) {
                                        if (newGeofence.getZoneMembers().get(zoneMCount).getZoneMemberId() != memberList.get(memCount).getUid()) {
                                            if (zoneMCount == newGeofence.getZoneMembers().size() - 1) {
                                                newGeofence.getZoneMembers().add(new GeofenceMember(memberList.get(memCount).getUid(), false, false));
                                                mCreatedGeofenceManager.updateGeofence(newGeofence);
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                    if (newGeofence == null) {
                        return;
                    }
                    // Same extras as the edit entry, so the editor cannot tell which tap opened
                    // it.
                    Intent intent = new Intent(context, GeofenceAlertSettings.class);
                    String geofenceData = mGson.toJson(newGeofence);
                    intent.putExtra("geofenceManageMode", "edit");
                    intent.putExtra("geofenceData", geofenceData);
                    intent.putExtra("editGeofenceAreaDetails", false);
                    Log.d(TAG, geofenceData);
                    context.startActivity(intent);
                } else {
                    if (NetworkUtil.hasInternet(context)) {
                        // Offline taps only show a toast and open nothing.
                        new GetGeofenceMemberList(context, zoneId.get(position)).execute();
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.geofence_getmembersettingswithoutinternet_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return gridView;
    }

    public void removeZoneName(int pos) {
        // Remove by index from both name and id lists with the same position, or the lists drift
        // apart and cells show mismatched names.
        zoneName.remove(pos);
    }

    /**
     * getCount follows this list, so the grid shrinks only after this removal and a notify.
     */
    public void removeZoneId(int pos) {
        zoneId.remove(pos);
    }

    /**
     * Lets outside code redraw the grid after removing a zone.
     */
    public void callNotifyDataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * May return null before any options tap, and may return a popup that is already dismissed.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    //get geofence bitmap as a background drawable
    public BitmapDrawable getBackgroundDrawableFromBitmap(int pPicNum) {
        // The picture is named "geofence_menu_pic_<zoneId>.jpg" in the app's external pictures
        // folder, e.g. zone "12" maps to geofence_menu_pic_12.jpg.
        Uri mImageCaptureUri = Uri.fromFile(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "geofence_menu_pic" + "_" + zoneId.get(pPicNum) + ".jpg"));
        String savePathWithName = mImageCaptureUri.getPath();

        if (savePathWithName != null) {
            final File f = new File(savePathWithName);
            // A missing file returns null, and the cell keeps its layout's default background.
            if (!f.exists()) {
                Log.d(TAG, "Picture file is not exists for convert");
            } else {
                try {
                    // Any exception while decoding is logged, and null is returned instead.
                    Bitmap tmp = BitmapFactory.decodeFile(savePathWithName);
                    Log.d(TAG, savePathWithName);
                    return (new BitmapDrawable(context.getResources(), tmp));
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            }
        } else {
            Log.d(TAG, "The picture does not exist.");
        }
        return null;
    }
}
