/*
 * Shows one member's check-in history for a single day on a Google Map. All the work starts once
 * the map is ready. The intent chooses the day and member, the check-ins are loaded from FunaDB,
 * and the records are walked in order. Points that pass a speed check against the last accepted
 * point get a marker, a polyline segment and a place in the camera bounds. Each marker's title
 * holds its list index, which the info-window adapter parses back to build the popup, while
 * onMarkerClick shares lastMarker and infoWindowIsShow with the loop to toggle popups and recenter
 * the camera.
 */
package view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bradaren.funa.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import model.CheckIn;
import model.FunaDB;

import util.DeviceUtil;

public class HistoryMap extends AppCompatActivity implements GoogleMap.OnMarkerClickListener {

    protected static final String TAG = "history-map";

    private FunaDB db;
    private DeviceUtil deviceUtil;
    private SupportMapFragment mMapFragment;
    private GoogleMap map;
    private ImageView icon_map;
    private Toolbar mToolbar;
    /**
     * marker is the marker most recently added by the loop; lastMarker is the marker whose info
     * window was last opened, and onMarkerClick compares against it.
     */
    private Marker marker, lastMarker;
    private ArrayList<CheckIn> list;
    /**
     * Day offset from today added to the calendar, so 0 is today and -1 is yesterday.
     */
    private int mNum;
    /**
     * Starts as the position passed by the caller, -1 meaning none, and is then mirrored into an
     * index of list.
     */
    private int  clickedPos;
    private HashMap<Integer, Integer> groupMap = new HashMap<>();
    private String
            member_id    = "",
            member_name  = "";
    private TextView tv_address, tv_time;
    /**
     * infoWindowIsShow says whether lastMarker's popup is open; map_toggle is true while the
     * hybrid map type is shown.
     */
    private boolean
            infoWindowIsShow = false,
            isAccurate = false,
            map_toggle = false;
    /**
     * Index of the last point that passed the speed check. It is both the reference point for
     * checkDistanceBetweenTwoLocation and the start of the next polyline segment. It starts at 0,
     * the first record, which is always accepted.
     */
    private int lastAccurateIndex = 0;
    /**
     * Parses both created and updated timestamps here and in checkDistanceBetweenTwoLocation.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Collects every accepted point so the camera can fit the whole path when no point was
     * clicked.
     */
    private LatLngBounds.Builder builder = new LatLngBounds.Builder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_map);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_location_history));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Everything below needs the GoogleMap instance, so the database, the markers and the
        // camera are all set up only in this callback.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Set marker click listener
                map.setOnMarkerClickListener(HistoryMap.this);
                map.setMyLocationEnabled(false);
                map.setBuildingsEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                icon_map = (ImageView) findViewById(R.id.icon_map);
                // Flips between the normal and hybrid map types and swaps the icon to match.
                icon_map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (map_toggle) {
                            icon_map.setImageResource(R.drawable.ic_ms_earth);
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map_toggle = false;
                        } else {
                            icon_map.setImageResource(R.drawable.ic_layers);
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            map_toggle = true;
                        }
                    }
                });

                db          = new FunaDB(getApplicationContext());
                deviceUtil  = new DeviceUtil(HistoryMap.this);


                // Read the selected day and member from the launching intent
                Intent intent = getIntent();
                mNum = intent.getIntExtra("current_page", 0);
                clickedPos = intent.getIntExtra("clicked_position", -1);
                member_id = intent.getStringExtra("members");
                member_name = intent.getStringExtra("fname");

                SimpleDateFormat dateonly = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat titleParse = new SimpleDateFormat("dd MMM, EEEE");
                Date   createdDate, updatedDate;
                int counter = 1;
                boolean firstLoop = true;
                createdDate = new Date();
                updatedDate = new Date();

                // Setup title for the date
                Calendar calendar = Calendar.getInstance();
                // The same shifted date drives both the toolbar title and the yyyy-MM-dd date used
                // for the query.
                calendar.add(Calendar.DAY_OF_YEAR, mNum);
                getSupportActionBar().setTitle(titleParse.format(calendar.getTime()));

                // Member "0" gets the plain day history. Any other id is parsed as a long to look
                // up the member, and only check-ins from that member's accepted time onward are
                // loaded.
                if (member_id.equals("0")) {
                    list = db.getCheckInHistory(member_id, dateonly.format(calendar.getTime()), 1);
                } else {
                    list = db.getCheckInHistoryFromAcceptedTimeOnward(member_id, dateonly.format(calendar.getTime()), 1, db.get_member(Long.parseLong(member_id)).getAcceptedTime());
                }
                // Mirrors the position to count from the other end of the list: with 5 records,
                // position 1 becomes index 3.
                if (clickedPos > -1) clickedPos = list.size() - clickedPos - 1;

                for (int i = 0; i < list.size(); i++) {

                    // If a timestamp fails to parse, the dates keep the values from the previous
                    // record, or the current time on the first pass.
                    try {
                        createdDate = df.parse(list.get(i).getCreated_timestamp());
                        updatedDate = df.parse(list.get(i).getUpdated_timestamp());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // diff is how long the member stayed at point i. The hours are taken modulo 24
                    // and the minutes modulo 60, so a stay of 1 h 5 min gives diffHours 1 and
                    // diffMinutes 5.
                    long diff = 0L, diffSeconds = 0L, diffMinutes = 0L, diffHours = 0L;
                    // The first record always gets numbered marker 1, with no stay-length or speed
                    // check, and seeds the bounds.
                    if (!firstLoop) {
                        diff = updatedDate.getTime() - createdDate.getTime();
                        diffMinutes = diff / (60 * 1000) % 60;
                        diffSeconds = diff / 1000 % 60;
                        diffHours = diff / (60 * 60 * 1000) % 24;
                        // A rejected point gets no marker, line or bounds entry, and
                        // lastAccurateIndex stays put, so the next point is checked against the
                        // last accepted one.
                        if (checkDistanceBetweenTwoLocation(i)) {
                            // A middle point gets a numbered big marker when the stay is at least
                            // an hour or over 10 minutes, otherwise a small unnumbered one. Only
                            // numbered markers advance counter, so a 12-minute stop after marker 1
                            // becomes 2 while an 8-minute stop stays unnumbered.
                            if (i < list.size() - 1) {
                                if ((diffHours > 0) || (diffMinutes > 10)) {
                                    marker = map.addMarker(new MarkerOptions()
                                            .title(String.valueOf(i))
                                            .anchor((float) .6,(float) .6)
                                            .icon(BitmapDescriptorFactory.fromBitmap(drawText(R.drawable.ic_loc_hist_big_marker, String.valueOf(counter))))
                                            .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                    counter++;
                                } else {
                                    marker = map.addMarker(new MarkerOptions()
                                            .title(String.valueOf(i))
                                            .anchor((float) .6,(float) .6)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_hist_small_marker))
                                            .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                }

                            } else {
                                // The last record uses the first-marker icon when the day is
                                // today, and a numbered big marker on past days.
                                if (mNum == 0) {
                                    marker = map.addMarker(new MarkerOptions()
                                        .title(String.valueOf(i))
                                        .anchor((float) .6,(float) .6)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_hist_first_marker))
                                        .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                } else {
                                    marker = map.addMarker(new MarkerOptions()
                                          .title(String.valueOf(i))
                                          .anchor((float) .6,(float) .6)
                                          .icon(BitmapDescriptorFactory.fromBitmap(drawText(R.drawable.ic_loc_hist_big_marker, String.valueOf(counter))))
                                          .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                                }
                            }

                            // Joins the previous accepted point to this one, skipping any rejected
                            // points in between.
                            PolylineOptions polylineOptions = new PolylineOptions()
                                    .geodesic(true)
                                    .color(Color.parseColor("#0daf8a"))
                                    .width(5)
                                    .add(new LatLng(list.get(lastAccurateIndex).getLatitude(), list.get(lastAccurateIndex).getLongitude()))
                                    .add(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()));
                            map.addPolyline(polylineOptions);
                            lastAccurateIndex = i;
                            builder.include(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()));
                        }
                    } else {
                        marker = map.addMarker(new MarkerOptions()
                                .title(String.valueOf(i))
                                .anchor((float) .6,(float) .6)
                                .icon(BitmapDescriptorFactory.fromBitmap(drawText(R.drawable.ic_loc_hist_big_marker, String.valueOf(counter))))
                                .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude())));
                        counter++;
                        firstLoop = false;
                        builder.include(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()));
                    }

                    // Opens the popup for the clicked record and records it as lastMarker, so the
                    // first tap on it in onMarkerClick closes it.
                    if (i == clickedPos && String.valueOf(i).equals(marker.getTitle())) {
                        marker.showInfoWindow();
                        lastMarker = marker;
                        infoWindowIsShow = true;
                    }
                }

                //
                // Setup information window popup
                //
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    // Adapter fields reused on every call, overwritten for each marker.
                    String start_time = "", end_time = "", address = "";
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning a full view from getInfoWindow replaces the default popup
                        // frame, which is why getInfoContents returns null.
                        View v = View.inflate(getApplicationContext(), R.layout.marker_popup_details_history, null);
                        tv_time         = (TextView) v.findViewById(R.id.tv_timestamp);
                        tv_address      = (TextView) v.findViewById(R.id.tv_address);
                        TextView tv_name   = (TextView) v.findViewById(R.id.tv_name);
                        tv_name.setText(member_name);


                        // The marker title is the list index set in the loop, so every lookup here
                        // parses it back.
                        start_time = list.get(Integer.parseInt(marker.getTitle())).getCreated_timestamp();
                        end_time = list.get(Integer.parseInt(marker.getTitle())).getUpdated_timestamp();

                        // Join address needed
                        if (list.get(Integer.parseInt(marker.getTitle())).getRoute().equals("null")) {
                            address = list.get(Integer.parseInt(marker.getTitle())).getAddress();
                        } else {
                            ArrayList<String> addressList = new ArrayList<>();
                            if (!list.get(Integer.parseInt(marker.getTitle())).getRoute().equals("")) {
                                addressList.add(list.get(Integer.parseInt(marker.getTitle())).getRoute());
                            }

                            if (!list.get(Integer.parseInt(marker.getTitle())).getSublocality().equals("")) {
                                addressList.add(list.get(Integer.parseInt(marker.getTitle())).getSublocality());
                            }

                            if (!list.get(Integer.parseInt(marker.getTitle())).getCity().equals("")) {
                                addressList.add(list.get(Integer.parseInt(marker.getTitle())).getCity());
                            }

                            if (!list.get(Integer.parseInt(marker.getTitle())).getState().equals("")) {
                                addressList.add(list.get(Integer.parseInt(marker.getTitle())).getState());
                            }

                            address = TextUtils.join(", ", addressList);
                        }

                        // Falls back to the default address string when the result is empty.
                        if (address.equals("")) address = getResources().getString(R.string.default_location_address);

                        // Shows the stay as a start - end range, both formatted through
                        // deviceUtil.
                        tv_time.setText(deviceUtil.getDateTimeBySystemFormat(start_time,"T") + " - "  + deviceUtil.getDateTimeBySystemFormat(end_time, "T"));
                        tv_address.setText(address);

                        TextView tv_accuracy    = (TextView) v.findViewById(R.id.tv_accuracy);
                        // Fills the accuracy value into a string resource.
                        tv_accuracy.setText(getResources().getString(R.string.measureunit_approximate_m, list.get(Integer.parseInt(marker.getTitle())).getAccuracy()));

                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                //
                // Set for the centre of the screen
                //
                if (clickedPos > -1) {
                    LatLng mapCenter = new LatLng(list.get(clickedPos).getLatitude(), list.get(clickedPos).getLongitude());

                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(mapCenter)
                            .zoom(15)
                            .bearing(0)
                            .tilt(0)
                            .build();

                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);

                } else if(list.size() > 1) {
                    // newLatLngBounds with padding needs the map to be laid out, so the fit waits
                    // for the first camera-idle event.
                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // Make bound
                            LatLngBounds tmp_bounds = builder.build();
                            LatLng center = tmp_bounds.getCenter();
                            // Adds points 109 m north-east and south-west of the centre, so the
                            // view always spans at least about 218 m and never zooms in too far on
                            // clustered or single-spot paths.
                            LatLng northEast = move(center, 109, 109);
                            LatLng southWest = move(center, -109, -109);

                            builder.include(southWest);
                            builder.include(northEast);
                            LatLngBounds bounds = builder.build();

                            // Fits with 100 px padding, then removes the listener so the fit
                            // happens only once.
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                            map.setOnCameraIdleListener(null);
                        }
                    });
                } else if (list.size() == 1) {
                    LatLng mapCenter = new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());

                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(mapCenter)
                            .zoom(15)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
                }
            }
        });
    }

    /**
     * Draws text onto a marker drawable and returns the result. The copy is needed because Canvas
     * can only draw on a mutable bitmap. The text size is 14 times the screen density in pixels.
     * With a 60x60 bitmap and text 10 wide and 14 high, x = (60-10)/2 - 3 = 22 and the baseline y
     * = (60+14)/2 = 37.
     */
    public Bitmap drawText(int drawable, String text) {
        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawable);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // Some decoded bitmaps report a null config, and ARGB_8888 is used then.
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // Text name
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize((int)(14 * scale));
        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
        // Get bounding box on text
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        x = x - 3;
        int y = (bitmap.getHeight() + bounds.height()) / 2;
        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.no_action, menu);
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Home/up closes the activity; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }


    /**
     * Popup state machine. The first tap opens a marker. Tapping the same marker closes an open
     * popup, or reopens it and recenters. Tapping another marker hides the old popup, opens the
     * new one and recenters at zoom 15. Returning true stops the map's default camera move and
     * popup.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (lastMarker == null) {
            marker.showInfoWindow();
            lastMarker = marker;
            infoWindowIsShow = true;
        } else {
            if (marker.getId().equals(lastMarker.getId())) {
                if (infoWindowIsShow) {
                    marker.hideInfoWindow();
                    infoWindowIsShow = false;
                } else {
                    marker.showInfoWindow();
                    infoWindowIsShow = true;

                    // Zoom to level 15 and center to the marker
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(marker.getPosition())
                            .zoom(15)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
                }
            } else {
                if (infoWindowIsShow) {
                    lastMarker.hideInfoWindow();
                    marker.showInfoWindow();
                    infoWindowIsShow = true;
                    lastMarker = marker;

                    // Zoom to level 15 and center to the marker
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(marker.getPosition())
                            .zoom(15)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
                } else {
                    marker.showInfoWindow();
                    infoWindowIsShow = true;
                    lastMarker = marker;

                    // Zoom to level 15 and center to the marker
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(marker.getPosition())
                            .zoom(15)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
                }
            }
        }

        return true;
    }

    /**
     * Accepts point index unless reaching it from the last accepted point would need more than 50
     * m per second. The elapsed time runs from that point's updated stamp to this point's created
     * stamp. A gap of zero or less counts as one second, and the seconds are truncated, so 1999 ms
     * allows 50 m while 500 ms allows none. A 3 s gap with 200 m travelled is rejected because 200
     * > 150. Unparseable stamps accept the point.
     */
    public boolean checkDistanceBetweenTwoLocation(int index) {
        long duration = 0;
        boolean result = true;

        //Compare the location
        Location currentLocation = new Location("current_location");
        currentLocation.setLatitude(list.get(index).getLatitude());
        currentLocation.setLongitude(list.get(index).getLongitude());

        // Previous location
        Location prevLocation = new Location("previous_location");
        prevLocation.setLatitude(list.get(lastAccurateIndex).getLatitude());
        prevLocation.setLongitude(list.get(lastAccurateIndex).getLongitude());

        Date prevDate, currentStartDate;
        try {
            prevDate = df.parse(list.get(lastAccurateIndex).getUpdated_timestamp());
            currentStartDate = df.parse(list.get(index).getCreated_timestamp());

            duration = currentStartDate.getTime() - prevDate.getTime();
            if (duration <= 0) duration = 1000;

            // Reject points that imply moving faster than 50 m per second
            if (currentLocation.distanceTo(prevLocation) > (duration / 1000) * 50) {
                result = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            result = true;
        }
        return result;
    }

    /**
     * Shifts a position by metres north and east on a sphere, returning a new LatLng.
     */
    private static LatLng move(LatLng startLL, double toNorth, double toEast) {
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude
                + lonDiff);
    }

    private static double meterToLatitude(double meterToNorth) {
        // Earth radius in metres
        double rad = meterToNorth / 6.366198E06;
        return Math.toDegrees(rad);
    }

    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        // The circle of latitude shrinks with cos(latitude), so at 60 degrees the same 109 m east
        // is about twice as many degrees of longitude as at the equator.
        double radius = Math.cos(latArc) * 6.366198E06;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }
}
