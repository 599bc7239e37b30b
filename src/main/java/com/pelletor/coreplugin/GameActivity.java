/*
 * Unity player activity with the same lifecycle wiring as CorePluginActivity: a connectivity
 * receiver from onCreate to onDestroy, and activity results forwarded to GoogleIAB after its Init.
 */
package com.pelletor.coreplugin;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class GameActivity extends UnityPlayerActivity
{
    /**
     * Same action string that ConnectionReceiver compares against
     * ConnectivityManager.CONNECTIVITY_ACTION.
     */
    private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
    private BroadcastReceiver connectivityReceiver = null;

    private void registerConnectivityReceiver()
    {
        // Non-null field means already registered.
        if (connectivityReceiver != null)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(connectivityAction);

        this.connectivityReceiver = new ConnectionReceiver();
        this.registerReceiver(this.connectivityReceiver, intentFilter);
    }

    private void unregisterConnectivityReceiver()
    {
        if (this.connectivityReceiver != null)
        {
            this.unregisterReceiver(connectivityReceiver);
            // Reset to null so unregistering twice is harmless.
            this.connectivityReceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (GoogleIAB.isInit)
        {
            GoogleIAB.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        registerConnectivityReceiver();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        unregisterConnectivityReceiver();

        // Runs after the receiver is unregistered, so this receiver sends nothing more once
        // Connection forgets the activity.
        Connection.Reset();

        super.onDestroy();
    }
}
