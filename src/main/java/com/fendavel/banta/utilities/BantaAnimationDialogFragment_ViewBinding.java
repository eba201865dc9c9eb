/*
 * Binds fourteen views from a BantaAnimationDialogFragment's layout to that object's fields, and
 * clears them again. The one-argument constructor searches the fragment's window decor view; the
 * two-argument one searches whatever view is passed. unbind is meant to follow binding and may run
 * only once per binding.
 */
package com.fendavel.banta.utilities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.Space;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fendavel.banta.R;

public class BantaAnimationDialogFragment_ViewBinding implements Unbinder {
  private BantaAnimationDialogFragment target;

  @UiThread
  public BantaAnimationDialogFragment_ViewBinding(BantaAnimationDialogFragment target) {
    // The decor view is the top of the window's view tree, so every id in the dialog's content can
    // be found from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BantaAnimationDialogFragment_ViewBinding(BantaAnimationDialogFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the source or the view has another type, and the
    // quoted text names the field in that error. The bubbleDark field is filled from the view with
    // id bubble1.
    target.bubbleDark = Utils.findRequiredViewAsType(source, R.id.bubble1, "field 'bubbleDark'", ImageView.class);
    target.circleA1 = Utils.findRequiredViewAsType(source, R.id.circleA1, "field 'circleA1'", ImageView.class);
    target.circleA2 = Utils.findRequiredViewAsType(source, R.id.circleA2, "field 'circleA2'", ImageView.class);
    target.circleA3 = Utils.findRequiredViewAsType(source, R.id.circleA3, "field 'circleA3'", ImageView.class);
    target.circleA4 = Utils.findRequiredViewAsType(source, R.id.circleA4, "field 'circleA4'", ImageView.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.linearLayout, "field 'linearLayout'", LinearLayout.class);
    target.marginSpacer = Utils.findRequiredViewAsType(source, R.id.marginSpacer, "field 'marginSpacer'", Space.class);
    target.bubble2 = Utils.findRequiredViewAsType(source, R.id.bubble2, "field 'bubble2'", ImageView.class);
    target.circleB1 = Utils.findRequiredViewAsType(source, R.id.circleB1, "field 'circleB1'", ImageView.class);
    target.circleB2 = Utils.findRequiredViewAsType(source, R.id.circleB2, "field 'circleB2'", ImageView.class);
    target.circleB3 = Utils.findRequiredViewAsType(source, R.id.circleB3, "field 'circleB3'", ImageView.class);
    target.circleB4 = Utils.findRequiredViewAsType(source, R.id.circleB4, "field 'circleB4'", ImageView.class);
    target.linearLayout2 = Utils.findRequiredViewAsType(source, R.id.linearLayout2, "field 'linearLayout2'", LinearLayout.class);
    target.consLay = Utils.findRequiredViewAsType(source, R.id.consLay, "field 'consLay'", ConstraintLayout.class);
  }

  /**
   * Subclasses that override unbind must call this version so the fields still get cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    BantaAnimationDialogFragment target = this.target;
    // target is cleared on the first call, so a second call throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the fragment's references to its views, so they can be collected
    // after the dialog's views are gone.
    target.bubbleDark = null;
    target.circleA1 = null;
    target.circleA2 = null;
    target.circleA3 = null;
    target.circleA4 = null;
    target.linearLayout = null;
    target.marginSpacer = null;
    target.bubble2 = null;
    target.circleB1 = null;
    target.circleB2 = null;
    target.circleB3 = null;
    target.circleB4 = null;
    target.linearLayout2 = null;
    target.consLay = null;
  }
}
