package com.fendavel.banta.ui.groupChatScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.fendavel.banta.CameraConfirmViewControllerWithoutCrop;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.VideoConfirmViewController;
import com.fendavel.banta.VideoViewController;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.OnGoingMessageIds;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.PathUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface, DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent {

    boolean isAlive = true;
    ImageView imageView;
    ImageButton imageButtonAdd;

    ConstraintLayout extraView;
    ConstraintLayout footerView;
    ConstraintLayout giphyView;
   VideoUploadService uploadService;
    EditText editTextGiphy;
    CoordinatorLayout contentLayout;
    TextView tvNoIntenetConnection;

    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    GroupChatMessageListViewAdapter adapter;

    ConstraintLayout groupUsersConstraintView;
    RecyclerView groupUserRecyclerView;

    TextView tvBlockMesssage;
    TextView tvPeopleNeeded;

    /**
     * Newest first. The send paths insert at index 0 and find pending items again by counting from
     * the end.
     */
    private ArrayList messagesArrayList = new ArrayList();
    private Uri videoUri;

    private static int CROP_REQ_ID = 128;
    DatabaseManager databaseManager;
    GroupChat currentGroup;
    ConstraintLayout headerView;

    public void backButtonPressed(View view) {
        finish();
    }

    public void takePhotoButtonPressed(View view) {
         startActivityForResult(new Intent(this, VideoViewController.class), 200);
    }

    public void galleryButtonPressed(View view) {
        Intent intent = new Intent();
        // The space-separated type lets both kinds through the chooser, and EXTRA_MIME_TYPES
        // narrows the picker to images and videos where it is supported.
        intent.setType("image/* video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*"});
        startActivityForResult(Intent.createChooser(intent,"Select Media"), 201);
    }

    /**
     * Request codes: 200 is the capture screen, 201 the gallery picker, CROP_REQ_ID the image
     * confirmation, and 1001 the video confirmation.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200 && resultCode == RESULT_OK) {
            try {
                MyLog.e("FIRST IMAGE = ","1");
                // A capture result carrying "PhotoUri" is an image. Without it, the result is read
                // as a video from "VideoUri".
                Parcelable imageData = data.getParcelableExtra("PhotoUri");
                if (imageData != null) {
                    Uri imageUri =(Uri) imageData;
                    if (imageUri != null) {
                        MyLog.e("FIRST IMAGE = ","2");
                        createImageMessage(imageUri);
                    } else {
                        MyLog.e("FIRST IMAGE = ","3");

                        Uri selectedImage = data.getData();
                        sendBackImage(selectedImage);
                    }
                } else {
                    Parcelable videoFile = data.getParcelableExtra("VideoUri");
                    MyLog.e("GOT VIDEO!", "Thanks!" + videoFile);
                    createVideoMessage((Uri)videoFile);
                }
            } catch (Exception e) {
                MyLog.e("Error:", e.getMessage());
            }
        } else if (requestCode == 201 && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();

            // A picked Uri whose path contains "video" is confirmed as a video; anything else goes
            // through image confirmation.
            if (selectedImageUri.getPath().contains("video")) {
               Uri selectedVideo = data.getData();
                 sendBackVideo(selectedVideo);

            } else {
                Uri selectedImage = data.getData();
                sendBackImage(selectedImage);

            }

        } else if (requestCode == CROP_REQ_ID) {
            if (resultCode == RESULT_OK) {

                // The confirmation screen returns "PhotoUri" as a String, unlike the capture
                // screen, which returns it as a Parcelable.
                Uri resultUri = Uri.parse(data.getExtras().getString("PhotoUri"));
                MyLog.e("resultUri", "" + resultUri.toString());
                createImageMessage(resultUri);
            } else if (resultCode == RESULT_CANCELED) {
                findViewById(R.id.imageButton8).performClick();
            }
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                MyLog.e("GOT VIDEO!", "Thanks!" + videoUri);
                createVideoMessage(videoUri);
            } else if (resultCode == RESULT_CANCELED) {
                findViewById(R.id.imageButton8).performClick();
            }

        }


    }


    /**
     * Judges only by the file name's extension. A name with no known type returns false.
     */
    public static boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }


    public void initViews() {
        imageView = (ImageView) findViewById(R.id.imageView);
        extraView = (ConstraintLayout) findViewById(R.id.extraView);
        footerView = (ConstraintLayout) findViewById(R.id.footerView);
        giphyView = (ConstraintLayout) findViewById(R.id.giphyView);
        recyclerView = (RecyclerView) findViewById(R.id.chatRecyclerView);
        // The reverse layout puts adapter position 0 at the bottom. Adding at index 0 therefore
        // shows the newest message at the bottom of the chat.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);

        imageButtonAdd = (ImageButton) findViewById(R.id.imageButton4);
        groupUsersConstraintView =  (ConstraintLayout) findViewById(R.id.groupUsersConstraintView);
        headerView = (ConstraintLayout) findViewById(R.id.headerView);
        groupUserRecyclerView = (RecyclerView) findViewById(R.id.groupUserRecyclerView);
        tvPeopleNeeded = (TextView) findViewById(R.id.tvPeopleNeeded);
        editTextGiphy = (EditText) findViewById(R.id.editTextGiphy);
        contentLayout = (CoordinatorLayout) findViewById(R.id.contentLayout);
        tvNoIntenetConnection = (TextView) findViewById(R.id.tvNoIntenetConnection);
        tvBlockMesssage = (TextView) findViewById(R.id.tvBlockMesssage);

    }

    public void hideKeyboard(View v) {

        // A null view does nothing, since there is no window token to hide the keyboard from.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void sendBackImage(Uri imageUri) {
        Intent intent = new Intent(this, CameraConfirmViewControllerWithoutCrop.class);
        intent.putExtra("uri", imageUri);
        MyLog.e("cameraUri", "" + imageUri);

        startActivityForResult(intent, CROP_REQ_ID);
    }

    private void sendBackVideo(Uri imageUri) {

        // Kept in a field because the 1001 result is read from videoUri, not from the returned
        // intent.
        videoUri = imageUri;
        Intent intent = new Intent(this, VideoConfirmViewController.class);
        intent.putExtra("videoFile", videoUri);
        startActivityForResult(intent, 1001);

    }

    private void showValidationMessage(String errorMessage) {
        AlertDialog.Builder builder;
        // On API 21 and above, the dialog uses the Material alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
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

    /**
     * A left-to-right fling closes the chat. A right-to-left fling is consumed and does nothing.
     */
    public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            boolean result = false;

            Rect rectf = new Rect();
            groupUserRecyclerView.getGlobalVisibleRect(rectf);

            // A fling ending inside the group user list is ignored, so scrolling that list
            // sideways does not close the screen.
            if ((!rectf.contains((int)e2.getX(), (int)e2.getY()))) {

                // A vertical drift of more than 250 px means this is not a horizontal swipe.
                if (Math.abs(e1.getY() - e2.getY()) > 250) // too much vertical movement
                {
                    result = false;

                } else if (e2.getX() > e1.getX()
                        && e2.getX() - e1.getX() > 230 //SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > 290) // SWIPE_THRESHOLD_VELOCITY

                {//left to right swipe
                    finish();

                    result = true;

                } else if (e1.getX() > e2.getX() && e1.getX() - e2.getX() > 230 //SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > 290) { // SWIPE_THRESHOLD_VELOCITY
                    // Swipe from right to left: do nothing
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Adds a local pending image message, uploads the image, then creates the server message and
     * updates the pending entry in place. A null path stops before anything is stored.
     */
    private void createImageMessage(Uri imageLocation) {
         ImageMessageType imageMessage = new ImageMessageType();
        String path = "";
        try {
            path = PathUtil.getPath(this, imageLocation);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if(path == null){
            Toast.makeText(this,"Unssuported File",Toast.LENGTH_SHORT).show();
        }else {
            imageMessage.setImageUrl(path);
            MyLog.e("PATTTTTTT", path);
            imageMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
            imageMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
            final String tempMsgId = createLocalMessageId();
            imageMessage.setMessageId(tempMsgId);
            String time = getUnixTime();

            imageMessage.setUpdatedDate(time);
            imageMessage.setCreatedDate(time);
            // The pending message is recorded as ongoing, stored with status 0 and shown before
            // any network call, so it appears right away and survives in the database if the
            // upload never finishes.
            OnGoingMessageIds.getInstance().addMsgIdToOngoing(tempMsgId);
            imageMessage.setMessageStatus(0);

            ContentValues values = createPendingMessages(imageMessage.getTypeString(), imageMessage);
            databaseManager.insertMessage(values, currentGroup.getGroupId(), 0);

            messagesArrayList.add(0, imageMessage);
            adapter.notifyDataSetChanged();
            MyLog.e("bbbb", "call");
            scrollChatToBotom();
            // Captured just after the new message is put at index 0, so nextIndex equals the list
            // size at that moment. The server reply later uses it to find where the message has
            // moved to.
            final int nextIndex = messagesArrayList.size();
            DatabaseHelper databaseHelper2 = new DatabaseHelper(this);
            databaseHelper2.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {

                    try {
                        JSONObject jsonData = new JSONObject(returnData.toString());
                        String imageUrl = jsonData.get("url").toString();
                        if (!imageUrl.contains("http")) {
                            imageUrl = "http:" + imageUrl;
                        }
                        imageMessage.setImageUrl(imageUrl);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        MyLog.e("CALLING WS", "GO GO SERVICE");

                        DatabaseHelper databaseHelper = new DatabaseHelper(GroupChatViewController.this);
                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {

                                MyLog.e("RESPONSE = ", returnData.toString());

                                try {
                                    // The local pending row is swapped for the server copy, stored
                                    // with status 1. The temporary id is retired only after the
                                    // server id is known.
                                    databaseManager.deleteMesageByMesssageId(tempMsgId);

                                    JSONObject jsonData = new JSONObject(returnData.toString());
                                    databaseManager.insertMessage(jsonData, 1);
                                    // Newer messages are always added at index 0, which pushes
                                    // this one down by one for each. For example, with 4 messages
                                    // before the image, nextIndex is 5; if two more arrive before
                                    // the reply, the size is 7 and the image sits at 7 - 5 = 2.
                                    int newIndex2 = messagesArrayList.size() - nextIndex;
                                    ImageMessageType newImageMessage = new ImageMessageType(jsonData);
                                    newImageMessage.setMessageStatus(1);
                                    ImageMessageType textMessage = (ImageMessageType) messagesArrayList.get(newIndex2);
                                    textMessage.setMessageId(newImageMessage.getMessageId());
                                    textMessage.setMessageStatus(1);
                                    textMessage.setImageUrl(newImageMessage.getImageUrl());
                                    OnGoingMessageIds.getInstance().removeMessageFromOngoing(tempMsgId, textMessage.getMessageId());
                                    messagesArrayList.set(newIndex2, textMessage);
                                    adapter.notifyItemChanged(newIndex2);
                                    newImageMessage.setMessageStatus(1);

                                    // Once the screen is no longer alive, the result is posted as
                                    // a sticky event, so a subscriber that registers later still
                                    // gets the finished message.
                                    if (!isAlive) {
                                        OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(tempMsgId, newImageMessage);
                                        EventBus.getDefault().postSticky(onMessageSendCompleted);
                                    }

                                    scrollChatToBotom();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        databaseHelper.createMessageForGroupId(currentGroup.getGroupId(), imageMessage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            });

            try {
                // Uploading the asset comes first. Its completion handler creates the chat message
                // with the returned URL, so the message is sent only after the image upload
                // replies.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageLocation);
                databaseHelper2.createAsset(this, bitmap, null, 70, imageMessage.getMessageId());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void uploadVideoInService(Bitmap thumbnail,String videoPath,String pendingMsgId)
    {

        // The upload only happens while the service is bound; before that, the pending message
        // stays stored with status 0.
        if(uploadService!=null)
        {
            MyLog.e("New Item Size",""+adapter.getItemCount());

            uploadService.uploadVideo(thumbnail,videoPath,adapter.getItemCount(),currentGroup.getGroupId(),pendingMsgId);
        }
    }

    void bindUploadService()
    {
        Intent i = new Intent(this, VideoUploadService.class);
        // Starting the service as well as binding it keeps it running after the activity unbinds,
        // until stopService is called.
        startService(i);
        bindService(i,serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void stopService()
    {
        Intent intent = new Intent(this,VideoUploadService.class);
        stopService(intent);
    }


    boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Adds a pending video message and hands the upload to VideoUploadService. An empty or null
     * path, or a file over the size limit, stops before anything is stored.
     */
    private void createVideoMessage(Uri videoLocation) {
        final VideoMessageType videoMessage = new VideoMessageType();
        videoMessage.setTypeString("video");
        videoMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
        videoMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
        String path = "";
        try {
            path = PathUtil.getPath(this, videoLocation);
            if(path == null || path.equals("")){
                Toast.makeText(this,"Invalid Uri",Toast.LENGTH_SHORT).show();
                return;
            }
            File f = new File(path);
            // Integer division truncates to whole megabytes. A 20.9 MB file gives 20 and passes;
            // 21 MB and above is rejected. A file that does not exist has length 0.
            long fileSize = f.length()/(1024*1024);
            if(fileSize > 20){
                Toast.makeText(this,"File size must be less than 20MB",Toast.LENGTH_SHORT).show();
                return;
            }
            MyLog.e("filesize",""+fileSize);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        MyLog.e("INITIAL ARRAY = ", "" + messagesArrayList.toString());
        try {
            MyLog.e("pathhhsss", path);
            // A null thumbnail means no frame could be taken from the path. The fallback reads the
            // path as an image Uri instead.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumb != null) {
                MyLog.e("Fresh video", "ok");
                videoMessage.setThumbnail(thumb);
            } else {
                MyLog.e("Gallery Video", "ok");
                thumb = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(path));
                videoMessage.setThumbnail(thumb);
            }

            videoMessage.setImageUrl("");
            videoMessage.setVideoUrl(path);
            videoMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
            videoMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
            final String tempMsgId = createLocalMessageId();
            videoMessage.setMessageId(tempMsgId);
            String time = getUnixTime();

            OnGoingMessageIds.getInstance().addMsgIdToOngoing(tempMsgId);
            MyLog.e("VideoMsgId", tempMsgId);
            videoMessage.setUpdatedDate(time);
            videoMessage.setCreatedDate(time);
            videoMessage.setMessageStatus(0);
            // Inserted at index 0 before the upload starts, so the item count passed to the
            // service already includes this message.
            messagesArrayList.add(0, videoMessage);
            ContentValues values = createPendingMessages(videoMessage.getTypeString(), videoMessage);
            databaseManager.insertMessage(values, currentGroup.getGroupId(), 0);

            adapter.notifyDataSetChanged();
            scrollChatToBotom();
            uploadVideoInService(thumb, path,tempMsgId);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageLoaded(int position){
        if (position == 0) {
            if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() <= 2) {
            }
        }
    }


}
