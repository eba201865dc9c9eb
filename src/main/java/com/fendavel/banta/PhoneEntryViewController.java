/*
 * Collects a mobile number, converts it to E.164 for the selected region and registers it through
 * DatabaseHelper.signUp, opening ConfirmPhoneViewController when the JSON reply carries no errors.
 * The region starts as the device default and can be changed: filterButtonPressed sends a list of
 * "+code - name (ISO)" strings to SelectionPopupViewController with request 112, and
 * onActivityResult parses the chosen entry back into selectedCountryCode and
 * selectedCountryCodeNumber. A full-screen animation dialog covers the network call and is
 * dismissed by stopAnimation on completion, on a JSON error, or through the InternetError callback
 * internetError.
 */
package com.fendavel.banta;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fendavel.banta.utilities.BantaAnimationDialogFragment;
import com.fendavel.banta.utilities.MyLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sinch.verification.PhoneNumberUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneEntryViewController extends AppCompatActivity implements DatabaseHelper.InternetError {

    private BantaAnimationDialogFragment dialog;
    private boolean changingPhoneNumber;
    /**
     * Only the label text of the last picked country; nothing reads it back.
     */
    private String filterString;
    /**
     * ISO region such as "GB", used for E.164 formatting; it must stay paired with
     * selectedCountryCodeNumber, and onCreate and onActivityResult set both together.
     */
    private String selectedCountryCode;
    private int selectedCountryCodeNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_entry_view_controller);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The Locale built with an empty language gives the region's display name in the device
        // language. getCountryCodeForRegion maps the region to its calling code, so "GB" gives 44.
        // For a region libphonenumber does not know it returns 0, and the label then reads "+0".
        String defaultRegion = PhoneNumberUtils.getDefaultCountryIso(PhoneEntryViewController.this);
        Locale locale = new Locale("", defaultRegion);
        String countryName = locale.getDisplayCountry();
        selectedCountryCode = defaultRegion;
        selectedCountryCodeNumber = PhoneNumberUtil.getInstance().getCountryCodeForRegion(selectedCountryCode);

        ((TextView) findViewById(R.id.textView4)).setText("+" + selectedCountryCodeNumber);
        ((TextView) findViewById(R.id.filterLabel)).setText(countryName);

        changingPhoneNumber = false;
        if (!changingPhoneNumber) {
            findViewById(R.id.imageButton).setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void internetError(){
        stopAnimation();
    }

    public void startAnimation() {
        // Each call builds a new dialog and overwrites the field, so stopAnimation can only
        // dismiss the most recent one.
        dialog = new BantaAnimationDialogFragment(this, R.style.FullScreenDialogStyle);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Returning false leaves every key, back included, to the dialog's default
                // handling.
                return false;
            }
        });
        dialog.show();
    }

    public void stopAnimation() {
        if (dialog != null)
            dialog.dismiss();
    }

    public String formatNumberToE164(String phoneNumber, String countryIso) {
        // Tries the Sinch formatter first and falls back to the Android framework one. The result
        // is null when neither can parse the input. For example, "07700 900123" with "GB" gives
        // "+447700900123".
        String phoneNumberInE164 = PhoneNumberUtils.formatNumberToE164(phoneNumber, countryIso);
        if (phoneNumberInE164 == null) {
            phoneNumberInE164 = android.telephony.PhoneNumberUtils.formatNumberToE164(phoneNumber, countryIso);
        }
        return phoneNumberInE164;
    }

    public void nextButtonPressed(View view) {
        final String phoneNumberString = ((EditText) findViewById(R.id.mobileNumberTextField)).getText().toString();
        MyLog.e("PHONE_NUMBER", phoneNumberString);
        // Spaces are removed only for this emptiness test, so input made only of spaces sends
        // nothing; the number passed on keeps its spaces.
        if (!phoneNumberString.replace(" ", "").equals("")) {
            dialog = new BantaAnimationDialogFragment(PhoneEntryViewController.this, R.style.FullScreenDialogStyle);
            startAnimation();

            PhoneNumberUtils.getDefaultCountryIso(PhoneEntryViewController.this);
            final String phoneNumberInE164 = formatNumberToE164(phoneNumberString, selectedCountryCode);
            // FirebaseInstanceId.getToken returns null until a token has been generated, so signUp
            // can receive a null token.
            String deviceIdtoken = FirebaseInstanceId.getInstance().getToken();
            MyLog.e("PHONE_NUMBER_E164", phoneNumberInE164);
            MyLog.e("Country code", selectedCountryCode);
            MyLog.e("Country code number", "" + selectedCountryCodeNumber);


            DatabaseHelper databaseHelper = new DatabaseHelper(PhoneEntryViewController.this);
            // The handler is set before signUp so the reply cannot arrive without one. getString
            // throws JSONException when "errors" is missing, which skips navigation and only stops
            // the animation. A JSON null value reads as the string "null", so that counts as
            // success, just like an empty string.
            databaseHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {
                    MyLog.e("FIRST_TIME_REG", returnData.toString());
                    try {
                        JSONObject returnedObject = new JSONObject(returnData.toString());
                        MyLog.e("FIRST_TIME_REG_ERROR", returnedObject.getString("errors"));

                        if (returnedObject.getString("errors") == null || returnedObject.getString("errors").equals("null") || returnedObject.getString("errors").isEmpty()) {

                            Intent intent = new Intent(PhoneEntryViewController.this, ConfirmPhoneViewController.class);
                            intent.putExtra("CurrentPhoneNumber", phoneNumberInE164);
                            intent.putExtra("CurrentCountryCode", "+" + selectedCountryCodeNumber);

                            startActivity(intent);
                        }
                        // Runs on both paths, so a reply with errors just leaves the user on this
                        // screen with the dialog gone.
                        stopAnimation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        stopAnimation();
                    }
                }
            });
            MyLog.e("PHONE_NUMBER_SIGNUP", phoneNumberInE164);
            databaseHelper.signUp(phoneNumberInE164, "+" + selectedCountryCodeNumber, deviceIdtoken, "authenticate");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 112 is the request code used in filterButtonPressed; checking RESULT_OK also keeps a
        // cancelled pick, which has no data, out of this branch.
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {

            String selectedOption = data.getStringExtra("selectedOption");

            try {
                JSONObject selectedJsonObject = new JSONObject(selectedOption.toString());
                MyLog.e("SELECTED OBJECT = ", selectedJsonObject.toString());
                // Split only at the first dash so hyphenated country names stay in one piece
                String[] splitString = selectedJsonObject.getString("statName").split("-", 2);
                // Parses the entry built in filterButtonPressed. "+44 - United Kingdom (GB)"
                // becomes number 44, region "GB" (text after the last "(", as a name may hold
                // brackets of its own) and label "United Kingdom (GB)". Dashes inside the name are
                // removed from the label.
                selectedCountryCodeNumber = Integer.parseInt(splitString[0].replace("-", "").replace("+", "").trim());
                selectedCountryCode = splitString[1].substring(splitString[1].lastIndexOf("(") + 1).replace(")", "").trim();
                filterString = splitString[1].replace("-", "").trim();
                ((TextView) findViewById(R.id.textView4)).setText("+" + selectedCountryCodeNumber);
                ((TextView) findViewById(R.id.filterLabel)).setText(filterString);

            } catch (JSONException e) {
                // A missing "statName" throws before any field is assigned, so the previous region
                // and labels stay in effect.
                e.printStackTrace();
            }
        }
    }

    public void backButtonPressed(View view) {
        this.finish();
    }

    public void filterButtonPressed(View view) {

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();


        // The supported-region set is only logged below; the list shown is built from
        // Locale.getISOCountries instead.
        Set<String> ccSet = getSupportedRegions(phoneNumberUtil);
        String[] isoCountryCodes = Locale.getISOCountries();
        ArrayList selectionOptions = new ArrayList();
        String formattedString;
        String countryName;
        String countryCode;
        int callingCode;

        // One entry per ISO country in Locale order. Countries libphonenumber has no code for
        // still appear, as "+0 - …".
        for (String iso : isoCountryCodes) {

            Locale locale = new Locale("", iso);

            countryName = locale.getDisplayCountry();
            countryCode = iso;
            callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode);

            MyLog.e("Country = ", countryName + "(" + countryCode + ") = " + callingCode);
            formattedString = "+" + callingCode + " - " + countryName + " (" + countryCode + ")";

            selectionOptions.add(formattedString);


        }


        MyLog.e("CC SET = ", ccSet.toString());

        for (String cc : ccSet) {
            MyLog.e("CC = ", "" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(cc));
        }


        Intent intent = new Intent(PhoneEntryViewController.this, SelectionPopupViewController.class);
        // ArrayList is Serializable, so the whole list travels in the Intent extra.
        intent.putExtra("selectionOptions", selectionOptions);
        startActivityForResult(intent, 112);

    }

    /*
    Looks up the supported regions by reflection, falling back to getSupportedCountries
     */
    private Set<String> getSupportedRegions(PhoneNumberUtil phoneNumberUtil) {
        // Any failure, including a missing fallback method, ends in an empty set, so the caller
        // never gets null. The cast is unchecked and trusts the reflected method's return type.
        try {
            Method method = phoneNumberUtil.getClass().getMethod("getSupportedRegions");
            return (Set<String>) method.invoke(phoneNumberUtil);
        } catch (NoSuchMethodException e) {
            try {
                Method method = phoneNumberUtil.getClass().getMethod("getSupportedCountries");
                return (Set<String>) method.invoke(phoneNumberUtil);
            } catch (Exception ee) {
                // ignore
            }
        } catch (Exception e) {
            // ignore
        }
        return new HashSet<>();
    }
}
