/*
 * Launches the app the way the launcher does with nobody signed in and checks that Home passes
 * straight on to phone entry. It then draws the phone entry window into target/start.png. NATIVE
 * graphics mode makes the draw produce real pixels.
 */
package com.fendavel.banta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fendavel.banta.ui.homeScreen.HomeViewController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command (README): the app from its launcher with nobody signed in, drawn to target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends BantaTest {
    // Job 1
    @Test
    public void launcherOpensPhoneEntryWhenNobodyIsSignedIn() throws Exception {
        // The launch intent comes from the package manager, so this checks the launcher entry the
        // app declares.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(HomeViewController.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(HomeViewController.class, launch).setup().get();
        // Home starts phone entry by itself when nobody is signed in.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PhoneEntryViewController.class.getName(), next.getComponent().getClassName());
        // visible() attaches and lays out the window, so the decor view has a non-zero size.
        // createBitmap would throw on a zero width or height.
        Activity phone = Robolectric.buildActivity(PhoneEntryViewController.class, next).setup().visible().get();
        View root = phone.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
