/*
 * A single static routine, run against a fragment hosted by MainActivity, that keeps the chat in
 * step with app visibility. While MainActivity is visible it enforces the server version and
 * mock-location checks, and either failure finishes the activity. When asyncTaskExecuted is false
 * it then refreshes the toolbar, redraws the clan logo if the clan changed, and flushes pending
 * profile data.
 */
package net.teltevia.revenge;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class PoolManager {
	
    public static void manage(Fragment myFragment, boolean asyncTaskExecuted)
    {
    	// Returns without doing anything unless the fragment is attached and its host is a
    	// MainActivity, which the casts below rely on.
    	if (myFragment != null && myFragment.isAdded() && myFragment.getActivity() != null && myFragment.getActivity() instanceof MainActivity)
    	{
	    	MainActivity myActivity = (MainActivity)myFragment.getActivity();
	    	Revenge gEngine = (Revenge)myActivity.getApplicationContext();
	    	// Two separate visibility flags are read here: Revenge's flag drives the chat, and
	    	// MainActivity's flag gates the checks.
	    	if (!Revenge.isActivityVisible())
	    	{
	    		myActivity.closeChat();
	    	}
	    	else
	    	{
	    		myActivity.openChat();
	    	}
	    	if (MainActivity.isActivityVisible())
			{
	    		if (!gEngine.isCorrectServerVersion())
		        {
		        	String versionServer = gEngine.getPreference("string", "app_version", "").toString();
		    		String alertFullVersion = myFragment.getString(R.string.alert_version_error, versionServer);
		    		Toast.makeText(myActivity, alertFullVersion, Toast.LENGTH_LONG).show();
		    	        			    		
		    		myActivity.finish();		    		
		    		return;
		        }
	    		// The mock flag is only ever set to true in this method, so once it is recorded
	    		// every later call finishes the activity.
	    		if (gEngine.isMockLocationEnabled()) gEngine.setPreference("bool", "mock", true);
		    	if ((Boolean)gEngine.getPreference("bool", "mock", false))
		    	{
		         	Toast.makeText(myActivity, myFragment.getString(R.string.alert_mock_error), Toast.LENGTH_LONG).show();
		      		
		    		// Clears the stored location fields before closing the activity.
		    		gEngine.setPreference("string", "loc_lat", "");
		    		gEngine.setPreference("string", "loc_lon", "");
		    		gEngine.setPreference("string", "loc_city", "");
		    		gEngine.setPreference("string", "loc_adminarea", "");
		    		gEngine.setPreference("string", "loc_country", "");
		    		
		    		myActivity.finish();
		        	
		        	return;
		    	}
			}
    		if(!asyncTaskExecuted)
    		{
    			myActivity.updateLabelToolaBar();
    			
    			String clanName = (String)gEngine.getPreference("string", "clan_name", "1");
    			Integer clanColor = (Integer)gEngine.getPreference("int", "clan_color", -1);
    			String prevClanName = (String)gEngine.getPreference("string", "prev_clan_name", "1");
    			Integer prevClanColor = (Integer)gEngine.getPreference("int", "prev_clan_color", -1);
    			
    			// Both sides use the same defaults, so missing preferences compare as equal; a
    			// colour change from -1 to 5 stores 5 as the previous colour and redraws the logo
    			// once.
    			if(!clanName.equals(prevClanName) || !clanColor.equals(prevClanColor))
    			{   
    				gEngine.setPreference("string", "prev_clan_name", clanName);
    				gEngine.setPreference("int", "prev_clan_color", clanColor);
    				
    				myActivity.updateLogoToolaBar();
    			}
    			
    			gEngine.pendingDataPostProfile();
    			
    			if (MainActivity.isActivityVisible())
    			{
					gEngine.pendingGooglePlayPostProfile();
					
					myActivity.checkStats();
    			}
    		}
    	}
    }

}
