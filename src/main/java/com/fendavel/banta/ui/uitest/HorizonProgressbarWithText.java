/*
 * Compound view that inflates a progress bar between two labels into itself. It exposes
 * package-private setters for the bar's value, both texts and the bar's tint. Both constructors go
 * through init, so the children exist whether the view comes from XML or from code.
 */
package com.fendavel.banta.ui.uitest;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.banta.R;

public class HorizonProgressbarWithText extends ConstraintLayout {


    View rootView;

    TextView tvLeft,tvRight;
    ProgressBar progressBar;
    public HorizonProgressbarWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public HorizonProgressbarWithText(Context context) {
        super(context);
        init(context);
    }

    void init(Context context){
        // With this as root, the layout's children attach directly to this ConstraintLayout, and
        // the returned view is this same root.
        this.rootView = inflate(context, R.layout.horizontal_progress_layout, this);
        this.tvLeft=(TextView)this.rootView.findViewById(R.id.tvLeft);
        this.tvRight=(TextView)this.rootView.findViewById(R.id.tvRight);
        this.progressBar=(ProgressBar)this.rootView.findViewById(R.id.progressBar2);


    }

    void setProgress(int val){
        this.progressBar.setProgress(val);
    }

    void setLeftText(String txt){
        this.tvLeft.setText(txt);
    }

    void setRightText(String txt){
        this.tvRight.setText(txt);
    }

    /**
     * Takes a color resource id, not a color value. mutate gives this bar its own drawable state,
     * so the tint does not spread to other bars sharing it.
     */
    void setProgressColor(int color){



        // resolve the color resource to a color value
        int staticColor = getResources().getColor(color);

        // tint the progress drawable
        Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
        progressDrawable.setColorFilter(staticColor, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);
    }
}
