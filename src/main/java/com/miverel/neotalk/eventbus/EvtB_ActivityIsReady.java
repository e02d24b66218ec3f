/*
 * Event object holding a reference to an AppCompatActivity, set in the constructor and read back
 * through getActivity.
 */
package com.miverel.neotalk.eventbus;

import androidx.appcompat.app.AppCompatActivity;

public class EvtB_ActivityIsReady {
   private AppCompatActivity mActivity;

   //----------------------------------------------------------------------------------------------
   public EvtB_ActivityIsReady(AppCompatActivity activity) {
       mActivity = activity;
   }

   //----------------------------------------------------------------------------------------------
   public AppCompatActivity getActivity() { return mActivity; }
}
