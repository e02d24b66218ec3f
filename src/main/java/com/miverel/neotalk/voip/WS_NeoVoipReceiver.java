package com.miverel.neotalk.voip;

import com.miverel.neoappserver.common.WebServiceReceiver;

/**
 * Receives the results of WS_NeoVoip: the app server's WebServiceReceiver under the name the
 * voice code uses (its Receiver interface included).
 */
public class WS_NeoVoipReceiver extends WebServiceReceiver {

    public WS_NeoVoipReceiver(Receiver receiver) {
        super(receiver);
    }
}
