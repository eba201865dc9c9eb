/*
 * Lets the user create an event for a group chat passed in the intent. The user enters a name,
 * picks a day on a calendar and then a time, and picks a place. The place comes either from Places
 * autocomplete or from a long press on the map, which is reverse-geocoded. Both place paths end in
 * setLocationOnMap, which stores the coordinates that creation requires. When permission allows,
 * one location fix is fetched to bias autocomplete. createEventButtonPressed validates the inputs,
 * builds a JSON body with the stored user id and bearer token, posts it through Retrofit, and
 * closes the screen on a 200 reply.
 */
package com.fendavel.banta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fendavel.banta.classes.Event;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.network.ApiClientRetrofitMessage;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.utilities.randomiser.Utilities;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateEventViewController extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mGoogleMap;
    private SupportMapFragment mapFragment;
    private MaterialCalendarView datePicker;
    private TimePicker  timePicker;
    private TextView dateTextBox;
    private EditText eventNameTextBox;
    private TextView infoMsgTextBox;
    private EditText locationTextBox;
    /**
     * Decimal-degree strings written only by setLocationOnMap. Null means no point has been chosen
     * yet, which stops creation.
     */
    private String latitute = null;
    private String longitute = null;
    /**
     * Matches the autocomplete result in onActivityResult.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    LocationRequest mLocationRequest;
    /**
     * Holds the picked day at 01:00 local time in epoch milliseconds, or -1 when no valid day is
     * chosen.
     */
    private long selectedDate = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event_view_controller);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
         mLocationRequest = new LocationRequest();
        // Updates are removed after the first result, so the 2000 ms interval only matters until
        // one fix arrives.
        mLocationRequest.setInterval(2000);

        // Without a "currentGroup" extra, a new empty GroupChat is used. Its group id is then what
        // gets sent with the event.
        if (getIntent().hasExtra("currentGroup"))
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        else {
            currentGroup = new GroupChat();
        }

         groupName = null;

        // The group name is used only when it is non-null and non-empty. For a group named
        // Friends, the text reads "Everyone in Friends group will be invited".
        if (currentGroup != null && currentGroup.getName() != null && !currentGroup.getName().isEmpty()) {

            groupName = currentGroup.getName();
        }

        String message = null;
        if (groupName != null) {
            StringBuffer invitation = new StringBuffer();
            invitation.append("Everyone in ").append(groupName).append(" group will be invited");

            message = invitation.toString();
        } else {
            message = "Every one from this group will be invited";


        }


        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        locationTextBox = (EditText)findViewById(R.id.locationTextBox);
        eventNameTextBox = (EditText)findViewById(R.id.eventNameTextField);
        infoMsgTextBox = (TextView)findViewById(R.id.textView3);
        infoMsgTextBox.setText(message);

         // Formats the picked day as short weekday, day number, short month name and four-digit
         // year, in the default locale.
         dateFormat = new SimpleDateFormat("E d MMM yyyy");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        datePicker = (MaterialCalendarView) findViewById(R.id.calender);
        timePicker = (TimePicker)findViewById(R.id.timepicker);
        dateTextBox = (TextView) findViewById(R.id.dateTextBox);

        datePicker.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {

                int year = date.getYear();
                // The month is passed straight to Calendar.MONTH below, so it is used as
                // Calendar's zero-based month.
                int month = date.getMonth();
                int day = date.getDay();

                Calendar currentCal = Calendar.getInstance();
                // Today and the picked day are both pinned to 01:00 on the same Calendar. Seconds
                // are not reset but are shared by both values, so the comparison depends only on
                // the day.
                currentCal.set(Calendar.HOUR_OF_DAY,1);
                currentCal.set(Calendar.MINUTE,0);
                currentCal.set(Calendar.MILLISECOND,0);
                long currentDateInMillis =  currentCal.getTimeInMillis();

                currentCal.set(Calendar.YEAR, year);
                currentCal.set(Calendar.MONTH, month);
                currentCal.set(Calendar.DATE, day);
                currentCal.set(Calendar.HOUR_OF_DAY,1);
                currentCal.set(Calendar.MINUTE,0);
                currentCal.set(Calendar.MILLISECOND,0);
                long selectedDateInMillis =  currentCal.getTimeInMillis();

                // Today gives equal values and is accepted, while yesterday is about a day smaller
                // and is rejected. On acceptance the calendar gives way to the time picker and the
                // date label.
                if (selectedDateInMillis >= currentDateInMillis) {
                    dateTextBox.setText(dateFormat.format(currentCal.getTime()));
                    selectedDate = selectedDateInMillis;
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                    dateTextBox.setVisibility(View.VISIBLE);
                }
                else {
                    // A past day resets the calendar selection to today and clears selectedDate,
                    // so creation still reports the date as missing.
                    widget.clearSelection();
                    widget.setDateSelected(Calendar.getInstance(), true);
                    selectedDate = -1;
                }
            }
        });


        locationTextBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Reacting only to ACTION_DOWN opens one picker per touch. Returning true
                    // consumes the touch, so the field never takes focus or shows the keyboard.
                    if (event.getAction() ==MotionEvent.ACTION_DOWN) {
                        PlaceAutocomplete.IntentBuilder builder = new PlaceAutocomplete.IntentBuilder(2);
                        if(placeSelected != null){
                            builder.zzh(placeSelected);
                        }
                        Intent intent = builder.build(CreateEventViewController.this);
                        if(mLocLastKnown != null) {
                            LatLngBounds latLngBounds = new LatLngBounds(new LatLng(mLocLastKnown.getLatitude(), mLocLastKnown.getLongitude()),
                                    new LatLng(mLocLastKnown.getLatitude(), mLocLastKnown.getLongitude()));

                            builder.setBoundsBias(latLngBounds);
                        }
                        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                    }
                } catch (GooglePlayServicesRepairableException e) {
                } catch (GooglePlayServicesNotAvailableException e) {

                }
                return true;
            }
        });


        // Keeps the first non-null location result and stops updates right away, so at most one
        // fix is taken per start.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    mLocLastKnown = locationResult.getLastLocation();
                    Log.e("mLastKnown", mLocLastKnown.getLatitude() + "");
                    stopLocationUpdates();
                }
            }
        };

        // Starts updates at once if permission is already granted. Otherwise the request result
        // arrives in onRequestPermissionsResult.
        if (Utilities.hasPermissions(CreateEventViewController.this, PERMISSIONS)) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(CreateEventViewController.this, PERMISSIONS, REQUEST_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For each requested permission, a grant starts location updates. A denial with no
        // rationale to show, as after the user chose not to be asked again, offers a dialog that
        // can open the settings. A denial that still allows a rationale does nothing.
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String txt = "";
                if (permissions[i].equals(PERMISSIONS[0])) {
                    // The message is set only for the location permission, which is the single
                    // entry in PERMISSIONS.
                    txt = "Banta app needs to allow location permission in order to get current location";
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(CreateEventViewController.this, permissions[i])) {
                        new AlertDialog.Builder(CreateEventViewController.this)
                                .setMessage(txt)
                                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package URI points the settings screen at this app's
                                        // own details page.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    }
                }else {
                    startLocationUpdates();
                }
            }
        }
    }

    /**
     * Both callers reach this only with the permission granted: onCreate after hasPermissions, and
     * onRequestPermissionsResult on a grant.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {


        // A null Looper makes the callback run on the calling thread's looper.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
    }

    private void stopLocationUpdates() {

        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    public void backButtonPressed(View view) {
    finish();
    }

    String  groupName = null;
    String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};


    /**
     * Null until the first fix arrives. It is used only as the autocomplete bounds bias.
     */
    Location mLocLastKnown = null;


    int REQUEST_CODE = 2000;


    /**
     * Address text of the last chosen place, from autocomplete or from reverse geocoding.
     */
    private String placeSelected = null;
    private GroupChat currentGroup;

    /**
     * Checks run in order: name, then date, then location. The first failure shows an error dialog
     * and nothing is sent. The name is not trimmed, so spaces alone pass.
     */
    public void createEventButtonPressed(View view) {

        Event event = new Event();

        String  eventName = eventNameTextBox.getText().toString();

        if(eventName == null || eventName.isEmpty()){
            showValidationMessage("Event name is empty");
        }
        else {

            if(selectedDate == -1){
                showValidationMessage("Event date and time is empty");
            }
            else {

                if (longitute == null || longitute == null) {
                    showValidationMessage("Event location is empty.");
                }
                else {

                    event.setName(eventName);

                    if (latitute != null) {
                        event.setLocationLat(latitute);
                    } else {
                        event.setLocationLat("");
                    }

                    if (longitute != null) {
                        event.setLocationLon(longitute);
                    } else {
                        event.setLocationLon("");
                    }

                    // getCurrentHour gives 0 to 23 whatever the picker's display mode.
                    int
                            selectedHrs = timePicker.getCurrentHour();

                    int
                            selectedMin = timePicker.getCurrentMinute();
                    Calendar currentCal = Calendar.getInstance();

                    // Starts from the picked day at 01:00 and replaces the hour and minute, so a
                    // picker set to 18:30 gives 18:30 local time on that day.
                    currentCal.setTime(new Date(selectedDate));


                    currentCal.set(Calendar.HOUR_OF_DAY,selectedHrs);
                    currentCal.set(Calendar.MINUTE,selectedMin);
                    currentCal.set(Calendar.MILLISECOND,0);
                    System.out.println(selectedHrs +" : "+selectedMin);
                    long eventDtTime =  currentCal.getTimeInMillis();


                    // Sent as whole seconds since the epoch in a string. Integer division drops
                    // the milliseconds, so 90500 ms becomes "90".
                    event.setStartTime(Long.toString(eventDtTime / 1000));

                    event.setLocation(locationTextBox.getText().toString());
                    CustomPreferences.getInstance();
                    // The owner is the user id stored at sign-in, or empty if none is stored.
                    event.setOwnerId(CustomPreferences.preferences.getString("userId", ""));
                    event.setGroupId(currentGroup.getGroupId());
                    // The end time is the same instant as the start time.
                    event.setEndTime(Long.toString((eventDtTime) / (1000)));
                    event.setImageUrl("");
                    event.setUsersArray(new ArrayList<>());

                    JSONObject requestData = new JSONObject();
                    try {
                        requestData.put("name", event.getName());
                        requestData.put("owner_user_id", event.getOwnerId());
                        requestData.put("group_id", currentGroup.getGroupId());
                        requestData.put("start_time", event.getStartTime());
                        requestData.put("end_time", event.getEndTime());
                        requestData.put("location", event.getLocation());
                        requestData.put("location_lat", event.getLocationLat());
                        requestData.put("location_lon", event.getLocationLon());
                        requestData.put("image_url", event.getImageUrl());
                        requestData.put("user_responses", event.getUsersArray());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The button stays disabled while the request runs, blocking repeat
                    // submissions. It is enabled again on a non-200 reply or a failure.
                    findViewById(R.id.button30).setEnabled(false);

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Current-Type", "raw");
                    CustomPreferences.getInstance();
                    // The bearer token is the stored access token, or empty if none is stored.
                    headers.put("Authorization", "Bearer " + CustomPreferences.preferences.getString("accessToken", ""));
                    headers.put("BantaVersion", "1.2");
                    headers.put("BantaDeviceType", "android");

                    ApiInterface apiInterface = ApiClientRetrofitMessage.getClient().create(ApiInterface.class);

                    // Only the "\/" that JSONObject.toString writes for a slash is undone; the other
                    // escapes, such as those of quotes and backslashes, stay so the body is valid JSON.
                    Call<String> call = apiInterface.createEvent(headers, requestData.toString().replace("\\/", "/"));

                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // Only a 200 reply closes the screen. Other replies just re-enable the
                            // button, with no message.
                            if (response.code() == 200) {
                                finish();
                            } else {
                                findViewById(R.id.button30).setEnabled(true);
                            }

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            findViewById(R.id.button30).setEnabled(true);
                        }
                    });
                }

            }
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getTimePickerValue(int selectedHrs, int selectedMin) {
        timePicker.getHour();
        timePicker.getMinute();
    }

    SimpleDateFormat dateFormat = null;

    private void showValidationMessage(String errorMessage){

        android.support.v7.app.AlertDialog.Builder builder;

        // From Lollipop on, the dialog uses the Material alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(CreateEventViewController.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(CreateEventViewController.this);
        }
        builder.setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap = googleMap;
        // A long press moves the marker to the point and then reverse-geocodes it into the
        // location field.
        mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {

                setLocationOnMap(latLng);

                Geocoder geocoder = new Geocoder(CreateEventViewController.this);


                try {
                    // Asks for at most one address, and only the first is used.
                    List<Address> addressList = geocoder.getFromLocation(
                            latLng.latitude, latLng.longitude, 1);
                    if (addressList != null && !addressList.isEmpty()) {
                        Address address = addressList.get(0);
                        StringBuffer sb = new StringBuffer();
                        int maxLines = address.getMaxAddressLineIndex();

                        // Parts are joined in order: premises, feature name, address lines,
                        // sub-locality, locality, admin area, country, postal code. Null parts are
                        // skipped.
                        appendString(address.getPremises(), sb);
                        appendString(address.getFeatureName(), sb);
                        for (int i = 0; i < maxLines; i++){
                            appendString(address.getAddressLine(i), sb);
                        }


                        appendString(address.getSubLocality(), sb);

                        appendString(address.getLocality(), sb);
                        appendString(address.getAdminArea(), sb);
                        appendString(address.getCountryName(), sb);
                        appendString(address.getPostalCode(), sb);



                        // Saving the text lets the next autocomplete launch receive it too.
                        placeSelected = sb.toString();
                        locationTextBox.setText(sb.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Skips null parts and puts ", " only between parts: "A", null, "B" gives "A, B". An empty
     * string is not null and is appended with its separator.
     */
    private void appendString(String string, StringBuffer sb) {
        if (string != null) {
            if (sb.length() != 0)
                sb.append(", ");
            sb.append(string);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode ==PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // OK shows the place's address and moves the marker. Result code 2 fetches the status
            // and shows an error. Cancellation and any other code do nothing.
            if (resultCode == RESULT_OK) {

                Place place = PlaceAutocomplete.getPlace(this, data);
                placeSelected = place.getAddress().toString();
                locationTextBox.setText( placeSelected);
                LatLng latLng = place.getLatLng();
                setLocationOnMap(latLng);


            } else if (resultCode == 2) {
                PlaceAutocomplete.getStatus(this, data);
                showValidationMessage("Error occurred while getting event place.");

            }
        }
    }

    public void setLocationOnMap(LatLng latLng) {
        // Does nothing for a null point or before the map is ready. A place picked before
        // onMapReady fills the text field but leaves the coordinates unset, so creation then
        // reports the location as empty.
        if (latLng != null && mGoogleMap != null) {
            latitute = Double.toString(latLng.latitude);
            longitute = Double.toString(latLng.longitude);
            // Clearing the map first leaves only one marker, at the newest point.
            mGoogleMap.clear();
            mGoogleMap.addMarker(new MarkerOptions().position(latLng));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            // Zooms to level 14, animated, after the camera has been moved to the point at once.
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f));
        }
    }

}
