/*
 * Lets the user choose which active group members join a new randomiser, then posts it to the
 * server. onCreate reads the group from the launching intent, installs the tap listener and loads
 * members from GroupHelper. A parallel list of "YES"/"NO" strings, one entry per member at the
 * same index, records each member's selection, and every member starts selected. Tapping a row
 * flips its flag and redraws that row. startButtonPressed checks the name, gathers the ids still
 * marked "YES", builds a JSON body and auth headers, and sends them through Retrofit while a
 * full-screen loading dialog shows; a 200 response whose body parses as JSON closes the screen.
 */
package com.fendavel.banta.ui.randomiser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fendavel.CustomDialog;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.RecyclerItemClickListener;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.Randomiser;
import com.fendavel.banta.model.randomiserResponse.RandomiserResponse;
import com.fendavel.banta.network.ApiClientRetrofitMessage;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.utilities.BantaAnimationDialogFragment;
import com.fendavel.banta.utilities.MyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CreateRandomiserViewController extends AppCompatActivity
{
    private GroupChat                         currentGroup                   = null;
    private ArrayList                         groupMembersArrayList          = new ArrayList();
    /**
     * Kept index-aligned with groupMembersArrayList: entry i is "YES" or "NO" for member i. Both
     * lists are replaced together in loadGroupMembersData, and the adapter holds this same
     * instance, so a toggle here shows up when the row is rebound.
     */
    private ArrayList                         selectedGroupMembersArrayList  = new ArrayList();
    LinearLayoutManager                       linearLayoutManager;
    Dialog                                    dialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        /*
            Initializing Variables
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_randomiser_view_controller);
        // The extra is optional; without it a new GroupChat is used, so currentGroup is never null
        // when its group id is read later.
        if(getIntent().hasExtra("currentGroup"))
        {
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        }
        else
        {
            currentGroup = new GroupChat();
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.groupMembersRecyclerView);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        
        /*
            Initiating Views
         */
        setRecyclerViewItemTouchListener();
        // Both calls look up the RecyclerView by id, so they must run after setContentView. Their
        // order between each other doesn't matter, because the listener reads the selection list
        // through the field only when a row is tapped.
        loadGroupMembersData();
    }
    
    public void backButtonPressed(View view)
    {
        finish();
    }
    
    private void loadGroupMembersData()
    {
        /*
            Get All Group Members in Group
        */
        groupMembersArrayList = GroupHelper.getInstance().getActiveUsers();
        // Replaced together with the member list so the two stay the same length. Filling it with
        // "YES" selects everyone by default; for example, 4 active users give [YES, YES, YES,
        // YES]. The adapter below receives this instance, which the tap listener later edits
        // through the field.
        selectedGroupMembersArrayList = new ArrayList();
        for(int i = 0; i < groupMembersArrayList.size(); i++)
        {
            selectedGroupMembersArrayList.add("YES");
        }
        MyLog.e("Group Members = ", " " + groupMembersArrayList.size());
        /*
            Setting Data to Adapters
         */
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.groupMembersRecyclerView);
        RandomiserUsersListViewAdapter adapter = new RandomiserUsersListViewAdapter(groupMembersArrayList, this, selectedGroupMembersArrayList);
        
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
    }
    
    private void setRecyclerViewItemTouchListener()
    {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.groupMembersRecyclerView);
        // The supplied position is used directly as an index into the selection list, which
        // matches the adapter's row order.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, final int position)
            {
                /*
                    Toggle The User Between Selected And Unselected
                    And Refresh The Cell
                */
                if(selectedGroupMembersArrayList.get(position).toString().equals("YES"))
                {
                    selectedGroupMembersArrayList.set(position, "NO");
                }
                else
                {
                    selectedGroupMembersArrayList.set(position, "YES");
                }
                // Only the tapped row is rebound, so its tick and padding views switch without
                // redrawing the whole list.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        RandomiserUsersListViewAdapter adapter = (RandomiserUsersListViewAdapter) recyclerView.getAdapter();
                        adapter.notifyItemChanged(position);
                    }
                });
            }
            
            // Long presses are ignored.
            @Override
            public void onLongItemClick(View view, int position)
            {
            }
        }));
    }
    
    public void startButtonPressed(final View view)
    {
        // Disabled straight away so repeated taps can't send several create requests. It is
        // enabled again on an empty name, on any response and in onFailure.
        view.setEnabled(false);
        // Spaces are removed only for this check, so a name made only of spaces is rejected; for
        // example, "  " becomes "" and fails. Tabs and newlines are not removed, and the saved
        // name keeps its spaces.
        if(((EditText) findViewById(R.id.randomiserNameTextField)).getText().toString().replace(" ", "").equals(""))
        {
            /*
                Name Is Required
             */
            MyLog.e("NAME REQUIRED", "OKOK");
            view.setEnabled(true);
            // The Snackbar duration is given as 2000 milliseconds.
            Snackbar.make(view, "Name is required", 2000).show();
        }
        else
        {
            /*
                Create Randomiser
                1. Get All Users Marked "YES" in the list
                2. Call API To Create Randomiser
                3. Close This Screen When Created
             */
            Randomiser randomiser = new Randomiser();
            ArrayList selectedUserIdsArrayList = new ArrayList();
            // Walks both lists by the same index, and only "YES" entries add their user id. If
            // every member is deselected, an empty users array is sent.
            for(int i = 0; i < groupMembersArrayList.size(); i++)
            {
                if(selectedGroupMembersArrayList.get(i).equals("YES"))
                {
                    MyLog.e("data", ((GroupUser) groupMembersArrayList.get(i)).getUserId()+"");
                    selectedUserIdsArrayList.add(((GroupUser) groupMembersArrayList.get(i)).getUserId());
                }
            }
            randomiser.setName(((EditText) findViewById(R.id.randomiserNameTextField)).getText().toString());
            randomiser.setGroupId(currentGroup.getGroupId());
            CustomPreferences.getInstance();
            // The owner id and, below, the bearer token come from stored preferences; a missing
            // key gives an empty string, not null.
            randomiser.setOwnderId(CustomPreferences.preferences.getString("userId", ""));
            randomiser.setUsersArray(selectedUserIdsArrayList);
            /*
                Creating Header For Request
             */
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Current-Type", "raw");
            CustomPreferences.getInstance();
            headers.put("Authorization", "Bearer " + CustomPreferences.preferences.getString("accessToken", ""));
            headers.put("BantaVersion", "1.2");
            headers.put("BantaDeviceType", "android");
            /*
                Creating Request Data
             */
            JSONObject requestData = new JSONObject();
            try
            {
                requestData.put("name", randomiser.getName());
                requestData.put("owner_user_id", randomiser.getOwnderId());
                requestData.put("group_id", currentGroup.getGroupId());
                requestData.put("users", new JSONArray(randomiser.getUsersArray()));
            }
            catch(JSONException e)
            {
                // A failure here is only logged. The request is still sent with whatever keys were
                // added before the exception.
                e.printStackTrace();
            }
            /*
                Show Loading Animation While The Request Runs
             */
            startAnimation();
            // The loading dialog is shown before the call is queued. It is dismissed in the
            // non-200 and failure branches, while on success the activity finishes instead.
            ApiInterface apiInterface = ApiClientRetrofitMessage.getClient().create(ApiInterface.class);
            // The serialized JSON is sent as it is, so quotes and backslashes in the name stay
            // escaped.
            apiInterface.createRandomiser(headers, requestData.toString())
                    .enqueue(new retrofit2.Callback<String>()
                    {
                        @Override
                        public void onResponse(Call<String> call, final Response<String> response)
                        {
                            // Only status 200 counts as success. Any other code clears the loading
                            // dialog and allows another attempt.
                            if(response.code() == 200)
                            {
                                MyLog.e("CREATED RANDOMISER!", "!!" + response.body().toString());
                                view.setEnabled(true);
                                if(response.body() != null)
                                {

                                    try
                                    {
                                        // finish() runs only after the body parses as JSON. If
                                        // parsing throws, the screen stays open with the button
                                        // already enabled again.
                                        JSONObject objres = new JSONObject(response.body());
                                        RandomiserResponse responseRand = new RandomiserResponse();
                                        responseRand.setMessageType("randomiserButtonPressed.start");
                                        responseRand.setResponse(objres);
                                        finish();
                                    }
                                    catch(JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else
                            {
                                stopAnimation();
                                view.setEnabled(true);
                            }
                        }
                        
                        // Only an IOException opens CustomDialog, and the isDialogOpen check keeps
                        // repeated failures from opening it twice. Other throwables just dismiss
                        // the loading dialog and enable the button.
                        @Override
                        public void onFailure(Call<String> call, Throwable t)
                        {
                            stopAnimation();
                            view.setEnabled(true);
                            if(t instanceof IOException)
                            {
                                if(!CustomDialog.isDialogOpen())
                                {
                                    CustomDialog.showDialog(CreateRandomiserViewController.this);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Each call creates a new full-screen dialog and stores it in dialog, so stopAnimation can
     * dismiss it. A second call overwrites the reference to the first one.
     */
    public void startAnimation(){
        dialog = new BantaAnimationDialogFragment(this, R.style.FullScreenDialogStyle);
        // Returning false consumes no key event, so keys, back included, get the dialog's default
        // handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return false;
            }
        });
        dialog.show();
    }

    public void stopAnimation(){
        // The null and isShowing checks make this do nothing when no dialog was started or it is
        // already closed.
        if (dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
