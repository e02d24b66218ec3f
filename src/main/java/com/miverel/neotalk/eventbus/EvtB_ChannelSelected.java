package com.miverel.neotalk.eventbus;

/**
 * Event for choosing a channel; createChannel set means the channel is to be created under parentId rather
 * than only joined.
 */
public class EvtB_ChannelSelected {

    private int    mServerId;
    private String mUserName;
    private int    mParentChannelId;
    private String mChannelName;
    private boolean mCreateChannel;

    //----------------------------------------------------------------------------------------------
    public EvtB_ChannelSelected(int serverId, String userName, int parentId, String channelName, boolean createChannel) {
        mServerId       = serverId;
        mUserName       = userName;
        mParentChannelId= parentId;
        mChannelName    = channelName;
        mCreateChannel  = createChannel;
    }

    public int getServerId() { return mServerId; }
    public String getUserName() { return mUserName; }
    public int getParentChannelId() { return mParentChannelId; }
    public String getChannelName() { return mChannelName; }
    public boolean isCreateChannel() { return mCreateChannel; }
}
