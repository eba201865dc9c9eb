/*
 * Lets the user take a photo with an in-app camera preview or pick one from the gallery, then
 * hands the image to CameraConfirmViewController and passes that screen's result back to the
 * caller. A capture flows from onPictureTaken through returnBackCallingActivity, which saves a
 * JPEG under Pictures/Banta, into sendBackImage. A gallery pick flows from the chooser through
 * onActivityResult into sendBackImage, and sendBackImage starts the confirm screen under
 * CROP_REQ_ID. When that screen returns RESULT_OK, its "PhotoUri" string is turned into a Uri, set
 * as this activity's result, and the activity finishes. The camera is started in onResume and
 * stopped in onPause. Storage write permission is requested on create and again before any
 * capture.
 */
package com.fendavel.banta;

import android.Manifest;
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
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fendavel.banta.utilities.MyLog;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.SessionType;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraViewController extends AppCompatActivity {
    /**
     * Only compared in onRequestPermissionsResult, where its branch does nothing;
     * requestPermission sends PER_REQ instead.
     */
    static int PERMISSION_REQUEST_CODE = 16;

    /**
     * Request code for the confirm screen; onActivityResult matches it to return the confirmed
     * photo to the caller.
     */
    static int CROP_REQ_ID = 128;

    /**
     * getOutputMediaFile builds a file only for this type; any other value gives null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    private CameraView cameraView;

    /**
     * Last Uri sent to the confirm screen; while it is still null, onResume forces the front lens.
     */
    private Uri cameraUri;

    /**
     * Starts true to match the front lens set in onResume, so the first flipCamera call switches
     * to the back lens.
     */
    private boolean frontFacing = true;
    private static final int CONFIRM_IMAGE = 1002;
    /**
     * Request code for the gallery chooser, matched in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;

    /**
     * Set true by both gallery paths and never set back to false here. Because it is static, it
     * carries over to later instances of this activity, where it makes sendBackImage stop the
     * camera and onDestroy skip destroy.
     */
    public static boolean isGallery = false;
    /**
     * Request code that requestPermission sends and onRequestPermissionsResult checks.
     */
    private static final int PER_REQ = 2;

    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_view_controller);

        // A "type" extra equal to "gallery" opens the picker straight away.
        Bundle extras = getIntent().getExtras();

        frontFacing = true;

        cameraView = (CameraView) findViewById(R.id.photoImageView);
        // Picture mode makes capturePicture deliver a still JPEG to onPictureTaken.
        cameraView.setSessionType(SessionType.PICTURE);

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
                try {
                    // The JPEG bytes are decoded into a Bitmap, which returnBackCallingActivity
                    // then re-encodes and saves; an exception while decoding starts is only
                    // printed.
                    CameraUtils.decodeBitmap(jpeg, new CameraUtils.BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            returnBackCallingActivity(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                exception.printStackTrace();
                // Camera start failures are reported to the user through the error dialog.
                showValidationMessage("Error occurred while staring camera.");
            }
        });

        // Checking storage
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so onCreate carries on; the answer arrives in
            // onRequestPermissionsResult.
            requestPermission();
        }

        if (extras != null && extras.getString("type").equals("gallery")) {
            isGallery = true;
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The picked image comes back to onActivityResult under PICK_IMAGE.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
        }

    }

    @Override
    public void onBackPressed() {
        // onPause also stops the camera, so this check only stops one that is still running.
        super.onBackPressed();
        if (cameraView.isStarted()) {
            cameraView.stop();
        }
    }

    /**
     * Saves the bitmap to a new timestamped file as a quality-100 JPEG and sends that file's Uri
     * on. When no file can be made, it shows an error and returns. A write exception is only
     * printed, so the confirm screen is not opened. The stream is closed in finally whether or not
     * the write worked.
     */
    private void returnBackCallingActivity(Bitmap bitmap) {
        File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        if (pictureFile == null) {
            showValidationMessage("Error occurred while saving photo.");
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Flushing before sendBackImage means the bytes are written out before the next screen
            // is started.
            fos.flush();

            sendBackImage(Uri.fromFile(pictureFile));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the Material alert theme on API 21 and above. It skips the dialog when the activity is
     * finishing, because showing one on a closing window can fail.
     */
    private void showValidationMessage(String errorMessage) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        if (!isFinishing()) {
            builder.setTitle("Error")
                    .setMessage(errorMessage)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Starts the confirm screen with the image Uri under CROP_REQ_ID and records that Uri. A
     * gallery flow stops the camera first. A null Uri restarts a stopped camera, but still opens
     * the confirm screen with a null "uri" extra.
     */
    private void sendBackImage(Uri imageUri) {

        // Stop Camera Connection
        if (isGallery) {
            cameraView.stop();
        }
        // Start camera
        if (imageUri == null && !cameraView.isStarted()) {
            cameraView.start();
        }

        Intent intent = new Intent(this, CameraConfirmViewController.class);
        intent.putExtra("uri", imageUri);
        // Once this is set, onResume stops forcing the front lens after returning from the confirm
        // screen.
        cameraUri = imageUri;

        MyLog.e("cameraUri", cameraUri + "");

        startActivityForResult(intent, CROP_REQ_ID);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera on every resume, because onPause always stops it.
        if (!cameraView.isStarted()) {
            cameraView.start();
        }
        if (cameraUri == null && cameraView.isStarted()) {
            // frontFacing is not changed here; it starts true, so it already agrees with this.
            cameraView.setFacing(Facing.FRONT);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground.
        cameraView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy is skipped once isGallery is set.
        if (!isGallery) {
            cameraView.destroy();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.e("WHERE ARE YOU", requestCode + " REQ");
        // Only a successful pick with data is forwarded. A cancelled or empty result leaves the
        // user on the camera screen.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            if (null != data) {
                try {
                    final Uri selectedImage = data.getData();
                    sendBackImage(selectedImage);
                } catch (Exception e) {
                    MyLog.e("Error:", e.getMessage());
                }
            }
        } else if (requestCode == CROP_REQ_ID) {
            if (resultCode == RESULT_OK) {
                // The confirm screen returns the photo as a string extra; it is re-sent to the
                // caller as a Uri extra under the same key.
                Uri resultUri = Uri.parse(data.getExtras().getString("PhotoUri"));
                Intent intent = new Intent();
                intent.putExtra("PhotoUri", resultUri);
                setResult(RESULT_OK, intent);
                finish();

            } else {
                // Any non-OK result from the confirm screen keeps this screen open and just
                // redraws the camera view.
                cameraView.invalidate();
            }
        }
    }

    /**
     * Toggles the lens and keeps frontFacing in step. Starting from true, one call gives BACK and
     * false, and the next call gives FRONT and true.
     */
    public void flipCamera() {
        if (frontFacing) {
            cameraView.setFacing(Facing.BACK);
            frontFacing = false;
        } else {
            cameraView.setFacing(Facing.FRONT);
            frontFacing = true;
        }
    }

    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }


    /**
     * Logs the storage state. It requests write permission with code 1 only when storage is
     * mounted, the permission is missing, and no rationale is due.
     */
    public void checkPermission() {
        // check if external storage is available and not read only
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            MyLog.d("myAppName", "Error: external storage is unavailable");
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            MyLog.d("myAppName", "Error: external storage is read only.");
        } else {
            MyLog.d("myAppName", "External storage is not read only or unavailable");

            // check if write permission is granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                MyLog.d("myAppName", "permission:WRITE_EXTERNAL_STORAGE: NOT granted!");

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }

    }

    /**
     * Uses a Banta folder under the public Pictures directory and creates it when missing. It
     * returns null when mkdirs fails or the type is not an image. The name holds the time to the
     * second, so two captures in the same second share a name, and the second write replaces the
     * first.
     */
    private File getOutputMediaFile(int type) {
        File mediaFile = null;
        // create a storage directory
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Banta");

        // create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                MyLog.d("Banta", "failed to create directory");
                return mediaFile;
            }
        }

        // create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return mediaFile;
    }

    /**
     * Without permission this only asks for it; nothing retries the capture, so the user must tap
     * again after granting.
     */
    public void takePhotoButtonPressed(View v) {
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Start Taking Picture Here
            cameraView.capturePicture();
        } else {
            requestPermission();
        }
    }

    void requestPermission() {
        ActivityCompat.requestPermissions(this, permissions, PER_REQ);
    }

    /**
     * Reacts only to a denial of PER_REQ. When no rationale is due after a denial, it offers the
     * app settings page. A grant does nothing further.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyLog.e("permission", requestCode + "");

        if (requestCode == PER_REQ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                if (!showRationale) {
                    // user also checked "never ask again", so point them to the app settings
                    new AlertDialog.Builder(this)
                            .setMessage("Banta app needs to allow Storage permission in order to take a picture")
                            .setPositiveButton("Go to Settings",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The package scheme points the settings screen at
                                            // this app's own details page.
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                            dialogInterface.dismiss();
                                        }
                                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                }
            }

        } else if (requestCode == PERMISSION_REQUEST_CODE) {
        }

    }

    /**
     * Same chooser as the gallery path in onCreate, and it also marks isGallery.
     */
    public void galleryButtonPressed(View v) {
        isGallery = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    public void flipCameraButtonPressed(View v) {
        flipCamera();
    }

    /**
     * Finishes without setResult, so the caller gets the default RESULT_CANCELED.
     */
    public void cancelButtonPressed(View v) {
        cameraView.stop();
        finish();
    }

}
