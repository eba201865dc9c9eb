/*
 * Test screen that fills a wrapper layout with five HorizonProgressbarWithText rows. Each row has
 * a random value, a red tint, the label "Drink" and the remainder as a percentage.
 */
package com.fendavel.banta.ui.uitest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fendavel.banta.R;

import java.util.Random;

public class UiTestActivity extends AppCompatActivity {

    LinearLayout llWrapper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ui_test);

        llWrapper=(LinearLayout)findViewById(R.id.llWrapper);



        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 5, 0, 5);

        for (int i =0 ;i<5 ;i++){

            // nextInt(100) yields 0 to 99. The right label shows what is left, so 30 gives "70%".
            int progress = new Random().nextInt(100) ;
            HorizonProgressbarWithText pbWithText = new HorizonProgressbarWithText(this);
            pbWithText.setProgress(progress);
            pbWithText.setProgressColor(R.color.bantaRed);
            pbWithText.setLeftText("Drink");
            pbWithText.setRightText((100-progress)+"%");
            llWrapper.addView(pbWithText, lp);
        }


    }


    /**
     * The single View parameter fits the signature Android needs for an android:onClick handler
     * set in XML. The body only fetches the LayoutInflater service.
     */
    public void onAddField(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }
}
