/*
 * Shows a translucent activity that launches the VPN preparation intent passed as the "vpnProfile"
 * extra and reports the outcome through local broadcasts. onCreate requires that intent, onStart
 * launches it at most once, and onActivityResult broadcasts actionVpnPrepared on RESULT_OK or
 * actionUserDeniedPermission on a first cancellation, then finishes.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class OpenVpnLauncherActivity extends Activity
{
	/**
	 * Each action string is the lowercased class name with a suffix appended, so both are specific
	 * to this class.
	 */
	public static final String actionVpnPrepared = OpenVpnLauncherActivity.class.getName().toLowerCase() + "ACTION_VPN_PREPARED";
	public static final String actionUserDeniedPermission = OpenVpnLauncherActivity.class.getName().toLowerCase() + "ACTION_USER_DENIED_PERMISSION";

	private Intent vpnProfileIntent;
	/**
	 * The denial broadcast is sent only while this count is zero.
	 */
	private int deniedCount = 0;
	private boolean preparationLaunched = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		vpnProfileIntent = getIntent().getParcelableExtra("vpnProfile");
		if (vpnProfileIntent == null)
		{
			throw(new IllegalArgumentException("OpenVpnLauncherActivity missing extra EXTRA_KEY_PREPARE_VPN_INTENT"));
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Without this flag, the activity starting again while the preparation screen is up would
		// launch that screen a second time.
		if (preparationLaunched)
		{
			return; // Its result is still to come
		}
		preparationLaunched = true;

		try
		{	
			startActivityForResult(vpnProfileIntent, 0);
		}
		catch (ActivityNotFoundException e)
		{
			VpnStatus.logError("Failed to launch preparation activity", e);
			finish(); // We can't do anything without the activity so we'll terminate.
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(actionVpnPrepared);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
		else if (resultCode == RESULT_CANCELED && deniedCount == 0)
		{
			deniedCount++;
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(actionUserDeniedPermission);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);			
		}

		// Finishes on every result code; codes other than OK and a first CANCELED send no
		// broadcast.
		finish();
	}
}
