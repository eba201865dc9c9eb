/*
 * A two-step screen for creating a group. The device's phone numbers are loaded into a searchable
 * list, and the chosen contacts are copied as JSON text into a review list. Creating sends the
 * name to DataManager.createGroup, then sends the E.164 numbers to DatabaseHelper.inviteToGroupId.
 * Contacts load only once READ_CONTACTS is granted, either already at onCreate or later in the
 * permission callback; until then the list has no adapter. The pick and review panes are swapped
 * by visibility inside one activity, and the selection itself is kept by ContactListViewAdapter.
 */
package com.fendavel.banta.ui.contactPicker;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.FinaliseContactListViewAdapter;
import com.fendavel.banta.R;
import com.fendavel.banta.RecyclerItemClickListener;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.utilities.MyLog;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sinch.verification.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Creates a group: pick contacts (searchable), review the chosen ones, name the group, then create
 * it and invite the chosen numbers. Finishes back to the home screen, which shows the new group.
 */
public class ContactPickerViewController extends AppCompatActivity {

    /**
     * The request code checked in onRequestPermissionsResult; a result with any other code is
     * ignored.
     */
    private static final int CONTACTS_PERMISSION = 140;
    /**
     * Filled once by loadContacts and handed to the contact adapter.
     */
    private ArrayList<JSONObject> contactArrayList = new ArrayList<>();
    /**
     * The chosen contacts as JSONObject.toString() text. The review adapter holds this same list,
     * so the list is cleared and refilled in place and never replaced.
     */
    private ArrayList<String> finaliseArrayList = new ArrayList<>();
    private ContactListViewAdapter contactListViewAdapter;
    private RecyclerView contactsRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker_view_controller);
        contactsRecyclerView = (RecyclerView) findViewById(R.id.contactsRecyclerView);
        contactsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        contactsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, contactsRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Selection state is kept and toggled by the adapter, not here.
                if (position >= 0) contactListViewAdapter.selected(position);
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
        RecyclerView finaliseRecyclerView = (RecyclerView) findViewById(R.id.finaliseRecyclerView);
        finaliseRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        finaliseRecyclerView.setAdapter(new FinaliseContactListViewAdapter(finaliseArrayList, this));
        ((EditText) findViewById(R.id.searchTextField)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before permission is granted finds no adapter, so no search runs
                // then.
                if (contactListViewAdapter != null) contactListViewAdapter.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Without permission, the list stays empty until the user answers the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result when the request is cancelled, leaves the list without an
        // adapter, so the next button then shows the select-contacts toast.
        if (requestCode == CONTACTS_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    /**
     * Every phone number of the device's contacts, as {"name","phone"}.
     */
    private void loadContacts() {
        // Gives one row per phone number, not one per contact: a contact with two numbers becomes
        // two entries with the same name, sorted by display name.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    // Index 0 and index 1 follow the projection order: the name, then the number.
                    contactArrayList.add(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        // Set even when the cursor is null or empty, so search and next still work on an empty
        // list.
        contactListViewAdapter = new ContactListViewAdapter(contactArrayList, this);
        contactsRecyclerView.setAdapter(contactListViewAdapter);
    }

    /**
     * Shows the chosen contacts for review.
     */
    public void nextButtonPressed(View v) {
        if (contactListViewAdapter == null || contactListViewAdapter.getSelectedContacts().isEmpty()) {
            Toast.makeText(this, "Please select contacts", Toast.LENGTH_SHORT).show();
            return;
        }
        // Rebuilt from the adapter on every press, so removals made in an earlier review pass give
        // way to the current selection.
        finaliseArrayList.clear();
        for (JSONObject contact : contactListViewAdapter.getSelectedContacts()) {
            finaliseArrayList.add(contact.toString());
        }
        ((RecyclerView) findViewById(R.id.finaliseRecyclerView)).getAdapter().notifyDataSetChanged();
        findViewById(R.id.pickView).setVisibility(View.GONE);
        findViewById(R.id.finaliseView).setVisibility(View.VISIBLE);
    }

    /**
     * Back to picking; contacts removed in the review are unselected.
     */
    public void previousButtonPressed(View v) {
        // Matches on the exact JSON text: for example, {"name":"A","phone":"1"} stays selected
        // only while that same string is still in finaliseArrayList.
        Iterator<JSONObject> iterator = contactListViewAdapter.getSelectedContacts().iterator();
        while (iterator.hasNext()) {
            if (!finaliseArrayList.contains(iterator.next().toString())) iterator.remove();
        }
        contactListViewAdapter.notifyDataSetChanged();
        findViewById(R.id.finaliseView).setVisibility(View.GONE);
        findViewById(R.id.pickView).setVisibility(View.VISIBLE);
    }

    public void backButtonPressed(View v) {
        finish();
    }

    public void createGroupButtonPressed(final View v) {
        String name = ((EditText) findViewById(R.id.groupNameTextField)).getText().toString().trim();
        // Trimmed, so a name made only of spaces counts as empty.
        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter a group name", Toast.LENGTH_SHORT).show();
            return;
        }
        if (finaliseArrayList.isEmpty()) {
            Toast.makeText(this, "Please select contacts", Toast.LENGTH_SHORT).show();
            return;
        }
        // Called before CustomPreferences.preferences is read, here and in toE164; its return
        // value is not used.
        CustomPreferences.getInstance();
        final JSONArray mobiles = new JSONArray();
        try {
            // A parse error stops the loop, so only the numbers before the bad entry end up in
            // mobiles.
            for (String contact : finaliseArrayList) {
                mobiles.put(toE164(new JSONObject(contact).getString("phone")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Disabled so a second create cannot start while this one runs. onFailure enables it
        // again, and on success the screen finishes instead.
        v.setEnabled(false);
        // With no stored userId, an empty string is sent.
        new DataManager(this).createGroup(CustomPreferences.preferences.getString("userId", ""), name, "", new DataManager.ResponseListener() {
            @Override
            public void onResponse(Response res) {
                String groupId = null;
                try {
                    // group/create replies with the bare created group.
                    if (res.code() == 200) groupId = new JSONObject(res.body().toString()).getString("_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A non-200 code, a body without _id or unparseable JSON all leave groupId null.
                // They then go through onFailure(null), which shows the toast and brings the
                // button back.
                if (groupId == null) {
                    onFailure(null);
                    return;
                }
                // The activity finishes only from this completion handler, after the invites;
                // until then the button stays disabled.
                DatabaseHelper databaseHelper = new DatabaseHelper(ContactPickerViewController.this);
                databaseHelper.setCompletionHandler(new CompletionHandler() {
                    @Override
                    public void hande(Object aReturnData) {
                        // aReturnData must not be null here, because toString is called on it.
                        MyLog.e("INVITED", aReturnData.toString());
                        finish();
                    }
                });
                databaseHelper.inviteToGroupId(groupId, mobiles);
            }

            @Override
            public void onFailure(Throwable res) {
                Toast.makeText(ContactPickerViewController.this, "Something went wrong!", Toast.LENGTH_LONG).show();
                v.setEnabled(true);
            }
        });
    }

    /**
     * A contact's number in E.164, read in the user's own country (the stored "countryCode",
     * e.g. "+44"); unchanged if it cannot be parsed.
     */
    private String toE164(String phone) {
        // The stored code with its plus sign removed: for example, "+44" becomes "44".
        String countryCode = CustomPreferences.preferences.getString("countryCode", "").replace("+", "").trim();
        // A code made of digits gives its region, for example 44 gives "GB". An empty or
        // non-numeric code gives "ZZ", the unknown region, so then only numbers written with their
        // own + prefix can be read.
        String region = countryCode.matches("\\d+") ? PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCode)) : "ZZ";
        String e164 = PhoneNumberUtils.formatNumberToE164(phone, region);
        // A null result, meaning the number could not be parsed, falls back to the raw contact
        // text.
        return e164 != null ? e164 : phone;
    }
}
