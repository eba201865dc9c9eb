/*
 * Runs a camera screen that takes a photo on a tap of the record button and records video while
 * the button is held, then passes each capture to a confirmation activity. A photo arrives as JPEG
 * bytes, is decoded to a Bitmap, re-saved as a JPEG under Pictures/Banta and sent on with request
 * code 22. A video file goes to VideoConfirmViewController with CONFIRM_VIDEO, and items picked
 * from the gallery take the same two routes. onActivityResult returns the confirmed URI to the
 * caller as "PhotoUri" or "VideoUri" and finishes. The recordingVideo flag is shared by the
 * long-press, touch, flip and lifecycle code.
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
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.randomiser.Utilities;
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

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class VideoViewController extends AppCompatActivity{

    /**
     * Request code for the video confirmation screen; its result is answered from videoUri, not
     * from the returned intent.
     */
    private static final int CONFIRM_VIDEO = 1001;
    private static final int PICK_IMAGE = 1;
    /**
     * Holds the same value as PICK_IMAGE, so the first branch of onActivityResult matches any
     * result that comes back with request code 1.
     */
    private static final int PICK_VIDEO = 1;
    private CameraView cameraView;
    private Chronometer stopWatch;
    private TextView recordingLabel;
    private ImageButton recordButton;
    /**
     * Tracks which lens flipCamera last chose; it starts true and onCreate sets it again.
     */
    private boolean frontFacing = true;
    /**
     * True from the start of a recording until it is stopped; the touch listener uses it to stop
     * recording on finger lift, and flipCamera does nothing while it is set.
     */
    private boolean recordingVideo;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private Uri imageUr;
    /**
     * Saved before video confirmation opens, because the CONFIRM_VIDEO branch returns this value
     * instead of reading the confirmation result.
     */
    private Uri videoUri;
    private static final int PER_REQ = 2;
    private static final int VIDEO_PER_REQ = 3;
    /**
     * Used for the PER_REQ request made by photo capture.
     */
    String[] permissions = new String[] { WRITE_EXTERNAL_STORAGE, RECORD_AUDIO };
    /**
     * The set checked before video recording, and asked for by the long press, which adds the
     * camera permission.
     */
    String[] videoPermissions = new String[] { WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, Manifest.permission.CAMERA };
    /**
     * Request code for the gallery chooser opened by galleryButtonPressed.
     */
    private int PICK_GALLERY_ITEM = 1210;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_view_controller);
        frontFacing = true;
        cameraView = findViewById(R.id.photoImageView);
        // Gives the camera view this activity as its lifecycle owner; onResume and onPause also
        // start and stop it directly.
        cameraView.setLifecycleOwner(this);
        // Video session, so startCapturingVideo can run; photos still go through capturePicture in
        // the same session.
        cameraView.setSessionType(SessionType.VIDEO);



        stopWatch = findViewById(R.id.chronometer2);
        recordingLabel = findViewById(R.id.editText3);
        recordButton = findViewById(R.id.recordButton);
        // A short tap takes a photo; the long-press listener below returns true, so a long press
        // never reaches this.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhotoButtonPressed();
            }
        });

        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Recording starts only once all three permissions in videoPermissions are granted.
                // Otherwise the long press asks for permissions and records nothing.
                if (Utilities.hasPermissions(VideoViewController.this, videoPermissions)){
                    recordVideoButtonPressed();
                }else{
                    ActivityCompat.requestPermissions(VideoViewController.this, videoPermissions, VIDEO_PER_REQ);
                }
                // Consumed, so lifting the finger does not also click and take a photo.
                return true;
            }
        });

        // Returns false so the click and long-press detectors still receive every event. Lifting
        // the finger while recording calls the toggle, which stops the recording started by the
        // long press.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (recordingVideo && (event.getAction() == MotionEvent.ACTION_UP)) {
                    recordVideoButtonPressed();
                }
                return false;
            }
        });

        // Limits a recorded file to 20,000,000 bytes.
        cameraView.setVideoMaxSize(20000000L);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(File videoFile) {
                MyLog.e("VIDEO TAKEN!", "OK OK Thanks");
                super.onVideoTaken(videoFile);
                stopWatch.stop();
                recordingLabel.setVisibility(View.GONE);
                stopWatch.setVisibility(View.GONE);
                returnBackCallingActivityForVideo(videoFile);
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                MyLog.e("Stack trace = ", "stack");
                exception.printStackTrace();
                showValidationMessage("Error occurred while staring camera.");
            }

            @Override
            public void onPictureTaken(byte[] jpeg) {
                try{
                    MyLog.e("PHOTO TAKEN!", "OK OK Thanks");

                    CameraUtils.decodeBitmap(jpeg, new CameraUtils.BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            returnBackCallingActivity(bitmap);
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only VIDEO_PER_REQ results are handled here. The loop stops at the first denied permission,
        // so at most one dialog is shown.
        if (requestCode == VIDEO_PER_REQ){
            for (int i=0; i<grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    // The dialog appears only when the system advises against explaining again,
                    // for example after "don't ask again"; then only the settings screen can grant
                    // the permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i])) {
                        new AlertDialog.Builder(this)
                                .setMessage("Banta need File access, Camera and Audio record permissons in order to capture Video. Please allow the permissions")
                                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A "package:" URI with this app's name opens this app's
                                        // own details page in system settings.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Re-encodes the Bitmap as JPEG at quality 70 into a new timestamped file, then opens photo
     * confirmation. If no file can be made, the photo is dropped without any message.
     */
    private void returnBackCallingActivity(Bitmap photoData) {
        File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        if (pictureFile == null) {
            return;
        }
        MyLog.e("FILE = ", "OK = " + pictureFile.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            photoData.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.flush();

            // The URI is built only after flush, so the confirmation screen gets a file whose
            // bytes are written; the stream itself is closed in finally.
            Uri output = Uri.fromFile(pictureFile);
            MyLog.e("IMAGE FILE = ", "FILE = " + output.getPath());
            sendBackImage(output, "image");
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null file or a failure to send it on leads to the same error dialog.
     */
    private void returnBackCallingActivityForVideo(File videoFile) {
        if(videoFile != null){
            try {
                MyLog.e("VIDEO FILE = ", "FILE = " + videoFile.toURI().getPath());
                sendBackImage(Uri.fromFile(videoFile), "video");
            }catch (Exception error) {
                error.printStackTrace();
                showValidationMessage("Error occurred while saving video.");
            }
        }else{
            showValidationMessage("Error occurred while saving video.");
        }
    }

    private void showValidationMessage(String message){
        android.app.AlertDialog.Builder builder;
        // On API 21 and above the dialog uses the Material alert theme; older versions get the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(this);
        }
        builder.setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Any type other than "video" is handled as an image. For video, a recording still in progress
     * is stopped and the URI is kept in videoUri before VideoConfirmViewController opens with the
     * "videoFile" extra. Both branches stop the camera so the preview is not running behind the
     * confirmation screen.
     */
    private void sendBackImage(Uri result, String type) {
        MyLog.e("FILE PATH = ", "HERE! = " + result.getPath());
        if(type.equals("video")){
            videoUri = result;
            if(cameraView.isCapturingVideo()){
                cameraView.stopCapturingVideo();
            }

            if (cameraView.isStarted()) {
                cameraView.stop();
            }
            Intent intent = new Intent(this, VideoConfirmViewController.class);
            intent.putExtra("videoFile", result);

            startActivityForResult(intent, CONFIRM_VIDEO);
        }else{
            if(cameraView.isStarted()) {
                cameraView.stop();
            }
            Intent intent = new Intent(this, CameraConfirmViewControllerWithoutCrop.class);
            intent.putExtra("uri", result);
            // Request code 22 is the one onActivityResult checks to read the confirmed photo.
            startActivityForResult(intent, 22);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview each time the screen becomes visible again, for example after a
        // confirmation screen comes back cancelled.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stop();
        // Clearing the flag means a finger lift after returning will not try to stop a recording
        // that onPause has already ended by stopping the camera.
        recordingVideo = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
        recordingVideo = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked item with null data is ignored; otherwise its URI is returned as "PhotoUri" and
        // the screen finishes.
        if((requestCode == PICK_VIDEO) && (resultCode == RESULT_OK)) {
            if(data != null) {
                try {
                    Uri selectedVideo = data.getData();
                    Intent intent = new Intent();
                    intent.putExtra("PhotoUri", selectedVideo);
                    setResult(RESULT_OK, intent);
                    finish();
                }catch (Exception e) {
                    MyLog.e("Error:", e.getMessage());
                    showValidationMessage("Error occurred while getting video.");
                }
            }
        }else if(requestCode == CONFIRM_VIDEO){
            if (resultCode == RESULT_OK){
                Intent intent = new Intent();
                intent.putExtra("VideoUri", videoUri);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                // When the video is not confirmed the user stays here; invalidate only asks the
                // camera view to redraw.
                cameraView.invalidate();
            }
        }else if ((requestCode == PICK_GALLERY_ITEM) && (resultCode == Activity.RESULT_OK)) {
            // The returned intent is used without a null check.
            Uri selectedImageUri = data.getData();
            Intent intent = new Intent();
            // The item's type, as its provider gives it, decides whether it is a video; only
            // without one does its URI path containing "video" decide.
            String mimeType = getContentResolver().getType(selectedImageUri);
            if (mimeType != null ? mimeType.startsWith("video/") : selectedImageUri.getPath().contains("video")) {
                intent.putExtra("VideoUri", selectedImageUri);
                goToConfirmationScreen(selectedImageUri, "video");
            } else {
                intent.putExtra("PhotoUri", selectedImageUri);
                goToConfirmationScreen(selectedImageUri, "image");
            }
        }else if(requestCode == 22 && resultCode == RESULT_OK) {
            // The confirmation screen sends the path back as a String extra "PhotoUri"; it is
            // parsed and returned to the caller as a Uri under the same key.
            Uri resultUri = Uri.parse(data.getExtras().getString("PhotoUri"));
            MyLog.e("resultUri","" + resultUri.toString());
            Intent intent = new Intent();
            intent.putExtra("PhotoUri", resultUri);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Works like sendBackImage but leaves the camera alone, since a gallery pick does not use it.
     */
    private void goToConfirmationScreen(Uri result, String type) {
        MyLog.e("FILE PATH = ", "HERE! = " + result.getPath());
        if(type.equals("video")){
            videoUri = result;
            Intent intent = new Intent(this, VideoConfirmViewController.class);
            intent.putExtra("videoFile", result);

            startActivityForResult(intent, CONFIRM_VIDEO);
        }else{
            Intent intent = new Intent(this, CameraConfirmViewControllerWithoutCrop.class);
            intent.putExtra("uri", result);
            startActivityForResult(intent, 22);
        }
    }

    /**
     * Ignored while recording; otherwise it switches between the back and front lenses and records
     * the choice in frontFacing.
     */
    public void flipCamera() {
        if(!recordingVideo) {
            if(frontFacing) {
                cameraView.setFacing(Facing.BACK);
                frontFacing = false;
            }else {
                cameraView.setFacing(Facing.FRONT);
                frontFacing = true;
            }
        }
    }

    /**
     * onRequestPermissionsResult acts only on VIDEO_PER_REQ, so after this request the user has to
     * tap again to take the photo.
     */
    void requestPermission(){
        ActivityCompat.requestPermissions(this, permissions, PER_REQ);
    }

    /**
     * Wraps getOutputMediaFile, which returns null for an unknown type or when the folder can't be
     * created.
     */
    private Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Only logs a message when storage is not mounted. When storage is writable and the permission
     * is missing, it asks with request code 1 unless the system advises showing a rationale first.
     * It does not wait for the answer.
     */
    public void checkPermission() {
        // Check if external storage is available for read and write
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            MyLog.d("myAppName", "Error: external storage is unavailable");
        }else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            MyLog.d("myAppName", "Error: external storage is read only.");
        }else {
            MyLog.d("myAppName", "External storage is not read only or unavailable");
            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                MyLog.d("myAppName","permission:WRITE_EXTERNAL_STORAGE: NOT granted!");
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }
            }
        }
    }

    private File getOutputMediaFile(int type){
        File mediaStorageDir = null;
        checkPermission();
        // Files go to a "Banta" folder inside the shared Pictures directory and are created as
        // needed.
        mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Banta");

        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                MyLog.d("Banta", "failed to create directory");
                return null;
            }
        }

        // Names follow IMG_yyyyMMdd_HHmmss.jpg or VID_yyyyMMdd_HHmmss.mp4, so two captures in the
        // same second get the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
        return mediaFile;
    }

    /**
     * Does nothing; taps reach the no-argument overload through the click listener set in
     * onCreate.
     */
    public void takePhotoButtonPressed(View view) {
    }

    /**
     * Only write-storage access is checked, with checkCallingOrSelfPermission; without it the
     * PER_REQ permissions are requested and no photo is taken.
     */
    public void takePhotoButtonPressed() {
        if (checkCallingOrSelfPermission (WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            cameraView.capturePicture();
        } else{
            requestPermission();
        }
    }

    /**
     * Toggles recording. Starting sets the chronometer base to the current elapsed time so it
     * counts from 00:00, then records into a new VID_ file. Stopping hides the timer and ends the
     * capture, and the file then arrives in onVideoTaken.
     */
    public void recordVideoButtonPressed() {
        if(!recordingVideo) {
            recordingLabel.setVisibility(View.VISIBLE);
            stopWatch.setVisibility(View.VISIBLE);
            stopWatch.setBase(SystemClock.elapsedRealtime());
            stopWatch.start();

            cameraView.startCapturingVideo(getOutputMediaFile(MEDIA_TYPE_VIDEO));
            recordingVideo = true;
        }else {

            stopWatch.stop();
            recordingLabel.setVisibility(View.GONE);
            stopWatch.setVisibility(View.GONE);
            cameraView.stopCapturingVideo();
            recordingVideo = false;
        }
    }

    /**
     * Opens a chooser for both images and videos; EXTRA_MIME_TYPES lists both types for pickers
     * that read it, and the result comes back under PICK_GALLERY_ITEM.
     */
    public void galleryButtonPressed(View view) {
        Intent intent = new Intent();
        intent.setType("image/* video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" } );
        startActivityForResult(Intent.createChooser(intent,"Select Media"), PICK_GALLERY_ITEM);
    }

    /**
     * Bound as a view handler; the recording check is inside flipCamera.
     */
    public void flipCameraButtonPressed(View view) {
        flipCamera();
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void cancelButtonPressed(View view) {
        finish();
    }
}
