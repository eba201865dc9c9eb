/*
 * Displays a group's image and video messages in a three-column grid. It can show an image full
 * screen, play a video, and run a selection mode that saves the chosen items to the device media
 * store. onCreate reads the group from the intent and builds the adapter on two shared lists, and
 * loadGalleryData then fills those lists from a DatabaseHelper callback. A tap goes to
 * onItemClick, which either toggles the item's "YES"/"NO" flag or opens the item.
 * isImageFitToScreen tracks the full-screen overlay so that Back closes the overlay before it
 * closes the activity. Saving starts asynchronous downloads and image loads, then leaves selection
 * mode straight away.
 */
package com.fendavel.banta;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.utilities.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryViewController extends AppCompatActivity implements GalleryListViewAdapter.ItemClickListener {
    private ArrayList galleryMessagesArray = new ArrayList();
    /**
     * Parallel to galleryMessagesArray: loadGalleryData appends one "NO" for each message, so
     * index i of both lists refers to the same item.
     */
    private ArrayList selectedGalleryMessagesArray = new ArrayList();
    private GroupChat currentGroup;
    GalleryListViewAdapter adapter;
    ImageView imageView;
    boolean isImageFitToScreen;
    /**
     * Copied into the adapter through updateSelectedState on every toggle; the two copies must be
     * kept in step by hand.
     */
    private boolean selectionMode = false;

    @Override
    public void onBackPressed() {

        // The first Back with an image open only hides the overlay; the next Back finishes the
        // activity.
        if (isImageFitToScreen) {
            //Hide the FullScreen ImageView
            imageView.setVisibility(View.GONE);
            isImageFitToScreen = false;
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_view_controller);
        imageView = (ImageView) findViewById(R.id.imageView);
        isImageFitToScreen = false;

        // Without the extra, an empty GroupChat is used, and its group id is what the message
        // query receives.
        if (getIntent().hasExtra("currentGroup")) {
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        } else {
            currentGroup = new GroupChat();
        }

        // A tap on the overlay hides it only while it is showing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isImageFitToScreen) {
                    //Hide the FullScreen ImageView
                    imageView.setVisibility(View.GONE);
                    isImageFitToScreen = false;

                }
            }
        });

        // SetCollectionView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        int numberOfColumns = 3;
        // Vertical and not reversed, so items fill left to right, three per row, top down.
        recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false));
        // The adapter gets these same list objects, so messages added later in loadGalleryData
        // appear once notifyDataSetChanged is called.
        adapter = new GalleryListViewAdapter(this, galleryMessagesArray, selectedGalleryMessagesArray,selectionMode);
        adapter.setClickListener(this);

        recyclerView.setAdapter(adapter);
        // Runs after setAdapter, so the notify in the callback reaches an adapter that is already
        // attached.
        loadGalleryData();
    }

    private void loadGalleryData() {

        DatabaseHelper databaseHelper = new DatabaseHelper(this);

        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                // returnData is expected to be JSON text with a "models" array whose elements each
                // carry a "type" field.
                MyLog.e("Asset Data", returnData.toString());
                try {

                    JSONObject returnedObject = new JSONObject(returnData.toString());
                    // A missing "models" or "type" key throws JSONException, which is only logged.
                    // Items added before the failure stay in the lists, but no refresh is issued.
                    JSONArray messagesResult = new JSONArray(returnedObject.get("models").toString());

                    if (messagesResult.length() > 0) {


                        for (int i = 0; i < messagesResult.length(); i++) {

                            // Only "video" becomes a VideoMessageType; every other type, such as
                            // "image", is built as an ImageMessageType.
                            if (messagesResult.getJSONObject(i).get("type").equals("video")) {
                                galleryMessagesArray.add(new VideoMessageType(new JSONObject(messagesResult.get(i).toString())));
                                selectedGalleryMessagesArray.add("NO");
                            } else {
                                galleryMessagesArray.add(new ImageMessageType(new JSONObject(messagesResult.get(i).toString())));
                                selectedGalleryMessagesArray.add("NO");
                            }
                        }

                    }

                    // Called even when the array is empty, which leaves the grid blank.
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                }
            }
        });

        // The result is delivered to the handler set above, not returned here.
        databaseHelper.getMessages(currentGroup.getGroupId(), "", "0", "999", "image,video");

    }

    @Override
    public void onItemClick(View view, int position) {

        if (selectionMode) {
            // Flips the flag, for example "NO" to "YES" on the first tap and back to "NO" on the
            // second. The full notify then redraws every cell's icon.
            if (selectedGalleryMessagesArray.get(position).equals("NO")) {
                selectedGalleryMessagesArray.set(position,"YES");
            } else {
                selectedGalleryMessagesArray.set(position,"NO");
            }

            adapter.notifyDataSetChanged();
        } else {
            // Outside selection mode, a video opens VideoPlayerController with its URL in the
            // "videoUrl" extra, and an image opens in the overlay.
            if (galleryMessagesArray.get(position) instanceof VideoMessageType) {

                VideoMessageType tempMessage = (VideoMessageType) galleryMessagesArray.get(position);

                Intent intent = new Intent(this, VideoPlayerController.class);

                intent.putExtra("videoUrl", tempMessage.getVideoUrl());

                startActivity(intent);

            } else {
                ImageMessageType tempMessage = (ImageMessageType) galleryMessagesArray.get(position);

                imageView.setVisibility(View.VISIBLE);
                isImageFitToScreen = true;

                // The signature built from the current time gives each load a new cache key, so
                // Glide fetches again instead of reusing a cached result. fitCenter shows the
                // whole image inside the screen.
                Glide.with(this).load(tempMessage.getImageUrl()).signature(new StringSignature(String.valueOf(System.currentTimeMillis() ) )).dontAnimate().fitCenter().into(imageView);
            }
        }
    }

    private void saveImage(Bitmap bitmap) {
        MyLog.e("Saving Image", "To Gallery");
        // Adds the bitmap to the image media store, titled with the group name followed by "
        // Gallery Photo".
        android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, currentGroup.getName() + " Gallery Photo" , "Saved from Banta");
    }

    public Uri saveVideo(String filePath) {
        // Creates a media store row that points at an existing video file through DATA. It returns
        // the new content Uri, or null when the insert is rejected.
        ContentValues content = new ContentValues(3);
        content.put( MediaStore.Video.Media.TITLE, "Banta Video");
        content.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        content.put( MediaStore.Video.Media.DATA, filePath);
        try {
            return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI , content );
        } catch (IllegalArgumentException e) {
            // A media provider under scoped storage (apps targeting Android 10 or later) rejects
            // any DATA path; this app targets 28, whose legacy storage takes it.
            return null;
        }


    }

    private void savePhotoToGallery(String imageUrl) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File("mCurrentPhotoPath");
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        GalleryViewController.this.sendBroadcast(mediaScanIntent);
    }

    //OnClick Buttons
    public void selectButtonPressed(View view) {

        // The buttons are looked up on each press. Turning selection mode on shows Save and shows
        // the check icons; turning it off hides both.
        Button selectButton = (Button) findViewById(R.id.selectButton);
        Button saveButton = (Button) findViewById(R.id.saveButton);

        if (selectionMode) {
            selectionMode = false;
            selectButton.setText("Select");
            saveButton.setVisibility(View.GONE);
            adapter.updateSelectedState(selectionMode);
            adapter.notifyDataSetChanged();
        } else {
            selectionMode = true;
            selectButton.setText("Cancel");
            saveButton.setVisibility(View.VISIBLE);
            adapter.updateSelectedState(selectionMode);
            adapter.notifyDataSetChanged();

        }
    }

    public void backButtonPressed(View view) {
        finish();
    }

    public void saveButtonPressed(View view) {
        // SAVE THE IMAGES
        for (int i=0; i < selectedGalleryMessagesArray.size(); i++) {

            // Only entries flagged "YES" are saved; each one is reset to "NO" once its save has
            // started.
            if (selectedGalleryMessagesArray.get(i).equals("YES")) {

                if (galleryMessagesArray.get(i) instanceof VideoMessageType) {

                    VideoMessageType videoMessage = (VideoMessageType) galleryMessagesArray.get(i);
                    // The video is fetched to a public folder first; the media store row points at that file.
                    final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                    // The index i is added to the timestamp, so two videos saved in the same
                    // millisecond still get different names, for example BANTA_VID_<ms>_0.mp4 and
                    // BANTA_VID_<ms>_2.mp4.
                    final String fileName = "BANTA_VID_" + new Date().getTime() + "_" + i + ".mp4";
                    // The download runs asynchronously. Only a completed download registers the
                    // file through saveVideo, and that result is ignored; a failed download is
                    // just logged.
                    AndroidNetworking.download(videoMessage.getVideoUrl(), filePath, fileName).build().startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            saveVideo(filePath + File.separator + fileName);
                        }

                        @Override
                        public void onError(ANError error) {
                            MyLog.e("VideoDownload", error.getMessage());
                        }
                    });
                    // Reset right away, before the download finishes, so the grid shows the item
                    // unchecked even if the save fails later.
                    selectedGalleryMessagesArray.set(i,"NO");

                } else {
                    ImageMessageType imageMessageType  = (ImageMessageType) galleryMessagesArray.get(i);

                    // Glide decodes the image to a Bitmap asynchronously, and only a successful
                    // load reaches saveImage.
                    Glide.with(this).load(imageMessageType.getImageUrl())
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                    saveImage(resource);
                                }
                            });
                    selectedGalleryMessagesArray.set(i,"NO");

                }
            }
        }

        // Leaves selection mode the same way selectButtonPressed does, while downloads and image
        // loads may still be running. The log below can therefore appear before any file is
        // actually saved.
        Button selectButton = (Button) findViewById(R.id.selectButton);
        Button saveButton = (Button) findViewById(R.id.saveButton);
        selectionMode = false;
        selectButton.setText("Select");
        saveButton.setVisibility(View.GONE);
        adapter.updateSelectedState(selectionMode);
        adapter.notifyDataSetChanged();

        MyLog.e("DONE SAVING IMAGES", " ALL DONE");

    }

}
