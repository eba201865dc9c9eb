package com.fendavel.banta.ui.groupChatScreen;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.RecyclerItemClickListener;
import com.fendavel.banta.VideoPlayerController;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.TimeStampMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.network.ApiClientRetrofit;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.randomiser.Utilities;
import com.pubnub.api.callbacks.SubscribeCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface, DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent {

    DataManager dataManager;
    ApiInterface apiInterface;
    private Uri videoUri;
    private static final int CONFIRM_VIDEO = 1001;
    private static int CROP_REQ_ID = 128;
    static int LIMIT = 20;
    String currentGroupId;

    CoordinatorLayout contentLayout;
    RecyclerView recyclerView, groupUserRecyclerView;
    EditText etChatBox;
    EditText editTextGiphy;
    ConstraintLayout extraView;
    ConstraintLayout giphyView;
    TextView tvNoIntenetConnection;
    ConstraintLayout footerView;
    ConstraintLayout headerView, groupUsersConstraintView;
    ConstraintLayout.LayoutParams etChatLayoutParam = null;
    GroupChatMessageListViewAdapter adapter;
    LinearLayoutManager linearLayoutManager, groupUsersLayoutManager, giphyLayoutManager;
    private ArrayList messagesArrayList = new ArrayList<>();
    private ArrayList giphyArrayList = new ArrayList<>();
    private ArrayList pendingJoinChat = new ArrayList<>();
    private boolean loadingHistory = false;
    ImageView imageView;
    boolean isImageFitToScreen;
    TextView tvBlockMesssage, tvPeopleNeeded;
    ImageButton imageButtonAdd;
    private static final int PICK_IMAGE = 200;
    private static final int PICK_GALLERY_ITEM = 201;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 155;

    // Gesture detection
    private GestureDetector gestureDetector;
    private static final int SWIPE_MIN_DISTANCE = 230;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 290;
    DatabaseManager databaseManager;
    GroupChat currentGroup;
    boolean isNewParamSet;


    public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            // flings that end inside the group users list are ignored
            Rect rectf = new Rect();

            groupUserRecyclerView.getGlobalVisibleRect(rectf);

            if (!rectf.contains((int) e2.getX(), (int) e2.getY())) {

                if (java.lang.Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // left to right swipe closes the screen
                if (e2.getX() > e1.getX() && (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    GroupChatViewController.this.finish();
                    result = true;
                } else if (e1.getX() > e2.getX() && (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    result = true;
                }
            }
            return result;
        }
    }

    private GroupUser selectedGroupUser;
    private int selectedGroupUserIndex;
    private ArrayList usersArray = new ArrayList<>();
    private ArrayList allUsersArray = new ArrayList<>();
    private ArrayList pollsArray = new ArrayList<>();
    private float selectedUserXOffset = 0;
    private boolean updatingUser = false;
    boolean isBackGroundViewClick = false;
    private boolean firstLoad = true;
    private FileObserver screenShotFileObserver;
    private boolean typingNotificationAvailable = true;
    private int savingMessage;
    private ArrayList typingUsersArray = new ArrayList();
    private int currentPage = 0;


    private Boolean displayGroupUsersAvailable = true;
    private int addedSinceNewMessage = 0;
    private boolean recentScreenshotTaken = false;
    private boolean recentScreenshotCall = false;
    private boolean displayingExtraMenu = false;

    private ContentObserver contentObserver;


    SubscribeCallback subscribeCallback;
    VideoUploadService uploadService;
    String userStatus = "";
    int activeGroupUserSize = 0;

    boolean isBound = false;


    BroadcastReceiver receiver;

    ArrayList dataBeforeAPI = new ArrayList<>();
    ChatMessage oldPNMessage = null;
    boolean isgroupUserTouch = false;
    boolean isAlive = true;
    ArrayList<TimeStampMessageType> alTimeStamps = new ArrayList<>();
    String tempDate = null;
    TimeStampMessageType tempTimeStamp = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VideoUploadService.MyBinder binder = (VideoUploadService.MyBinder) service;
            uploadService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadService = null;
            isBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_chat_view_controller);

        // setup the client
        apiInterface = ApiClientRetrofit.getClient().create(ApiInterface.class);

        etChatBox = findViewById(R.id.editText);
        etChatLayoutParam = (ConstraintLayout.LayoutParams) etChatBox.getLayoutParams();

        isImageFitToScreen = false;

        databaseManager = new DatabaseManager(this);
        dataManager = new DataManager();

        initViews();
        //hide the content until it is loaded

        footerView.setVisibility(View.GONE);
        findViewById(R.id.contentLayout).setAlpha(0);
        recyclerView.setVisibility(View.GONE);
        findViewById(R.id.imageButton3).setEnabled(false);
        findViewById(R.id.view18).setVisibility(View.GONE);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        groupUsersConstraintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {

                    if (giphyView.isShown()) {
                        hideKeyboard(editTextGiphy);
                    } else {
                        groupUsersConstraintView.setVisibility(View.VISIBLE);
                        extraView.setTranslationY(0);
                        giphyView.setTranslationY(0);
                        footerView.setTranslationY(0);
                        ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);
                        extraView.setVisibility(View.GONE);
                        giphyView.setVisibility(View.GONE);
                        imageButtonAdd.setImageResource(R.drawable.create_group_icon);
                        hideKeyboard(recyclerView);
                    }
                }
            }

        });


        ((EditText) findViewById(R.id.editText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (Utilities.isNetworkConnected(GroupChatViewController.this)) {
                    notifyUserIsTyping();
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (etChatBox.getLineCount() > 2 && !isNewParamSet) {
                    isNewParamSet = true;
                    ConstraintLayout.LayoutParams newLp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    etChatBox.setLayoutParams(newLp);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(footerView);
                    constraintSet.connect(R.id.editText, ConstraintSet.LEFT, R.id.imageButton4, ConstraintSet.RIGHT, 0);
                    constraintSet.connect(R.id.editText, ConstraintSet.RIGHT, R.id.imageButton7, ConstraintSet.LEFT, 0);
                    constraintSet.applyTo(footerView);
                }

                if (etChatBox.getLineCount() <= 2 && isNewParamSet) {
                    etChatBox.setLayoutParams(etChatLayoutParam);
                    isNewParamSet = false;
                }

            }
        });

        recyclerView.setLayoutManager(linearLayoutManager);

        setupReturnKeyPressed();
        setupReturnKeyPressedSearchGiphy();
        setupScreenShotDetection();

        // adapter bound to the messages list


        adapter = new GroupChatMessageListViewAdapter(messagesArrayList, this);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        if (giphyView.isShown()) {
                            hideKeyboard(editTextGiphy);
                        } else {

                            imageButtonAdd.setImageResource(R.drawable.create_group_icon);
                            extraView.setTranslationY(0);
                            giphyView.setTranslationY(0);
                            footerView.setTranslationY(0);
                            ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);
                            extraView.setVisibility(View.GONE);
                            giphyView.setVisibility(View.GONE);

                            //determine if image/video is clicked upon.
                            if (position < 0 || position >= messagesArrayList.size()) {
                                return;
                            }

                            if (messagesArrayList.get(position) instanceof VideoMessageType) {

                                //check if this is a view background or user click upon a cell
                                if (isBackGroundViewClick) {
                                    //taps on the reaction controls don't open the video
                                    if (view.getId() == R.id.reactButton || view.getId() == R.id.reactionCountLabel) {
                                        return;
                                    }

                                    VideoMessageType videoMessageType = (VideoMessageType) messagesArrayList.get(position);
                                    //open video view controller
                                    Intent intent = new Intent(GroupChatViewController.this, VideoPlayerController.class);
                                    intent.putExtra("videoUrl", videoMessageType.getVideoUrl());
                                    startActivity(intent);
                                }
                            } else if (messagesArrayList.get(position) instanceof ImageMessageType) {
                                //check if this is a view background or user click upon a cell
                                if (isBackGroundViewClick) {

                                    ImageMessageType tempMessage = (ImageMessageType) messagesArrayList.get(position);
                                    imageView.setVisibility(View.VISIBLE);
                                    isImageFitToScreen = true;

                                    if (tempMessage.getMessageStatus() == 0) {
                                        Glide.with(GroupChatViewController.this).load(Uri.fromFile(new File(tempMessage.getImageUrl()))).dontAnimate()
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .fitCenter().into(imageView);
                                    } else {
                                        Glide.with(GroupChatViewController.this).load(tempMessage.getImageUrl())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .dontAnimate().fitCenter().into(imageView);
                                    }

                                }
                            } else if (messagesArrayList.get(position) instanceof GiphyMessageType) {
                                //check if this is a view background or user click upon a cell
                                if (isBackGroundViewClick) {

                                    GiphyMessageType tempMessage = (GiphyMessageType) messagesArrayList.get(position);
                                    imageView.setVisibility(View.VISIBLE);
                                    isImageFitToScreen = true;

                                    Glide.with(GroupChatViewController.this).load(tempMessage.getImageUrl())
                                            .thumbnail(.1f).diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().into(new GlideDrawableImageViewTarget(imageView) {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                            super.onResourceReady(resource, animation);
                                        }
                                    });


                                }
                            }

                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isImageFitToScreen) {
                                        imageView.setVisibility(View.GONE);
                                        isImageFitToScreen = false;

                                    }
                                }
                            });


                            hideKeyboard(view);
                        }

                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                        MyLog.e("display extra", "save menu");

                        ChatMessage cm = adapter.getMessage(position);

                        if (cm.getMessageStatus() == 1) {
                            // only messages with status 1 get the overlay
                            displayOverlayForPosition(position);
                        }
                    }
                })
        );


        // group data

        if (getIntent().hasExtra("currentGroup")) {
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        } else {
            currentGroup = new GroupChat();
        }

        editTextGiphy.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (s.length() > 3) {
                    findViewById(R.id.editText).setVisibility(View.GONE);

                    loadGiphyData(editTextGiphy.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        editTextGiphy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findViewById(R.id.editText).setVisibility(View.GONE);
                    loadGiphyData(editTextGiphy.getText().toString());
                    hideKeyboard(v);
                    handled = true;
                }
                return handled;
            }
        });
        ((TextView) this.findViewById(R.id.dateLabel)).setText(currentGroup.getName());
        //setup the groupHelper singleton
        GroupHelper.getInstance().clearGroupHelper();
        GroupHelper.getInstance().setupGroupHelperWithGroup(currentGroup);

        this.currentGroupId = currentGroup.getGroupId();
        //hide the group users view
        groupUsersConstraintView.setVisibility(View.GONE);

        bindUploadService();
        startAdminTimeLeftCountdown();
        loadGroupUsers();
        setupPubNub();

        gestureDetector = new GestureDetector(this, new SwipeDetector());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle bundle = intent.getExtras();
                OnMessageSendCompleted val = (OnMessageSendCompleted) bundle.getSerializable("value");
                refreshItem(val);
            }
        };

        IntentFilter filter = new IntentFilter("com.fendavel.banta.message");
        registerReceiver(receiver, filter);

        mHandlerUnsentMsg = new Handler();
        mRunnableUnsentMsg = new Runnable() {
            @Override
            public void run() {
                if (Utilities.isNetworkConnected(GroupChatViewController.this)) {
                    MyLog.e("RUNNABLE_UNSEND", "CALLED Date: " + new Date().getTime());
                    checkPendingMessageAndStartService();
                } else {
                    // retry while offline
                    mHandlerUnsentMsg.postDelayed(mRunnableUnsentMsg, 5000L);
                }
            }
        };


    }


    Handler mHandlerUnsentMsg;
    Runnable mRunnableUnsentMsg;


}
