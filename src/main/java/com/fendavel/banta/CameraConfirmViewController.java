/*
 * An activity that shows a captured or picked image in a CropIwa crop view. On confirm it saves
 * the cropped region as a PNG in a banta folder on external storage and returns that file's uri
 * string as "PhotoUri" with RESULT_OK; retake returns RESULT_CANCELED. Saving needs write
 * permission. confirmImage asks for it when it is missing. onRequestPermissionsResult then either
 * points the user to the app settings for a denied entry or repeats the confirm tap once writing
 * is allowed. The confirm button stays disabled from the crop request until the save listener
 * runs.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fendavel.banta.utilities.MyLog;
import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.steelkiwi.cropiwa.image.CropIwaResultReceiver;

import java.io.File;
import java.util.Date;

public class CameraConfirmViewController extends AppCompatActivity {

    ImageView photoImageView;
    Uri imageUri;
    CropIwaView cropView;
    boolean isGallery;
    CropIwaResultReceiver cropResultReceiver;
    Button confirmButton;

    /**
     * Both permissions are requested together. Indexes 0 and 1 pick the message for each entry in
     * onRequestPermissionsResult.
     */
    String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS};
    /**
     * Request code that links onRequestPermissionsResult to this activity's own permission
     * request.
     */
    private final static int PER_REQ = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_confirm_view_controller);
        photoImageView = (ImageView) findViewById(R.id.photoImageView);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        cropView = (CropIwaView) findViewById(R.id.crop_view);
        if (getIntent().hasExtra("uri")) {
            imageUri = getIntent().getExtras().getParcelable("uri");
        } else {
            imageUri = null;
        }
        // Clears a static flag on CameraViewController whenever this screen opens.
        CameraViewController.isGallery = false;
        MyLog.e("uri", imageUri + "");
        // When there is no "uri" extra, the crop view is given a null uri.
        cropView.setImageUri(imageUri);
        cropResultReceiver = new CropIwaResultReceiver();


        cropView.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
            @Override
            public void onCroppedRegionSaved(Uri bitmapUri) {
                // The button is enabled again on both outcomes, so a failed save can be retried.
                confirmButton.setEnabled(true);
                if (bitmapUri != null) {
                    Intent intent = new Intent();
                    intent.putExtra("PhotoUri", bitmapUri.toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(CameraConfirmViewController.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public void retakeImage(View view) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    public void confirmImage(View view) {
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            confirmButton.setEnabled(false);
            // Files go to a "banta" folder at the external storage root. mkdir only creates that
            // last level of the path.
            final String BASE_PATH = Environment.getExternalStorageDirectory() + "/banta";
            File f = new File(BASE_PATH);
            if (!f.exists()) {
                f.mkdir();
            }
            // The current time in milliseconds is the file name, so taps in different milliseconds
            // write different files.
            final Uri newImageUrl = Uri.fromFile(new File(BASE_PATH + "/" + new Date().getTime() + ".png"));
            if (newImageUrl != null) {
                // Asks the crop view to save a 100 by 100 PNG to the new file. The outcome comes
                // back through the save listener set in onCreate.
                cropView.crop(new CropIwaSaveConfig.Builder(newImageUrl)
                        .setCompressFormat(Bitmap.CompressFormat.PNG)
                        .setSize(100, 100)
                        .setQuality(80)
                        .build());
            } else {
                retakeImage(findViewById(R.id.confirmButton));
            }

        } else {
            requestPermission();
        }
    }

    void requestPermission() {
        ActivityCompat.requestPermissions(this, permission, PER_REQ);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PER_REQ) {
            boolean isAllPermissionAllow = true;
            // Walks permissions and grantResults together by index; each result belongs to the
            // permission at the same position.
            for (int i = 0; i < permissions.length; i++) {
                // msg stays "" for an entry that matches neither of the two requested permissions.
                String msg = "";
                if (permissions[i].equals(permission[0])) {
                    msg = getString(R.string.file_permission_title);
                } else if (permissions[i].equals(permission[1])) {
                    msg = getString(R.string.doc_permission_title);
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllPermissionAllow = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On Android M and later, a denied entry for which the system says no
                        // rationale should be shown gets a dialog that links to this app's details
                        // settings. The method then returns, so later entries are not checked.
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).show();
                            return;
                        }
                    }
                }
                // This runs inside the loop, once: at the write permission's entry, which
                // confirmImage checks, when it and every entry before it are granted. performClick
                // calls confirmImage again, which rechecks write permission itself.
                if (isAllPermissionAllow && permissions[i].equals(permission[0])) {
                    findViewById(R.id.confirmButton).performClick();
                }
            }
        }
    }
}
