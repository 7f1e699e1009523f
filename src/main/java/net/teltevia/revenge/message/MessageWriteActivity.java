/*
 * Lets the user write a message and send it through the application object. Intent extras, when
 * present, preset and lock the recipient and subject and turn on reply mode. Without extras the
 * recipient is typed freely, with suggestions from the known member names. On send, all three
 * fields must be non-empty, and the recipient goes out by ID when one was given and by name
 * otherwise.
 */
package net.teltevia.revenge.message;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.DataPack;

public class MessageWriteActivity extends AdmobActivity {

	private static final String TAG = "MessageWriteActivity";
	
	private Toolbar mToolbar;
	private AutoCompleteTextView mTo;
	private EditText mSubject;
	private EditText mMessage;
	/**
	 * Recipient ID from the intent; 0 means none, so the typed name is sent instead.
	 */
	private Integer mToID;
	/**
	 * True only when a recipient name came in the intent; passed on to requestSendMessage.
	 */
	private boolean mReply = false;
	
	private void initToolbar() {
		if(mToolbar != null) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);	
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_write);
		
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initToolbar();
		
		initAdmob();
				
		setTitle(getString(R.string.action_send_message));
		
		//Recupero variabili globali
		Revenge g_engine = (Revenge)getApplicationContext();
		
		//recupero i riferimenti di campo
		mTo = (AutoCompleteTextView)findViewById(R.id.to);
		mSubject = (EditText)findViewById(R.id.sbj);
		mMessage = (EditText)findViewById(R.id.msg);
		
		boolean to_set = false;
		boolean subject_set = false;
		
		//recupero i dati passati dall'intent
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			//recupero l'ID del destinatario
			mToID = extras.getInt("ToID");

			//recupero il nome del destinatario
			String ToFromName = extras.getString("ToName");
			if(ToFromName != null)
			{				
				mTo.setText(ToFromName);
				// A preset recipient is locked, and no suggestion list is attached in this branch.
				mTo.setEnabled(false);
				mReply = true;
				to_set = true;
			}
			
			String Subject = extras.getString("Subject");
			if(Subject != null)
			{				
				mSubject.setText(Subject);
				mSubject.setEnabled(false);
				subject_set = true;
			}
		}
		else
		{
			mToID = 0;
			
			//imposto l'autocomplete
			ArrayList<String> memberNames = g_engine.getMemberNames();
		  
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, memberNames);
			mTo.setAdapter(adapter);
		}
		
		// Focus moves to the first field still open: the body when recipient and subject are
		// preset, the subject when only the recipient is; otherwise the layout's default focus
		// stays.
		if(to_set && subject_set)
			mMessage.requestFocus();
		else if(to_set)
			mSubject.requestFocus();
	}
	
	/**
	 * Hides the soft keyboard for the windows of each of the three fields; does nothing until all
	 * three views have been found.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && mTo != null && mSubject != null && mMessage != null) {
			imm.hideSoftInputFromWindow(mTo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			imm.hideSoftInputFromWindow(mSubject.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			imm.hideSoftInputFromWindow(mMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_write_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Recupero variabili globali
		Revenge gEngine = (Revenge)getApplicationContext();
		
		switch (item.getItemId()) {
		case android.R.id.home:
			closeKeyboard();
			finish();
			return true;
			
		case R.id.action_send:
			closeKeyboard();
			// Sending needs all three fields non-empty; otherwise the tap is consumed with no
			// feedback.
			if(mTo.getText().toString().length() > 0 && mSubject.getText().toString().length() > 0 && mMessage.getText().toString().length() > 0){
				setActIndVisibility(true);
				
				//costruisco il data pack
				DataPack dataPack = new DataPack();
				if(mToID.equals(0))
					dataPack.put("ToName", mTo.getText().toString());
				else
					dataPack.put("ToID", mToID.toString());
				
				// Messages written on this screen always go out as type 0.
				dataPack.put("Type", String.valueOf(0));
				dataPack.put("Subject", mSubject.getText().toString());
				dataPack.put("Message", mMessage.getText().toString());
				
				//invio la richiesta al server
				gEngine.requestSendMessage(this, dataPack, R.string.alert_message_sent, true, true, mReply);
			}
			return true;
	
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
