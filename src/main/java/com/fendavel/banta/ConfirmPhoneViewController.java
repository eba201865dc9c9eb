/*
 * Checks the confirmation code the user typed for the phone number passed in by the previous
 * screen, then signs the user in. Pressing verify sends the code through DataManager.validateCode.
 * A 200 reply carrying user_id and password is stored in preferences and passed to
 * getAccessTokenWith, which stores the returned tokens and opens UserDetailsViewController with
 * the phone number and country code. One full-screen animation dialog, held in a field, covers
 * both requests. The dialog is only closed when the chain ends or fails. The resend button repeats
 * the sign-up call through DatabaseHelper.
 */
package com.fendavel.banta;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.utilities.BantaAnimationDialogFragment;
import com.fendavel.banta.utilities.MyLog;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ConfirmPhoneViewController extends AppCompatActivity {


    /**
     * The loading dialog currently shown, or null before the first startAnimation. stopAnimation
     * only dismisses whichever dialog was assigned here last.
     */
    private BantaAnimationDialogFragment dialog = null;
    EditText confirmationCodeTextField = null;
    /**
     * Filled in onCreate from intent extras. getStringExtra returns null for a missing extra, so
     * these can be null despite the empty defaults.
     */
    private String currentPhoneNumber="";
    private String currentCountryCode="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_phone_view_controller);
        confirmationCodeTextField = (EditText) findViewById(R.id.confirmationCodeTextField);
        currentPhoneNumber =  getIntent().getStringExtra("CurrentPhoneNumber");
        currentCountryCode = getIntent().getStringExtra("CurrentCountryCode");
    }

    public void startAnimation() {
        dialog = new BantaAnimationDialogFragment(ConfirmPhoneViewController.this, R.style.FullScreenDialogStyle);
        // The listener returns false, so every key event, Back included, goes on to the dialog's
        // own handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                return false;
            }
        });
        dialog.show();

    }

    public void stopAnimation() {

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void verifyButtonPressed(View view) {

        String code = confirmationCodeTextField.getText().toString();
        // Trimming makes a code of only spaces count as empty, so no request is sent for it.
        if(code.trim().isEmpty()){
            Toast.makeText(ConfirmPhoneViewController.this, "Please enter confirmation code", Toast.LENGTH_SHORT).show();
        }
        else {
            dialog = new BantaAnimationDialogFragment(ConfirmPhoneViewController.this, R.style.FullScreenDialogStyle);
            startAnimation();
            DataManager dataManager = new DataManager();
            // The code is read from the field again without trimming, so any surrounding spaces
            // are sent as typed.
            dataManager.validateCode(currentPhoneNumber, ((EditText)findViewById(R.id.confirmationCodeTextField)).getText().toString(), new DataManager.ResponseListener() {
                @Override
                public void onResponse(Response res) {

                    // Only status 200 continues the chain. Any other status closes the dialog and
                    // shows the error toast.
                    if (res.code() == 200){
                        MyLog.e("Validation Data", "received");
                        try {
                            JSONObject jsonObject = new JSONObject(res.body().toString());
                            String userId = jsonObject.get("user_id").toString();
                            String password= jsonObject.get("password").toString();
                           // The user id and password are stored right away with empty token
                           // fields. They are kept even if the token request fails, and a
                           // successful token reply later rewrites every field.
                           saveDetailsToPreferences(userId,password,"","","","");
                            // The dialog stays open here; getAccessTokenWith closes it when its
                            // own reply arrives.
                            getAccessTokenWith(userId, password);
                        }catch (JSONException e){
                            // A reply without the user id or password stops here, so the dialog
                            // is closed and the error shown.
                            stopAnimation();
                            Toast.makeText(ConfirmPhoneViewController.this, "Some error has occurred. Please check the verification code and try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        stopAnimation();
                        Toast.makeText(ConfirmPhoneViewController.this, "Some error has occurred. Please check the verification code and try again.", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFailure(Throwable res) {
                // A network failure only closes the dialog, with no message to the user.
                stopAnimation();
                }
            });
        }
    }

    /**
     * Exchanges the phone number, password and user id for tokens. The dialog is closed first on
     * every reply. On 200 with all three token fields, everything is saved and the details screen
     * opens. A parse error is only logged, and a non-200 reply leaves the user on this screen with
     * no message.
     */
    public void getAccessTokenWith(final String userId, final String password) {

        DataManager dataManager = new DataManager();
        dataManager.getAccessToken(currentPhoneNumber, password, userId, new DataManager.ResponseListener() {
            @Override
            public void onResponse(Response res) {
                stopAnimation();
                if (res.code() == 200){

                    try {
                        JSONObject jsonObject = new JSONObject(res.body().toString());
                        String access_token = jsonObject.get("access_token").toString();
                        String expires_in = jsonObject.get("expires_in").toString();
                        String refresh_token = jsonObject.get("refresh_token").toString();
                        // The reply carries no grant type, so an empty one is stored.
                        String grant_type ="";
                        saveDetailsToPreferences(userId, password, access_token, expires_in, refresh_token, grant_type);

                        //go to next screen to enter name etc

                        Intent intent = new Intent(ConfirmPhoneViewController.this, UserDetailsViewController.class);
                        intent.putExtra("from", "confirmphoneviewconntroller");
                        intent.putExtra("phoneNumber",currentPhoneNumber);
                        intent.putExtra("countryCode",currentCountryCode);
                        // This activity is not finished, so Back from the details screen returns
                        // here.
                        startActivity(intent);
                    } catch (JSONException e) {
                        MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                    }

                }
                else if (res.code() == 401 ) {

                }

            }

            @Override
            public void onFailure(Throwable res) {
          stopAnimation();
            }
        });
    }

    /**
     * Sends the sign-up request again for the same number, as PhoneEntryViewController does, so
     * the server issues a new code. The loading dialog covers the request.
     */
    public void resendButtonPressed(View view) {
        startAnimation();
        DatabaseHelper databaseHelper = new DatabaseHelper(ConfirmPhoneViewController.this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                // The result is only logged before the dialog closes; its content is not checked.
                MyLog.e("RESEND_CODE", returnData.toString());
                stopAnimation();
            }
        });
        databaseHelper.signUp(currentPhoneNumber, currentCountryCode, FirebaseInstanceId.getInstance().getToken(), "authenticate");
    }

    public void backButtonPressed(View view){
        finish();
    }

    /**
     * All eight values go through the shared editor and are applied once at the end, so they are
     * written together. apply writes asynchronously.
     */
    private void saveDetailsToPreferences(String userId,String password,String accessToken,String expiryTokenIn,String refreshToken,String grantType){
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("userId",userId);
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("password", password);
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("accessToken", accessToken);
        // The token is also set on the singleton itself, so code reading it sees the new value
        // without waiting for the asynchronous write.
        CustomPreferences.getInstance().accessToken = accessToken;
        MyLog.e("Saving Access Token", "ok!");
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("expiresIn", expiryTokenIn);
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("refreshToken", refreshToken);
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("grantType", grantType);
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("phoneNumber",currentPhoneNumber);
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("countryCode", currentCountryCode);
        CustomPreferences.getInstance();
        CustomPreferences.editor.apply();

    }
}
