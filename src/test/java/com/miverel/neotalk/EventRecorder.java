package com.miverel.neotalk;

import com.miverel.neotalk.eventbus.EvtB_MuteAndDeafRequest;
import com.miverel.neotalk.eventbus.EvtB_TalkRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/** Records the requests the device parts post for MainService, as "talk:true", "mute:false", ... */
public class EventRecorder
{
    public final List<String> events = new ArrayList<>();

    public EventRecorder()
    {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(EvtB_TalkRequest pEvent)
    {
        events.add("talk:" + pEvent.getState());
    }

    @Subscribe
    public void onEvent(EvtB_MuteAndDeafRequest pEvent)
    {
        events.add("mute:" + pEvent.getState());
    }

    /** The events recorded since the last call. */
    public List<String> take()
    {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }
}
