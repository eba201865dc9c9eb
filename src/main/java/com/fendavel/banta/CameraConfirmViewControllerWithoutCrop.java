/*
 * An activity that previews the image passed as the "uri" extra and hands it back unchanged.
 * Confirm returns its string as "PhotoUri" with RESULT_OK, retake returns RESULT_CANCELED, and
 * both close the screen.
 */
package com.fendavel.banta;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class CameraConfirmViewControllerWithoutCrop extends AppCompatActivity {

    ImageView photoImageView;
    Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_confirm_view_controller_without_crop);
        photoImageView = (ImageView) findViewById(R.id.photoImageView);
        if(getIntent().hasExtra("uri")) {
            imageUri = getIntent().getExtras().getParcelable("uri");
        }
        else {
            imageUri = null;
        }
        // A missing "uri" extra leaves the preview empty.
        photoImageView.setImageURI(imageUri);
    }

    public void retakeImage(View view) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    public void confirmImage(View view) {
        Intent intent = new Intent();
        // Needs the "uri" extra: without it imageUri is null and this call throws a
        // NullPointerException.
        intent.putExtra("PhotoUri", imageUri.toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
