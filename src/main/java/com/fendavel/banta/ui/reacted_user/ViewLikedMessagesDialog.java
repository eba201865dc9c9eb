/*
 * Dialog showing a list of reacting users as a horizontal row of avatars and names. The list
 * arrives at construction. onCreate sets the layout and hands the list, unchanged, to a
 * ReactedPeopleAdapter. The cross icon dismisses the dialog.
 */
package com.fendavel.banta.ui.reacted_user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;

import java.util.ArrayList;

public class ViewLikedMessagesDialog extends Dialog {

    RecyclerView groupUserRecyclerView;
    ImageView ivCross;
    ArrayList usersVoted=new ArrayList();
    Context context;

    public ViewLikedMessagesDialog(@NonNull Context context, int themeResId, ArrayList usersVoted) {
        super(context, themeResId);

        this.usersVoted=usersVoted;
        this.context=context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the translucent background is reapplied each time the dialog is
        // shown.
        getWindow().setBackgroundDrawableResource(R.color.transparent_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_liked_messages);


        this.groupUserRecyclerView = findViewById(R.id.groupUserRecyclerView);
        this.ivCross = findViewById(R.id.ivCross);


        // Joins the names of the listed users, each followed by a space, skipping any entry that
        // reads "up" in any letter case.
        String message="";
        for(int i=0;i<usersVoted.size();i++){
            if (!usersVoted.get(i).toString().toLowerCase().equals("up")){
                message=message+ GroupHelper.getInstance().getGroupUserForId(usersVoted.get(i).toString()).getName()+" ";
            }

        }




        this.ivCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        this.groupUserRecyclerView.setLayoutManager((new LinearLayoutManager(this.context,LinearLayoutManager.HORIZONTAL,false)));
        // The adapter gets the full list as passed in, not the filtered names above.
        this.groupUserRecyclerView.setAdapter(new ReactedPeopleAdapter(usersVoted,context));
    }
}
