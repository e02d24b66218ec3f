package com.miverel.neotalk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.miverel.module.registration.RegistrationController;
import com.miverel.neotalk.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The README's start command: launches the app from SplashActivity as a new phone, with the
 * stubs running, and does only the host's part (Host) plus what a user does at the permission
 * screens (grant, enable the accessibility service). Prints each screen and status it reaches and
 * saves each screen as target/screens/N-Name.png. Stops on the registration screen, when the app
 * closes, or after 60 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart
{
    private final File mScreens = new File("target/screens");
    private int mShots;

    private Activity mShown;
    private String mStatus = "";

    @Test
    public void start()
    {
        mScreens.mkdirs();
        Host host = new Host();
        host.watcher = this::show;
        host.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        host.enableAccessibility();
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.runUntil(() ->
        {
            show(host.top());
            return host.appClosed() || mShown instanceof RegistrationController;
        }, 60000);
        System.out.println(host.appClosed() ? "the app closed" : "stopped on " + (mShown == null ? "no screen" : mShown.getClass().getSimpleName()));
    }

    /** Prints and saves the screen when it or its status changed. */
    private void show(Activity pActivity)
    {
        TextView statusView = pActivity == null ? null : pActivity.findViewById(R.id.tv_status);
        String status = statusView == null ? "" : statusView.getText().toString();
        if (pActivity == null || (pActivity == mShown && status.equals(mStatus)))
            return;
        mShown = pActivity;
        mStatus = status;
        System.out.println("screen: " + pActivity.getClass().getSimpleName() + ", status: " + status);
        View root = pActivity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(mScreens, (++mShots) + "-" + pActivity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        System.out.println("saved " + file);
    }
}
