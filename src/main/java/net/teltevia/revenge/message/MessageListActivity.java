/*
 * Shows the user's mailbox as a list grouped by message type, kept in step with a server through a
 * local database. A refresh posts an encrypted request and decrypts the JSON reply on a worker
 * thread. It stores each message through ManagerProvider and raises the saved max_msg_id, then on
 * the UI thread rebuilds mDataSource from the database and adds one header row per type.
 * mDataSource is shared with the adapter, so it is changed on the UI thread and followed by
 * notifyDataSetChanged. Deletes post to the server, drop local rows through the application
 * object, then refresh again.
 */
package net.teltevia.revenge.message;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.database.ManagerProvider;
import net.teltevia.revenge.receiver.MyFirebaseMessagingService;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.DateUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends AdmobActivity implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "MessageListActivity";
	
	private Toolbar mToolbar;
	private SwipeRefreshLayout mSwipeLayout;
	private RecyclerView mListView;
	/**
	 * Rows bound to the adapter, header rows included; the same list object is handed to
	 * MessageAdapter in onCreate, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<Message> mDataSource;
	/**
	 * Maps a sender ID to the joined bodies of all that sender's type 2 messages, one per line;
	 * filled while reading the database and read when a type 2 row is tapped.
	 */
	private HashMap<Integer, String> mLostZone;
	
	private void initToolbar() {
		if(mToolbar != null) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);	
		}
	}
	
	/**
	 * Saves the current rows, header rows included, so a recreated activity can restore them in
	 * onCreate before the next refresh replaces them.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Always call the superclass so it can save the view hierarchy state
	    savedInstanceState.putParcelableArrayList("mDataSource", mDataSource);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initToolbar();
		
		initAdmob();
				
		setTitle(getString(R.string.messages));

		//Recupero variabili globali
		Revenge g_engine = (Revenge)getApplicationContext();
		
		//costruisco l'array dei messaggi
		if (savedInstanceState != null) {
            // Restored rows stay on screen until the delayed refresh from onResume clears and
            // reloads them.
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
        }
		else {
			mDataSource = new ArrayList<>();
		}

		mLostZone = new HashMap<>();
		
		//gestione dello swipe refresh
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red,
                R.color.red, R.color.dark_red);
        mSwipeLayout.setOnRefreshListener(this);
		
		mListView = (RecyclerView) findViewById(R.id.listMessage);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		((LinearLayoutManager) mLayoutManager).scrollToPosition(0);
		mListView.setLayoutManager(mLayoutManager);
		mListView.setHasFixedSize(true);
		
		MessageAdapter mAdapter = new MessageAdapter(mDataSource);
		mListView.setAdapter(mAdapter);
		mListView.setItemAnimator(new DefaultItemAnimator());
		mAdapter.setOnAdapterClickListener(new MessageAdapter.OnAdapterClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Guards against a position that no longer exists, since the list can be cleared
				// and refilled between layout and the tap.
				if(mDataSource == null)
					return;
				
				if(mDataSource.size() <= position)
					return;
				
				Message message = null;
				
				try{
					message = mDataSource.get(position);
				}
				catch(Exception e){
					
				}
				
				if(message == null) return;
				
				// A row whose subject is empty opens nothing; getSubject() must not return null
				// here.
				if(message.getSubject().isEmpty()) return;
				
				String messageBody = message.getMessage();
				Intent intent = new Intent(MessageListActivity.this, MessageActivity.class);
				Integer fromId = message.getFromId();
				
				// A type 2 row holds only the first body from that sender, with a prefix, so the
				// joined text from mLostZone is sent instead. Example: sender 7 has bodies A then
				// B; the row shows the prefix and A, and MessageActivity receives A, a newline,
				// then B.
				if (message.getType().equals(2) && mLostZone != null && mLostZone.containsKey(fromId)){
					messageBody = mLostZone.get(fromId);
				}
				
				intent.putExtra("MessageID", message.getId());
	            intent.putExtra("ClanID", message.getClanId());    
	            intent.putExtra("FromID", message.getFromId());    
	            intent.putExtra("FromName", message.getFromName());
    			intent.putExtra("Type", message.getType());    
    			intent.putExtra("Subject", message.getSubject());
    			intent.putExtra("Message", messageBody);
    			intent.putExtra("Date", message.getDate());
    			intent.putExtra("ClanName", message.getClanName());
    			intent.putExtra("ClanColor", message.getClanColor());
				startActivity(intent);
			}

			@Override
			public void onItemLongClick(View _view, int _position) {}
		});
		
		//Send Message Floating Button
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.btnSend);
		fab.setOnClickListener(new View.OnClickListener() {            			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MessageListActivity.this, MessageWriteActivity.class);
        		startActivity(intent);
            }
        });
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.vertical_bottom_in);
		fab.startAnimation(anim);
		
		// The indicator stays on until a refresh reply or failure turns it off.
		setActIndVisibility(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_list_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
			
        case R.id.action_delete:
        	// The confirm dialog is offered only when rows are shown; the item is consumed either
        	// way.
        	if (mDataSource != null && mDataSource.size() > 0) {
            	DialogUtils.alertYesNo(this, getString(R.string.delete_all), getString(R.string.message_delete_all), new DialogUtils.OnAlertDialogListener() {
            		@Override
            	    public void onOk(String input) {
            			requestMailboxDeleteAll();
                    }
            		@Override
            		public void onCancel(String input) {}}).show();
        	}
        	return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Stores every message of a decrypted mailbox reply in the local database as unread and keeps
	 * the highest ID seen in the max_msg_id preference. Runs on the refresh worker thread. A
	 * missing or mistyped field throws JSONException out of the loop, so later items and the
	 * preference update are skipped. Insert failures are swallowed per row, so one bad insert
	 * doesn't stop the rest. Example: a stored 10 and IDs 8, 12, 11 save 12.
	 */
	private void insertIteminDB(JSONArray mailbox) throws JSONException {
		if(mailbox.length() > 0){
			
			//Recupero variabili globali
			Revenge g_engine = (Revenge)getApplicationContext();
			Integer preference = (Integer)g_engine.getPreference("int", "max_msg_id", 0);
			
			for (int i=0; i < mailbox.length(); i++) {
						
				JSONObject jItem = mailbox.getJSONObject(i);
				
				Integer mMessageID = jItem.getInt("ID");
				
				if(mMessageID > preference){
					preference = mMessageID;
				}
				
				Integer mClanID = jItem.getInt("ClanID");
				Integer mFromID = jItem.getInt("FromID");
				String mFromName = jItem.getString("FromName");
				String mClanName = jItem.getString("ClanName");
				Integer mClanColor = jItem.getInt("ClanColor");
				Integer mType = jItem.getInt("Type");
				String mSubject = jItem.getString("Subject");
				String mMessage = jItem.getString("Message");
				String mDate = jItem.getString("Date");
			    
				ContentValues record = new ContentValues();
		    	record.put("code", mMessageID);
		    	record.put("clan_id", mClanID);
		    	record.put("from_id", mFromID);
			    record.put("from_name", mFromName);
			    record.put("clan_name", mClanName);
			    record.put("clan_color", mClanColor);
			    record.put("type", mType);
			    record.put("subject", mSubject);
			    record.put("msg", mMessage);
			    record.put("date", mDate);
			    record.put("unread", 1);			        			    
				
			    try{
			    	ManagerProvider.insertMailbox(this, record);
			    }catch(Exception e){}
				
			}
			
			g_engine.setPreference("int", "max_msg_id", preference);
		}
	}
	
	/**
	 * Reads every mailbox row in cursor order into mDataSource, turning each stored date into a
	 * local formatted string, then adds the type headers. Type 2 rows are merged per sender: only
	 * the first row seen from a sender becomes a list entry, and later bodies are appended to that
	 * sender's mLostZone text. Expects both collections to be empty on entry, as refresh leaves
	 * them.
	 */
	private void addItemToDataSource(){
		Cursor cMailbox = ManagerProvider.queryMailbox(this);
		cMailbox.moveToFirst();
		  while (!cMailbox.isAfterLast())
		  { 
			  
			  Integer mID;
			  Integer mClanID;
			  Integer mFromID;
			  String mFromName;
			  String mClanName;
			  Integer mClanColor;
			  Integer mType;
			  String mSubject;
			  String mMessage;
			  Integer mUnRead;

			  mID =  cMailbox.getInt(cMailbox.getColumnIndexOrThrow("code"));
			  mClanID =  cMailbox.getInt(cMailbox.getColumnIndexOrThrow("clan_id"));
			  mFromID =  cMailbox.getInt(cMailbox.getColumnIndexOrThrow("from_id"));
			  mFromName =  cMailbox.getString(cMailbox.getColumnIndexOrThrow("from_name"));
			  mClanName =  cMailbox.getString(cMailbox.getColumnIndexOrThrow("clan_name"));
			  mClanColor =  cMailbox.getInt(cMailbox.getColumnIndexOrThrow("clan_color"));
			  mType =  cMailbox.getInt(cMailbox.getColumnIndexOrThrow("type"));
		      mSubject  =  cMailbox.getString(cMailbox.getColumnIndexOrThrow("subject"));
		      mMessage  =  cMailbox.getString(cMailbox.getColumnIndexOrThrow("msg"));
		      String mDate  =  cMailbox.getString(cMailbox.getColumnIndexOrThrow("date"));
		      mUnRead  =  cMailbox.getInt(cMailbox.getColumnIndexOrThrow("unread"));

		      Message message;
		      
		      String sDateLocal = "";
		      
			// A date that fails to parse or format leaves the row with an empty date string
			// instead of stopping the load.
			try{
				Date dateLocal = DateUtils.getLocalDate(mDate);
				sDateLocal = dateLocal != null ? DateUtils.getFormattedDate(this, dateLocal.getTime()) : "";
			}
			catch(Exception e){}
			
			if(mType.equals(2) && mLostZone != null){
				
				if(!mLostZone.containsKey(mFromID)){
					
					// The visible row gets the prefix and only this first body; mLostZone keeps
					// the body without the prefix so later bodies can be joined to it.
					message = new Message(mID, mClanID, mFromID, mFromName, mClanName, mClanColor, mType, mSubject, getString(R.string.last_lost_from) + " " + mMessage, sDateLocal, mUnRead);
					mDataSource.add(message);
					mLostZone.put(mFromID, mMessage);
				}
				else{
					// Bodies are joined in cursor order, one per line.
					mMessage = mLostZone.get(mFromID) + "\n" + mMessage;
					mLostZone.put(mFromID, mMessage);
				}
				
			}
			else{
				message = new Message(mID, mClanID, mFromID, mFromName, mClanName, mClanColor, mType, mSubject, mMessage, sDateLocal, mUnRead);
				mDataSource.add(message);
			}

		      cMailbox.moveToNext();
		  }
		  cMailbox.close();
		  
		  // An empty mailbox gets no header rows.
		  if(mDataSource.size() > 0){
			  addHeaderToDataSource();
		  }
	}
	
	/**
	 * Inserts a header row, showing a type label and its row count, before the first row of each
	 * of types 0 to 3. Positions are found on the unchanged list, then each later index is shifted
	 * by one for every header inserted ahead of it. This lands correctly only when each type's
	 * rows are contiguous and come in order 0, 1, 2, 3. Example: types 0,0,1,2,2,3 give first
	 * indexes 0,2,3,5; headers go in at 0, 3, 5 and 8. Rows of other types get no header.
	 */
	private void addHeaderToDataSource(){
		//faccio il parser del dataSource per vedere se c'è da aggiungere una categoria
		int base = -1;
		int base_count = 0;
		int invite = -1;
		int invite_count = 0;
		int lose = -1;
		int lose_count = 0;
		int build = -1;
		int build_count = 0;
		
		for (int i = 0; i < mDataSource.size(); i++) {
			//verifico se esiste e ha dati
			if(mDataSource != null && mDataSource.size() > i){
				
				Message message = null;
				
				try{
					message = mDataSource.get(i);
				}
				catch(Exception e){
					
				}
								
				//verifico se è riuscito a leggere i dati
				if(message == null) continue;

				if(message.getType().equals(0)){
					if(base == -1){
						base = i;
					}
					base_count++;
				}
				else if(message.getType().equals(1)){
					if(invite == -1){
						invite = i;
					}
					invite_count++;
				}
				else if(message.getType().equals(2)){
					if(lose == -1){
						lose = i;
					}
					lose_count++;
				}
				else if(message.getType().equals(3)){
					if(build == -1){
						build = i;
					}
					build_count++;
				}
			}
		}
		
		if(base != -1){
			Message message = new Message();
			message.setFromName(getString(R.string.header_base) + " (" + base_count + ")");
			mDataSource.add(base, message);
		}
		
		if(invite != -1){
			if(base != -1)
				invite++;
			
			Message message = new Message();
			message.setFromName(getString(R.string.header_invite) + " (" + invite_count + ")");
			mDataSource.add(invite, message);
		}
		
		if(lose != -1){
			if(base != -1)
				lose++;
			
			if(invite != -1)
				lose++;
			
			Message message = new Message();
			message.setFromName(getString(R.string.header_lose) + " (" + lose_count + ")");
			mDataSource.add(lose, message);
		}
		
		if(build != -1){
			if(base != -1)
				build++;
			
			if(invite != -1)
				build++;

			if(lose != -1)
				build++;
			
			Message message = new Message();
			message.setFromName(getString(R.string.header_build) + " (" + build_count + ")");
			mDataSource.add(build, message);
		}
	}
			
	/**
	 * Fetches the mailbox from the server and rebuilds the list. The POST goes to the mailbox path
	 * for the saved user ID, with a Data parameter packed with the saved key. The reply is
	 * expected to be the encrypted text of a JSON array, or KO. Decryption, parsing and database
	 * writes run on a new thread, while list changes, the adapter update and hiding the indicators
	 * happen on the UI thread.
	 */
	private synchronized void refresh(final boolean isPreviousResponse) {
		//instanzio l'HTTP Task
		SimpleHttpTask httpTask = new SimpleHttpTask();
		
		//resetto l'activity indicator
		setActIndVisibility(true, isPreviousResponse);
		
		//Recupero variabili globali
		final Revenge g_engine = (Revenge)getApplicationContext();
		
		//Recupero l'UserID
		Integer mUserID = (Integer)g_engine.getPreference("int", "user_id", 0);
		
		//request params
		final String key = g_engine.getPreference("string", "key", "").toString();
		DataPack params = new DataPack();
		// The body carries only one fixed field; the user ID travels in the URL path.
		params.put("Null", "0");

		//creo la richiesta HTTP
		SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + g_engine.getPreference("string", "server", "") + "/mailbox/" + mUserID);
	    request.setParam("Data", params.getData(key));
			
		//DO OP
	    httpTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
		
			@Override
			public void onResponse(final String output) {
				
				new Thread() {
                    public void run() {
                    	
                    	// Both collections are emptied and rebuilt on the UI thread below, so a reload
                    	// replaces the rows instead of appending to them.
                    	final boolean isValid = output != null && !output.equals("KO");
                    	
                    	// Null or the literal KO counts as an error reply; anything else is
                    	// treated as data.
                    	if(isValid){  
                    		
                			try {
                				
                				// If decryption or parsing fails the error is only printed;
                				// isValid stays true, so the list is still rebuilt from whatever
                				// the database already holds.
                				String decrypted = EncryptionUtils.decrypt(key, output);
                				
            					JSONArray jsonArray = new JSONArray(decrypted);
            					insertIteminDB(jsonArray); //Inserisco i messaggi nel DB
            					
            				} catch (Exception e) {
            					e.printStackTrace();
            				}
                			
                			// The rows are read into the list on the UI thread below.
                			
                    	}
                    	else{
                    		runOnUiThread(new Runnable() {
                    			@Override
                    			public void run() {
                    				Toast.makeText(MessageListActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    			}
                    		});
                    	}
                    	
                		// Runs on every reply, so the indicators are turned off in both cases;
                		// after an error reply the list is left empty rather than showing stored
                		// rows.
                		runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				
                				mLostZone.clear();
                				mDataSource.clear();
                				if(isValid)
                					addItemToDataSource();
                				
                				//aggiorno la listview
                        		((RecyclerView) mListView).getAdapter().notifyDataSetChanged();
                        		
                        		setActIndVisibility(false);
                        		mSwipeLayout.setRefreshing(false);
                        		//cancello tutte le eventuali notifiche presenti
                        		MyFirebaseMessagingService.cancelAllNotification(MessageListActivity.this);
                    		}
                    	});
                    	
                    }
                }.start();
			}

			@Override
			public void onFail() {
 				// A failed request leaves the current rows untouched and only hides the
 				// indicators.
 				setActIndVisibility(false);
 				mSwipeLayout.setRefreshing(false);
 				Toast.makeText(MessageListActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
			}
			
		});
		
		//eseguo la task in modo asincrono
		httpTask.execute(request);
	}

	/**
	 * -1 is sent to the server as the MessageID and selects the delete-all branch in the response
	 * handler.
	 */
	private void requestMailboxDeleteAll(){
		requestMailboxDelete(-1);
	}
	
	/**
	 * Posts the message ID to the mailbox_delete path for the saved user ID, then removes the
	 * matching local rows through the application object and refreshes. The reply text is not
	 * examined: any response counts as success.
	 */
	private void requestMailboxDelete(final Integer messageID){
		//instanzio l'HTTP Task
		SimpleHttpTask httpTask = new SimpleHttpTask();
		
		setActIndVisibility(true);
		
		//Recupero variabili globali
		final Revenge gEngine = (Revenge)getApplicationContext();
		
		//Recupero l'UserID
		Integer mUserID = (Integer)gEngine.getPreference("int", "user_id", 0);
		
		//request params
		String key = gEngine.getPreference("string", "key", "").toString();
		DataPack params = new DataPack();
		params.put("MessageID", String.valueOf(messageID));
		
		//creo la richiesta HTTP
		SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/mailbox_delete/" + mUserID);
	    request.setParam("Data", params.getData(key));
			
		//DO OP
	    httpTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
		
			@Override
			public void onResponse(final String output) {
				
					// IDs above zero delete one stored message; zero or a negative ID, including
					// -1, clears all of them.
					if(messageID > 0)
						gEngine.deleteMailboxMessage(String.valueOf(messageID));
					else
						gEngine.deleteMailboxAllMessage();
					
					refresh(true);
				
			}

			@Override
			public void onFail() {
				setActIndVisibility(false);
				Toast.makeText(MessageListActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
			}
			
		});
		
		//eseguo la task in modo asincrono
		httpTask.execute(request);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The Handler is created on the UI thread, so the refresh runs there about half a second
		// after the screen returns; every resume, including the first after onCreate, triggers
		// one.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				
				//ricarico la listview
				refresh(true);
			}
		}, 500);
	}
	
	@Override
	public void onRefresh() {
		// Defers the refresh to a later pass of the UI thread's message queue instead of running
		// it inside the refresh callback.
		new Handler().post(new Runnable() {
		    @Override
		    public void run() {
		    	//Refresh l'adapter dalla funzione
		    	refresh(false);
		    }
		});
	}
	
}
