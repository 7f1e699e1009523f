package net.teltevia.revenge.account;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

/**
 * Screen for changing the account password, built on AdmobActivity's overlay and banner handling.
 * The save button hides the keyboard and checks that both fields match, then calls
 * requestPassUpdate. That method posts an MD5 hash of the password, packed by DataPack with the
 * stored key, to the server's change_pass endpoint for the current user. Only an "OK" reply clears
 * the fields and stores the new password locally.
 */
public class AccountActivity extends AdmobActivity
{
	@SuppressWarnings("unused")
	private static final String TAG = "AccountActivity";

	private EditText mPassView;
	private EditText mConfirmPassView;
	
	private Toolbar mToolbar;
	
	/**
	 * Needs mToolbar to be set first, which is why onCreate finds the toolbar before calling this.
	 */
	private void initToolbar()
	{
		if (mToolbar != null)
		{
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_account);
		mToolbar = findViewById(R.id.toolbar);
		initToolbar();
		// Called after setContentView, because it looks up the overlay and ad container in the
		// inflated layout.
		initAdmob();
		
		setTitle(getString(R.string.account));
		final Revenge gEngine = (Revenge)getApplicationContext();
		
		mPassView = findViewById(R.id.textPassword);
        mConfirmPassView = findViewById(R.id.textConfirmPassword);
        FloatingActionButton fabSave = findViewById(R.id.btnSave);
        fabSave.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Hides the soft keyboard for both fields before the input is checked.
				InputMethodManager in = (InputMethodManager)AccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE); 
				in.hideSoftInputFromWindow(mPassView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				in.hideSoftInputFromWindow(mConfirmPassView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				String password = mPassView.getText().toString();
		    	String confirmPassword = mConfirmPassView.getText().toString();
		    	
		    	// If both fields are empty nothing happens and no message is shown; with "abc" and
		    	// an empty confirmation, the check fails on equality and the mismatch toast
		    	// appears.
		    	if(password.length() > 0 || confirmPassword.length() > 0)
		    	{		
				    if(password.equals(confirmPassword))
					{
				    	requestPassUpdate();
					}
				    else
				    	Toast.makeText(AccountActivity.this, getString(R.string.alert_pass_error), Toast.LENGTH_SHORT).show();
		    	}
			}
		});
        Animation myFabSrcIn = AnimationUtils.loadAnimation(this,R.anim.vertical_bottom_in);
        fabSave.startAnimation(myFabSrcIn);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
		    case android.R.id.home: 
		        finish();
		        return true;
		    default: return super.onOptionsItemSelected(item);
		}
	}
    
    private void requestPassUpdate()
    {
        final Revenge gEngine = (Revenge)getApplicationContext();
        
        // Reads the field again; when called from the save button the text is non-empty, because
        // both fields matched and they were not both empty.
        final String password = mPassView.getText().toString();
        
        if(password.length() > 0)
        {
	    	setActIndVisibility(true);
        	        	
			SimpleHttpTask shTask = new SimpleHttpTask();
	
			Integer myUserId = (Integer)gEngine.getPreference("int", "user_id", 0);
			
	    	String sKey = gEngine.getPreference("string", "key", "").toString();
	    	
			String sRequestUrl = "https://" + gEngine.getPreference("string", "server", "") + "/change_pass/" + myUserId;
			
			SimpleHttpRequest shReq = new SimpleHttpRequest("post", sRequestUrl);

			DataPack passData = new DataPack();
			// Only the MD5 hash goes to the server, while the plain text is what gets stored
			// locally once the server replies OK.
			passData.put("Pass", EncryptionUtils.md5(password));
	        
			// The packed data is produced with the stored key and sent as the single "Data"
			// parameter.
			shReq.setParam("Data", passData.getData(sKey));
	
			shTask.setOnResponseListener(new ITaskListener.OnResponseListener() 
			{
				@Override
				public void onResponse(String responseStr) 
				{
					setActIndVisibility(false);
					
					// Only the exact reply "OK" counts as success; a null or any other text shows
					// the operation-error toast.
					if (responseStr != null && responseStr.equals("OK"))
					{
						gEngine.setPreference("string", "password", password);
						
						mPassView.setText("");
				    	mConfirmPassView.setText("");
				    	
				    	gEngine.trackEvent("account", "change password", "ok");
				    	
				    	Toast.makeText(AccountActivity.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(AccountActivity.this, getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFail() 
				{
					// The indicator is hidden on success, on a non-OK reply and on failure alike.
					setActIndVisibility(false);
					
					Toast.makeText(AccountActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
				}
			});
	
			shTask.execute(shReq);
        }
        else
        {
        	setActIndVisibility(false);
        }
    }
}
