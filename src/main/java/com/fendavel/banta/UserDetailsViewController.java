/*
 * An activity where a user sets a display name and profile photo, in one of four modes picked from
 * intent extras: editing their own profile, accepting a group invite, an admin editing a group
 * member, or filling in a first profile after phone confirmation. onStart reads the extras and
 * fills the name field and image, either from the passed GroupUser or from stored preferences. The
 * camera button checks permissions and then opens the camera screen. The photo Uri it returns
 * becomes newImageUri and is shown at once. The Done button validates the form and, for the
 * current mode, may upload the photo through DatabaseHelper.createAsset and use the returned URL
 * to save the user, answer the invite or post change messages to the group, before opening the
 * next screen or closing. A full-screen loading dialog is shown while this work runs and is
 * dismissed on pause.
 */
package com.fendavel.banta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.classes.AppUser;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.AdminImageChangeMessageType;
import com.fendavel.banta.classes.messageTypes.AdminTextChangeMessageType;
import com.fendavel.banta.service.ApiClient;
import com.fendavel.banta.service.ResponseListener;
import com.fendavel.banta.ui.dowloadOldData.DownloadActivity;
import com.fendavel.banta.ui.homeScreen.HomeViewController;
import com.fendavel.banta.utilities.BantaAnimationDialogFragment;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.randomiser.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsViewController extends AppCompatActivity {
    private String url = "https://www.media.example/wp-content/uploads/2017/08/Layer-786.png";
    private CircleImageView mImageView;
    /**
     * Set to true once the camera screen returns a photo. While it is true, onStart leaves the
     * image view alone, so a later pass through onStart does not replace the picked photo with the
     * stored thumbnail.
     */
    private boolean loadImageFromPhoto;
    private GroupChat currentGroup;
    private GroupUser currentUser;
    /**
     * Each mode flag is true only when the intent carries an extra of the same name; only the
     * extra's presence matters, not its value. If more than one is set, doneButtonPressed gives
     * precedence to accepting an invite, then updating the current user, then updating a group
     * user.
     */
    private Boolean updatingCurrentUser;
    private Boolean updatingGroupUser;
    private Boolean acceptingGroupInvite;
    private String currentPhoneNumber;
    private String countryCode;
    /**
     * Holds the dialog from the most recent startAnimation call; stopAnimation dismisses only this
     * instance.
     */
    private BantaAnimationDialogFragment dialog;
    /**
     * True only when the intent's "from" extra equals the confirm-phone key. In that case
     * doneButtonPressed will not go on without a new photo. The flag is never set back to false in
     * this class.
     */
    boolean isFromConfirmPhone;
    /**
     * Uri of the photo returned by the camera screen, and null until a photo is taken. Whether it
     * is set decides if each save path uploads an image first.
     */
    private Uri newImageUri;
    /**
     * Request code for the runtime permission request only; the camera result itself uses request
     * code 1.
     */
    static final int REQUEST_CODE = 120;
    /**
     * The order matters: onRequestPermissionsResult matches index 0 to the camera message, index 1
     * to the read message and index 2 to the write message.
     */
    String allpermissions[] = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_details_view_controller);

        mImageView = (CircleImageView) findViewById(R.id.profileImageView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The extras are read in onStart rather than onCreate, so this state is rebuilt each time
        // the activity becomes visible again, for example after returning from the camera screen.
        // currentGroup supplies the group id for the invite and group-member paths.
        if (getIntent().hasExtra("currentGroup")) {
            currentGroup = (GroupChat) getIntent().getExtras().getSerializable("currentGroup");
        } else {
            currentGroup = null;
        }

        // hasExtra is checked first, so getStringExtra does not return null here. The value is
        // compared against the key exactly as spelled.
        if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("confirmphoneviewconntroller")) {
            isFromConfirmPhone = true;
        }

        if (getIntent().hasExtra("currentUser")) {
            currentUser = (GroupUser) getIntent().getExtras().getSerializable("currentUser");
        } else {
            currentUser = null;
        }

        if (getIntent().hasExtra("updatingCurrentUser")) {
            updatingCurrentUser = true;
        } else {
            updatingCurrentUser = false;
        }

        if (getIntent().hasExtra("acceptingGroupInvite")) {
            acceptingGroupInvite = true;
        } else {
            acceptingGroupInvite = false;
        }

        if (getIntent().hasExtra("updatingGroupUser")) {
            updatingGroupUser = true;
        } else {
            updatingGroupUser = false;
        }

        // The phone number and country code are read through getSerializable, so they must be put
        // as String extras. A missing extra becomes an empty string, which the first-profile save
        // path later checks for the country code.
        if (getIntent().hasExtra("phoneNumber")) {
            currentPhoneNumber = (String) getIntent().getExtras().getSerializable("phoneNumber");
        } else {
            currentPhoneNumber = "";
        }

        if (getIntent().hasExtra("countryCode")) {
            countryCode = (String) getIntent().getExtras().getSerializable("countryCode");
        } else {
            countryCode = "";
        }

        // When accepting an invite, any currentUser passed in is replaced by a fresh GroupUser
        // built from the stored user name and image, so the form starts from the user's own
        // profile rather than the group's copy.
        if (acceptingGroupInvite) {
            currentUser = new GroupUser();
            currentUser.setName(CustomPreferences.getInstance().preferences.getString("userName", "").toString());
            currentUser.setImageThumbnail(CustomPreferences.getInstance().preferences.getString("userImage", "").toString());
            MyLog.e("USER IMAGE = ", currentUser.getImageThumbnail());
        }
        // The form is prefilled from currentUser when there is one. Otherwise, for own-profile
        // edits or invites, it is prefilled straight from preferences. When neither applies, the
        // fields keep their layout defaults.
        if (currentUser != null) {
            ((EditText) findViewById(R.id.userNameTextField)).setText(currentUser.getName());
            if (!loadImageFromPhoto) {
                // A timestamp signature gives every load a new cache key, so Glide fetches the
                // thumbnail again instead of showing a cached copy of an image that may have
                // changed at the same URL.
                Glide.with(this).load(currentUser.getImageThumbnail())
                        .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(mImageView);
            }
        } else if (updatingCurrentUser || acceptingGroupInvite) {
            ((EditText) findViewById(R.id.userNameTextField)).setText(CustomPreferences.getInstance().preferences.getString("userName", "").toString());
            if (!loadImageFromPhoto) {
                Glide.with(this).load(CustomPreferences.getInstance().preferences.getString("userImage", "").toString())
                        .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(mImageView);
            }
        }

        // The title follows the mode, with the same precedence as doneButtonPressed. The
        // group-user title calls getRealName on currentUser, so that mode needs the currentUser
        // extra. With no mode flag set, the image button is made fully transparent.
        if (updatingCurrentUser) {
            ((TextView) findViewById(R.id.titleLabel)).setText("Change your photo and name here!");
        } else if (acceptingGroupInvite) {
            ((TextView) findViewById(R.id.titleLabel)).setText("Change your photo and name for this group!");
        } else if (updatingGroupUser) {
            ((TextView) findViewById(R.id.titleLabel)).setText("Change " + currentUser.getRealName() + "'s photo and name here!");
        } else {
            ((ImageButton) findViewById(R.id.imageButton)).setAlpha(0);
        }
    }

    /**
     * Opens the camera screen only when all three permissions are already granted; otherwise it
     * asks for them. The permission result does not open the camera, so the user presses the
     * button again after granting.
     */
    public void cameraButtonPressed(View view) {
        if (Utilities.hasPermissions(this, allpermissions)) {
            // Request code 1 is the value onActivityResult checks for when accepting a returned
            // photo.
            startActivityForResult(new Intent(this, CameraViewController.class), 1);
        }else {
            ActivityCompat.requestPermissions(this, allpermissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Walks permissions and grantResults together by index; the platform passes them as
            // parallel arrays of equal length.
            for (int i = 0; i < permissions.length; i++) {
                String txt = "";
                // A permission not in allpermissions leaves txt empty, so its dialog would show no
                // message.
                if (permissions[i].equals(allpermissions[0])) {
                    txt = "Banta app needs to allow Camera permission in order to take a picture";
                } else if(permissions[i].equals(allpermissions[2])) {
                    txt = "Banta app needs to allow File access permission in order to store image";
                } else if(permissions[i].equals(allpermissions[1])) {
                    txt = "Banta app needs to allow File read permission in order to access images";
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale returns false after a denial marked
                    // do-not-ask-again, when the system will no longer show its own prompt; only
                    // then is the user pointed to settings. One dialog is built per such
                    // permission, so several denials can open several dialogs.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        new AlertDialog.Builder(this)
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
                                        // Opens this app's details page in system settings, using
                                        // a package: URI with the app's own package name, where
                                        // the user can grant the permission by hand.
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The flag is set first and cleared for any other request code or any non-OK result, so it
        // stays true only after a successful photo.
        loadImageFromPhoto = true;
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                // The camera screen returns the photo's Uri under the PhotoUri extra. It is shown
                // at once, while the upload waits for the Done button.
                newImageUri = data.getParcelableExtra("PhotoUri");
                loadImageForImageView(newImageUri);

            } else {
                loadImageFromPhoto = false;
            }
        } else {
            loadImageFromPhoto = false;
        }
    }

    /**
     * Accepts the pending invite for currentGroup using the name now in the text field. With a new
     * photo, the bitmap is uploaded first and the returned URL is sent as the member image.
     * Without one, the thumbnail read from preferences in onStart is sent. Once the server reply
     * parses as JSON, loadGroupData refreshes the groups and opens home; a parse failure is only
     * logged.
     */
    private void acceptGroupChatInvite() {

        // Logs every stored preference key for debugging; this has no effect on the request.
        Map<String, ?> allEntries = CustomPreferences.getInstance().preferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            MyLog.d("map values", entry.getKey());
        }

        MyLog.e("Decline Pressed", "Ok");
        if (newImageUri != null) {
            DatabaseHelper uploadHelper = new DatabaseHelper(this);
            uploadHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(final Object returnData) {
                    try {
                        // The upload callback returns a JSON object whose url field holds the
                        // stored image's address.
                        JSONObject obj = new JSONObject(returnData.toString());
                        String tempUrl = obj.get("url").toString();

                        if (!tempUrl.contains("http")) {
                            tempUrl = "http:" + tempUrl;
                        }

                        DatabaseHelper databaseHelper = new DatabaseHelper(UserDetailsViewController.this);
                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {
                                MyLog.e("AcceptResponse", returnData.toString());
                                try {
                                    // Parsing the reply is the success check: loadGroupData runs
                                    // only when the reply is valid JSON, and the parsed object is
                                    // not otherwise read.
                                    JSONObject json = new JSONObject(returnData.toString());

                                    loadGroupData();

                                } catch (JSONException e) {
                                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                                }
                            }
                        });

                        // currentGroup must have come in the intent. The user id comes from
                        // preferences and defaults to an empty string.
                        databaseHelper.respondToGroupInviteForGroupId(currentGroup.getGroupId(), CustomPreferences.getInstance().preferences.getString("userId", ""), "accept", tempUrl, ((EditText) findViewById(R.id.userNameTextField)).getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The bitmap is decoded from the Uri on the calling thread. If reading it fails, the
            // upload never starts and the callback above never runs.
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),newImageUri);
                uploadHelper.createAsset(this, bitmap, null, 0, null);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {
                    MyLog.e("User Data", returnData.toString());
                    try {
                        JSONObject json = new JSONObject(returnData.toString());

                        loadGroupData();

                    } catch (JSONException e) {
                        MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                    }
                }
            });

            // currentUser is not null here, because onStart builds it whenever
            // acceptingGroupInvite is set.
            databaseHelper.respondToGroupInviteForGroupId(currentGroup.getGroupId(), CustomPreferences.getInstance().preferences.getString("userId", ""), "accept", currentUser.getImageThumbnail(), ((EditText) findViewById(R.id.userNameTextField)).getText().toString());
        }
    }

    /**
     * Shows the picked photo. The error drawable takes its place if Glide cannot load the Uri, and
     * the fresh signature keeps an earlier image at the same Uri from being reused out of the
     * cache. An exception while building the request is printed, and the view keeps its current
     * image.
     */
    private void loadImageForImageView(Uri fileUri)
    {
        try {
            MyLog.d("Digital Banta : ","Image path : " +fileUri.toString());
            Glide.with(this).load(fileUri)
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .centerCrop()
                    .placeholder(R.drawable.profile_image_placeholder)
                    .error(R.drawable.app_icon_large)
                    .dontAnimate()
                    .into(mImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new full-screen loading dialog on each call and keeps only the latest one in
     * dialog, so stopAnimation dismisses just the dialog from the most recent call.
     */
    public void startAnimation() {

        dialog = new BantaAnimationDialogFragment(this, R.style.FullScreenDialogStyle);
        // Returning false consumes no key, so back and other keys keep the dialog's default
        // handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Does nothing when startAnimation has not run yet.
     */
    public void stopAnimation() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause removes the dialog when the activity leaves the foreground. This
        // includes the times a save path opens the home or download screen without dismissing the
        // dialog itself.
        stopAnimation();
    }

    /**
     * Validates the form, then dispatches on the mode flags. An empty or whitespace-only name is
     * rejected first. When coming from phone confirmation, a missing photo is rejected next. The
     * third test holds whenever the first one failed, so any non-blank name starts the loading
     * dialog and one of the four save paths.
     */
    public void doneButtonPressed(View v) {
        if (((EditText) findViewById(R.id.userNameTextField)).getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Name can't be empty", Toast.LENGTH_SHORT).show();
        } else if(newImageUri == null && isFromConfirmPhone) {
            Toast.makeText(this, "Please upload profile picture", Toast.LENGTH_SHORT).show();
        } else if (((EditText) findViewById(R.id.userNameTextField)).getText().toString().trim().length() > 0) {
            startAnimation();

            // Precedence is invite acceptance, then own-profile update, then group-member update,
            // then first-time profile.
            if (acceptingGroupInvite) {
                acceptGroupChatInvite();
            } else if (updatingCurrentUser) {
                // Own profile: the id, phone and country come from preferences, and the thumbnail
                // starts as the stored image. saveUserDetailsForAppUser swaps in the uploaded URL
                // when there is a new photo.
                AppUser appUser = new AppUser();
                appUser.setUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                appUser.setName(((EditText) findViewById(R.id.userNameTextField)).getText().toString());
                if (newImageUri != null) {
                    appUser.setImageThumbnail(CustomPreferences.getInstance().preferences.getString("userImage", "").toString());
                } else {
                    appUser.setImageThumbnail(CustomPreferences.getInstance().preferences.getString("userImage", "").toString());
                }
                appUser.setStatus("active");
                appUser.setMobile(CustomPreferences.getInstance().preferences.getString("phoneNumber", ""));
                appUser.setCountryCode(CustomPreferences.getInstance().preferences.getString("countryCode", ""));
                appUser.setVerifyCode("");

                saveUserDetailsForAppUser(appUser);

            } else if (updatingGroupUser) {
                // Group-member edit by an admin. A new photo with a changed name sends both an
                // image-change and a nickname-change message; a new photo alone sends only the
                // image message; anything else sends a nickname message. For example, renaming Ann
                // to Anna without a photo takes the last branch, with old name Ann and new name
                // Anna.
                if (newImageUri != null && !((EditText) findViewById(R.id.userNameTextField)).getText().toString().equals(currentUser.getName())) {

                    DatabaseHelper uploadHelper = new DatabaseHelper(this);
                    uploadHelper.setCompletionHandler(new CompletionHandler() {
                        @Override
                        public void hande(final Object returnData) {
                            try {
                                JSONObject obj = new JSONObject(returnData.toString());
                                String tempUrl = obj.get("url").toString();

                                if (!tempUrl.contains("http")) {
                                    tempUrl = "http:" + tempUrl;
                                }

                                // The message names the acting admin, taken from preferences, and
                                // the edited member, taken from currentUser, together with the
                                // freshly uploaded image URL.
                                AdminImageChangeMessageType tempImageChangeMessage = new AdminImageChangeMessageType();
                                tempImageChangeMessage.setMessageType(MessageType.UserImageChangedMessage);
                                tempImageChangeMessage.setAdminUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                tempImageChangeMessage.setUsersId(currentUser.getUserId());
                                tempImageChangeMessage.setImageUrl(tempUrl);

                                DatabaseHelper imageMessageHelper = new DatabaseHelper(UserDetailsViewController.this);
                                imageMessageHelper.setCompletionHandler(new CompletionHandler() {
                                    @Override
                                    public void hande(Object returnData) {

                                    }
                                });
                                // Messages are posted without waiting for a reply, since their
                                // completion handlers are empty, and the activity finishes right
                                // after posting.
                                imageMessageHelper.createMessageForGroupId(currentGroup.getGroupId(), tempImageChangeMessage);
                                finish();

                                AdminTextChangeMessageType tempMessage = new AdminTextChangeMessageType();
                                tempMessage.setMessageType(MessageType.UserNicknameChangedMessage);
                                tempMessage.setAdminUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                tempMessage.setUsersId(currentUser.getUserId());
                                tempMessage.setNameNew(((EditText) findViewById(R.id.userNameTextField)).getText().toString());
                                tempMessage.setNameOld(currentUser.getName());

                                DatabaseHelper databaseHelper = new DatabaseHelper(UserDetailsViewController.this);
                                databaseHelper.setCompletionHandler(new CompletionHandler() {
                                    @Override
                                    public void hande(Object returnData) {

                                    }
                                });
                                databaseHelper.createMessageForGroupId(currentGroup.getGroupId(), tempMessage);
                                finish();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), newImageUri);
                        uploadHelper.createAsset(this, bitmap, null, 0, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (newImageUri != null) {
                    // Photo changed but name unchanged: only the image-change message is posted,
                    // after the upload finishes.
                    DatabaseHelper uploadHelper = new DatabaseHelper(this);
                    uploadHelper.setCompletionHandler(new CompletionHandler() {
                        @Override
                        public void hande(final Object returnData) {
                            try {
                                JSONObject obj = new JSONObject(returnData.toString());
                                String tempUrl = obj.get("url").toString();

                                if (!tempUrl.contains("http")) {
                                    tempUrl = "http:" + tempUrl;
                                }

                                AdminImageChangeMessageType tempMessage = new AdminImageChangeMessageType();
                                tempMessage.setMessageType(MessageType.UserImageChangedMessage);
                                tempMessage.setAdminUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                tempMessage.setUsersId(currentUser.getUserId());
                                tempMessage.setImageUrl(tempUrl);

                                DatabaseHelper imageMessageHelper = new DatabaseHelper(UserDetailsViewController.this);
                                imageMessageHelper.setCompletionHandler(new CompletionHandler() {
                                    @Override
                                    public void hande(Object returnData) {

                                    }
                                });
                                imageMessageHelper.createMessageForGroupId(currentGroup.getGroupId(), tempMessage);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),newImageUri);
                        uploadHelper.createAsset(this, bitmap, null, 0, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // No new photo: the nickname message is posted even when the name equals the
                    // current one, with the old name from currentUser and the new name from the
                    // text field.
                    AdminTextChangeMessageType tempMessage = new AdminTextChangeMessageType();
                    tempMessage.setMessageType(MessageType.UserNicknameChangedMessage);
                    tempMessage.setAdminUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                    tempMessage.setUsersId(currentUser.getUserId());
                    tempMessage.setNameNew(((EditText) findViewById(R.id.userNameTextField)).getText().toString());
                    tempMessage.setNameOld(currentUser.getName());

                    DatabaseHelper databaseHelper = new DatabaseHelper(this);
                    databaseHelper.setCompletionHandler(new CompletionHandler() {
                        @Override
                        public void hande(Object returnData) {

                        }
                    });
                    databaseHelper.createMessageForGroupId(currentGroup.getGroupId(), tempMessage);
                    finish();
                }
            } else {

                // First-time profile, such as after phone confirmation: the phone number and
                // country code come from the intent extras instead of from preferences.
                AppUser appUser = new AppUser();
                appUser.setUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                appUser.setName(((EditText) findViewById(R.id.userNameTextField)).getText().toString());
                appUser.setImageThumbnail(CustomPreferences.getInstance().preferences.getString("userImage", "").toString());
                appUser.setStatus("active");
                appUser.setMobile(currentPhoneNumber);
                appUser.setCountryCode(countryCode);

                // An empty country code from the intent falls back to the stored one, and the
                // field is updated to match.
                if (countryCode.equals("")) {
                    countryCode = CustomPreferences.getInstance().preferences.getString("countryCode", "");
                    appUser.setCountryCode(countryCode);
                }

                appUser.setVerifyCode("");

                // Without a new photo, nothing is saved and the loading dialog is simply closed.
                // When coming from phone confirmation, this case is already blocked by the photo
                // check above.
                if (newImageUri != null) {
                    saveUserDetailsForAppUser(appUser);
                } else {
                    stopAnimation();
                }

            }
        }
    }

    /**
     * Saves appuser through DatabaseHelper.setUser, uploading the new photo first when there is
     * one and using its URL as the thumbnail. If the saved user is the signed-in one, the name and
     * image are copied to preferences, so other screens and later onStart passes see them. After a
     * valid JSON reply, it waits one second and opens the next screen in a new task that clears
     * this one.
     */
    private void saveUserDetailsForAppUser(AppUser appuser) {
        MyLog.e("Saving Details", "For current user");
        if (newImageUri != null) {
            DatabaseHelper uploadHelper = new DatabaseHelper(this);
            uploadHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(final Object returnData) {
                    try {
                        JSONObject obj = new JSONObject(returnData.toString());
                        String tempUrl = obj.get("url").toString();

                        if (!tempUrl.contains("http")) {
                            tempUrl = "http:" + tempUrl;
                        }

                        appuser.setImageThumbnail(tempUrl);

                        DatabaseHelper databaseHelper = new DatabaseHelper(UserDetailsViewController.this);
                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {
                                MyLog.e("New User Data", returnData.toString());
                                try {
                                    // Preferences are written before the reply is parsed, so they
                                    // change even when the reply is not JSON. The navigation below
                                    // happens only after a successful parse.
                                    if (CustomPreferences.getInstance().preferences.getString("userId", "").equals(appuser.getUserId())) {
                                        MyLog.e("Saving Details", "To Custom Preferences");
                                        CustomPreferences.getInstance().editor.putString("userName", appuser.getName());
                                        CustomPreferences.getInstance().editor.putString("userImage", appuser.getImageThumbnail());
                                        CustomPreferences.getInstance().editor.apply();
                                    }

                                    JSONObject json = new JSONObject(returnData.toString());

                                    // new Handler() binds to the looper of the thread running this
                                    // callback. The 1000 ms delay keeps the loading dialog up
                                    // briefly before leaving.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            stopAnimation();

                                            // The isdowload preference picks the target: true
                                            // opens home, while false or missing opens the
                                            // download screen.
                                            if (CustomPreferences.getInstance().preferences.getBoolean("isdowload", false)) {
                                            Intent i = new Intent(UserDetailsViewController.this, HomeViewController.class);
                                            // NEW_TASK with CLEAR_TASK removes this activity and
                                            // everything under it, so pressing back from the next
                                            // screen does not return here.
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                            } else {

                                                Intent i = new Intent(UserDetailsViewController.this, DownloadActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            }

                                        }

                                    },1000);

                                } catch (JSONException e) {
                                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                                }
                            }
                        });

                        databaseHelper.setUser(appuser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),newImageUri);
                uploadHelper.createAsset(this, bitmap, null, 0, null);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Without a photo, the current thumbnail is saved unchanged, and a parseable reply
            // always leads to home after one second. The dialog is dismissed by onPause rather
            // than here.
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {
                    MyLog.e("New User Data", returnData.toString());
                    try {
                        if (CustomPreferences.getInstance().preferences.getString("userId", "").equals(appuser.getUserId())) {
                            MyLog.e("Saving Details", "To Custom Preferences");
                            CustomPreferences.getInstance().editor.putString("userName", appuser.getName());
                            CustomPreferences.getInstance().editor.putString("userImage", appuser.getImageThumbnail());
                            CustomPreferences.getInstance().editor.apply();
                        }

                        JSONObject json = new JSONObject(returnData.toString());

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Intent i = new Intent(UserDetailsViewController.this, HomeViewController.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        },1000);
                    } catch (JSONException e) {
                        MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                    }
                }
            });
            databaseHelper.setUser(appuser);
        }
    }

    /**
     * Leaves without saving anything.
     */
    public void backButtonPressed(View v) {
        finish();
    }

    /**
     * Fetches the group list through ApiClient, then opens home in a fresh task; the response body
     * is not read here. On error, only a toast is shown and the activity stays open.
     */
    private void loadGroupData() {
        ApiClient apiClient = new ApiClient(this);
        apiClient.getGroups(new ResponseListener() {
            @Override
            public void onResponse(String response) {
                Intent it = new Intent(UserDetailsViewController.this, HomeViewController.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                UserDetailsViewController.this.startActivity(it);
            }

            @Override
            public void onError(Object error) {
                Toast.makeText(UserDetailsViewController.this, "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        });
    }
}
