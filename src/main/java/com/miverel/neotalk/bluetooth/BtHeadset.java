package com.miverel.neotalk.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.util.Log;
import android.view.KeyEvent;

import com.miverel.neotalk.eventbus.EvtB_BtHeadsetPttButton;

import org.greenrobot.eventbus.EventBus;

/**
 * Catches the talk (media) button of a headset: the system hands media buttons to the active
 * media session, here one of this app. Posts EvtB_BtHeadsetPttButton(1) when the button is
 * pressed and EvtB_BtHeadsetPttButton(2) when it is released.
 */
public class BtHeadset
{
    private static final String TAG = BtHeadset.class.getSimpleName();

    public static final int BUTTON_PRESSED = 1;
    public static final int BUTTON_RELEASED = 2;

    private MediaSession mMediaSession;

    public BtHeadset(Context pContext)
    {
        mMediaSession = new MediaSession(pContext, TAG);
        mMediaSession.setCallback(new MediaSession.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent pMediaButtonIntent)
            {
                KeyEvent event = pMediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null || !isTalkButton(event.getKeyCode()))
                    return super.onMediaButtonEvent(pMediaButtonIntent);

                Log.d(TAG, "Headset button : " + event);
                // A held button repeats ACTION_DOWN; only the first one is a press.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    EventBus.getDefault().post(new EvtB_BtHeadsetPttButton(BUTTON_PRESSED));
                else if (event.getAction() == KeyEvent.ACTION_UP)
                    EventBus.getDefault().post(new EvtB_BtHeadsetPttButton(BUTTON_RELEASED));
                return true;
            }
        });
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        // A playing session is the one the system hands the media buttons to.
        mMediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0, 1)
                .build());
        mMediaSession.setActive(true);
    }

    private static boolean isTalkButton(int pKeyCode)
    {
        return pKeyCode == KeyEvent.KEYCODE_HEADSETHOOK || pKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }
}
