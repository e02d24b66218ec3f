/*
 * Checks that CallListener, built on the Robolectric application, turns call states into mute
 * requests: ringing and off-hook each ask to mute, and idle asks to unmute. ShadowTelephonyManager
 * sets each state. The main looper is then idled so the listener's events are posted before
 * EventRecorder takes them.
 */
package com.miverel.neotalk.telephony;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.miverel.neotalk.EventRecorder;
import com.miverel.neotalk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A phone call mutes and deafens the voice; the idle line lifts it. */
@RunWith(RobolectricTestRunner.class)
public class CallListenerTest
{
    @Test
    public void ringingAndCallMuteAndDeafenIdleLiftsIt()
    {
        Host host = new Host();
        // The listener is not kept in a variable; its constructor alone must hook it to the
        // telephony service.
        new CallListener(host.app);
        EventRecorder recorder = new EventRecorder();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        // Two call states give two mute events, one each.
        assertEquals(asList("mute:true", "mute:true"), recorder.take());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("mute:false"), recorder.take());
    }
}
