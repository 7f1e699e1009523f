/*
 * Shows the replay of a fight whose result arrives as a JSON string in the launching intent's
 * "output" extra. About 500 ms after creation, manageResponse parses it, fills the name, stats and
 * HP widgets, and calls avatar1 and avatar2 to draw both sides' logos and avatars on worker
 * threads. It then turns the "Turns" array into header rows and turn rows in mDataSource, the list
 * FightAdapter displays. Each damaging turn runs updateHp, so the HP bars end at the values left
 * after the last turn. The panels then slide in and the list is refreshed 1200 ms later; finish
 * reports RESULT_OK only when the fight was won.
 */
package net.teltevia.revenge.fight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.lanrelor.pmlib.utils.ColorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("MagicConstant")
public class FightActivity extends AdmobActivity {
	
	private static final String TAG = "FightActivity";
	
	/**
	 * Read from the response's "Win" flag; finish uses it to decide whether to set RESULT_OK.
	 */
	private boolean 			mWin = false;	
	private RecyclerView 		mListView;		
	private FrameLayout 		mPanel1;		
	private FrameLayout 		mPanel2;		
	private ImageView 			mLogo1;			
	private ImageView 			mLogo2;			
	private ImageView 			mAvatar1;		
	private ImageView 			mAvatar2;		
	/**
	 * Damage overlays drawn over each avatar; their alpha rises as that side's HP falls, and each
	 * is shown only after its avatar has slid in.
	 */
	private ImageView 			mDmg1;			
	private ImageView 			mDmg2;			
	private TextView 			mAttName;		
	private TextView 			mDefName;		
	private TextView 			mAttTextHP;		
	private TextView 			mDefTextHP; 	
	private TextView 			mAttTextStats;	
	private TextView 			mDefTextStats;	
	private ProgressBar 		mAttProgressHP;	
	private ProgressBar 		mDefProgressHP;	
	/**
	 * Rows for the turn list; this same instance is handed to FightAdapter, so rows added here
	 * reach the screen once the adapter is notified.
	 */
	private ArrayList<Turn> 	mDataSource;	
	/**
	 * Current HP, kept as doubles so fractional damage adds up before the int cast used for
	 * display.
	 */
	private double 				mAttHp;    		
	private double 				mDefHp;    		
	private int 				mAttMaxHp;		
	private int 				mDefMaxHp;		
	/**
	 * Taken from the "multi" extra; when the defender is a CPU character it picks the boss name,
	 * clan code and clan colour.
	 */
	private int 				mMulti;			

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_fight);
		
		
		initAdmob();

		
		setTitle(getString(R.string.title_fight));

		
		Revenge gEngine = (Revenge)getApplicationContext();
				
		
		mDataSource = new ArrayList<>();
		
		mLogo1   = findViewById(R.id.imgLogo1);
		mLogo2   = findViewById(R.id.imgLogo2);
		mAvatar1 = findViewById(R.id.imgAvatar1);
		mAvatar2 = findViewById(R.id.imgAvatar2);
		mDmg1    = findViewById(R.id.imgDmg1);
		mDmg2    = findViewById(R.id.imgDmg2);
		mAttName = findViewById(R.id.attName);
		mDefName = findViewById(R.id.defName);
		mAttTextHP = findViewById(R.id.attTextHP);
		mDefTextHP = findViewById(R.id.defTextHP);
		mAttTextStats = findViewById(R.id.attTextStats);
		mDefTextStats = findViewById(R.id.defTextStats);
		mAttProgressHP = findViewById(R.id.attProgressHP);
		mDefProgressHP = findViewById(R.id.defProgressHP);
		mListView = findViewById(R.id.listMessage);
		
		LinearLayoutManager lmanager = new LinearLayoutManager(this);
		lmanager.setOrientation(RecyclerView.VERTICAL);
		lmanager.scrollToPosition(0);
		mListView.setLayoutManager(lmanager);		
		mListView.setHasFixedSize(true);
				 		
		// specify an adapter
		FightAdapter adapter = new FightAdapter(mDataSource);
		mListView.setAdapter(adapter);
		mListView.setItemAnimator(new DefaultItemAnimator());
		
		mPanel1 = findViewById(R.id.panel1);
		mPanel2 = findViewById(R.id.panel2);
		
		// Both panels stay hidden until manageResponse slides them in.
		mPanel1.setVisibility(View.GONE);
		mPanel2.setVisibility(View.GONE);
		
		// Damage overlays start fully transparent; updateHp sets their real alpha.
		gEngine.setAlpha(mDmg1, 0.0f);
		gEngine.setAlpha(mDmg2, 0.0f);
		
		// Expects the fight JSON under "output" and an int under "multi"; a missing "multi" reads
		// as 0.
		final Bundle extras = getIntent().getExtras();
		final String output = extras.getString("output");
		mMulti = extras.getInt("multi");
		
		// Parse the fight result after a short delay.
		Handler h = new Handler();
		// The no-argument Handler posts to the main thread's looper, so manageResponse runs on the
		// UI thread about 500 ms after onCreate.
		h.postDelayed(new Runnable() {
		    @Override
			public void run() {
		    	manageResponse(output);
		    }
		}, 500L);		
		
	}	
	
	/**
	 * Draws the attacker's clan logo and avatar on two separate worker threads and posts each
	 * finished bitmap back through runOnUiThread, where it slides in from the right; a null bitmap
	 * leaves that view unchanged. clan_name must be a numeric string because it goes through
	 * Integer.parseInt.
	 */
	private void avatar1(final String class_code, final String job_code, final String clan_name, final int clan_color) {
		
		final Revenge gEngine = (Revenge)getApplicationContext();
		
		// Draw the clan logo
		Thread clanThread = new Thread() {
	    	@Override
			public void run() {
	    		final Bitmap logoBitmap = gEngine.drawLogoBig(Integer.parseInt(clan_name), clan_color);
	    		if (logoBitmap != null) {
	        		runOnUiThread(new Runnable() {
	        		    @Override
						public void run() {        		    	
	        		    	mLogo1.setImageBitmap(logoBitmap);
	        		    	// The logo slide runs 1000 ms, longer than the 600 ms avatar slide
	        		    	// below.
	        		    	Animation anim = AnimationUtils.loadAnimation(FightActivity.this, R.anim.horizontal_right_in);
	        		    	anim.setDuration(1000L);        		    	
	        		    	mLogo1.startAnimation(anim);    		
	        		    	mLogo1.setVisibility(View.VISIBLE);
	        		    }
	        		});
	    		}
	    	}
	    };
	    clanThread.start();
	    
	    
	    Thread avatarThread = new Thread() {
	    	@Override
			public void run() {
	    		final Bitmap imgBitmap = gEngine.drawAvatarBitmapByRes(gEngine.getMyAvatarRes("logo", class_code, job_code), false);
	    		if (imgBitmap != null) {
	        		runOnUiThread(new Runnable() {
	        		    @Override
						public void run() {        		    	
	        		    	mAvatar1.setImageBitmap(imgBitmap);
	        		    	Animation anim = AnimationUtils.loadAnimation(FightActivity.this, R.anim.horizontal_right_in);
							anim.setAnimationListener(new AnimationListener() {
							    @Override
								public void onAnimationStart(Animation animation) {
							    	// nothing
							    }
							   @Override
							   public void onAnimationRepeat(Animation animation) {
								   // nothing
							    }
								@Override
								public void onAnimationEnd(Animation animation) {
		        		    		// The damage overlay is revealed only once the avatar has
		        		    		// finished sliding in.
		        		    		mDmg1.setVisibility(View.VISIBLE);						
								}
							});
		        		    anim.setDuration(600L);
		        		    mAvatar1.startAnimation(anim);
		        		    mAvatar1.setVisibility(View.VISIBLE);
	        		    }
	        		});
	    		}
	    	}
	    };
	    avatarThread.start();		
	}
	
	/**
	 * Same flow as avatar1 for the defender, using horizontal_left_in and getSpecificAvatarRes
	 * instead.
	 */
	private void avatar2(final String class_code, final String job_code, final String clan_name, final int clan_color) {
		
		final Revenge gEngine = (Revenge)getApplicationContext();
		
		// Draw the clan logo
		Thread clanThread = new Thread() {
	    	@Override
			public void run() {
	    		final Bitmap logoBitmap = gEngine.drawLogoBig(Integer.parseInt(clan_name), clan_color);
	    		if (logoBitmap != null) {
	        		runOnUiThread(new Runnable() {
	        		    @Override
						public void run() {        		    	
	        		    	mLogo2.setImageBitmap(logoBitmap);
	        		    	Animation anim = AnimationUtils.loadAnimation(FightActivity.this, R.anim.horizontal_left_in);
	        		    	anim.setDuration(1000L);        		    	
	        		    	mLogo2.startAnimation(anim);    		
	        		    	mLogo2.setVisibility(View.VISIBLE);
	        		    }
	        		});
	    		}
	    	}
	    };
	    clanThread.start();
	    
	    Thread avatarThread = new Thread() {
	    	@Override
			public void run() {
	    		final Bitmap imgBitmap = gEngine.drawAvatarBitmapByRes(gEngine.getSpecificAvatarRes("logo", class_code, job_code), false);
	    		if (imgBitmap != null) {
	        		runOnUiThread(new Runnable() {
	        		    @Override
						public void run() {        		    	
	        		    	mAvatar2.setImageBitmap(imgBitmap);
	        		    	Animation anim = AnimationUtils.loadAnimation(FightActivity.this, R.anim.horizontal_left_in);
							anim.setAnimationListener(new AnimationListener() {
							    @Override
								public void onAnimationStart(Animation animation) {
							    	// nothing
							    }
							   @Override
							   public void onAnimationRepeat(Animation animation) {
								   // nothing
							    }
								@Override
								public void onAnimationEnd(Animation animation) {
		        		    		mDmg2.setVisibility(View.VISIBLE);						
								}
							});
		        		    anim.setDuration(600L);
		        		    mAvatar2.startAnimation(anim);
		        		    mAvatar2.setVisibility(View.VISIBLE);
	        		    }
	        		});
	    		}
	    	}
	    };
	    avatarThread.start();
		
	}        
	
	/**
	 * Parses the fight JSON, fills the header widgets, and replays each turn into mDataSource and
	 * the HP bars. Any exception while parsing, such as a missing key or a skill code with no
	 * string resource, stops the parse at that point and shows a generic error toast. Even then,
	 * the panels still animate in and the list is refreshed with whatever rows were already added.
	 */
	private void manageResponse(String response) {
		
		Revenge gEngine = (Revenge)getApplicationContext();
		// The logged-in user's id, 0 if not stored; it decides which side each turn belongs to.
		Integer user_id = (Integer)gEngine.getPreference("int", "user_id", 0);
				
		try {
			
			JSONObject responseObject = new JSONObject(response);				
			mWin = responseObject.getBoolean("Win");
			
			final JSONObject attProfile = responseObject.getJSONObject("AttProfile"); 
			final JSONObject defProfile = responseObject.getJSONObject("DefProfile");
			
			// Detailed information
			String attStr = responseObject.getString("AttStr");
			String attDex = responseObject.getString("AttDex");
			String attMnd = responseObject.getString("AttMnd");
			String attCon = responseObject.getString("AttCon");
			
			Boolean attTeam = responseObject.getBoolean("AttTeam");
			String attTeamLabel = "";
			if (attTeam) {
				attTeamLabel = "  (" + getString(R.string.team) + ")";
			}
			// Example: stats 10, 8, 5 and 12 with AttTeam true give "10  /  8  /  5  /  12
			// (Team)", using the team string.
			String attString = attStr + "  /  " + attDex + "  /  " + attMnd + "  /  " + attCon + attTeamLabel;
			
			String defStr = responseObject.getString("DefStr");
			String defDex = responseObject.getString("DefDex");
			String defMnd = responseObject.getString("DefMnd");
			String defCon = responseObject.getString("DefCon");
			String defString = defStr + "  /  " + defDex + "  /  " + defMnd + "  /  " + defCon;
			
			String attName = attProfile.getString("Name"); 
			String attClass = attProfile.getString("Class");                               				   							                              
			String attJob = attProfile.getString("Job");
			String attClan = attProfile.getString("ClanName");
			int attClanColor = Integer.parseInt(attProfile.getString("ClanColor"));                               
			
			Integer defId = defProfile.getInt("UserID");
			String defName = defProfile.getString("Name"); 
			String defClass = defProfile.getString("Class");                               				   							                              
			String defJob = defProfile.getString("Job");
			String defClan = defProfile.getString("ClanName");
			int defClanColor = Integer.parseInt(defProfile.getString("ClanColor"));
			
			// Fix for CPU characters
			if ((defId == 0) && (defName.isEmpty())) {
				
				defName = gEngine.getCPUBossName(mMulti);
				// Written back into defProfile so the turn rows below, which read names from the
				// profiles, show the boss name too.
				defProfile.put("Name", defName);
				
				// Integer.toHexString of the ARGB colour int supplies the digits after "#"; for an
				// opaque colour that is eight digits starting with "ff".
				String colorHexDef = "#" + Integer.toHexString(Revenge.getColor(this, R.color.clan_1));
				defClan = "1521";
				
				if (mMulti == 4) {
					colorHexDef = "#" + Integer.toHexString(Revenge.getColor(this, R.color.clan_1));
					defClan = "1521";
				}
				else if (mMulti == 5) {
					colorHexDef = "#" + Integer.toHexString(Revenge.getColor(this, R.color.clan_1));
					defClan = "1521";
				}
				else if (mMulti == 6) {
					colorHexDef = "#" + Integer.toHexString(Revenge.getColor(this, R.color.clan_2));
					defClan = "1173";
				}
				else if (mMulti == 7) {
					colorHexDef = "#" + Integer.toHexString(Revenge.getColor(this, R.color.clan_3));
					defClan = "1426";
				}
				else if (mMulti == 8) {
					colorHexDef = "#" + Integer.toHexString(Revenge.getColor(this, R.color.clan_4));
					defClan = "1049";
				}
				else if (mMulti == 9) {
					colorHexDef = "#" + Integer.toHexString(Revenge.getColor(this, R.color.clan_5));
					defClan = "1519";
				}
				
				// The hex string is turned back into the colour int that avatar2 receives.
				defClanColor = ColorUtils.adjustAlphaFromHex(colorHexDef, 255);
			}
			
			mAttName.setText(attName);
			mDefName.setText(defName);	
			mAttTextStats.setText(attString);
			mDefTextStats.setText(defString);
			
			// The turn loop subtracts each turn's damage from these values, so they are read as
			// the HP before the first turn.
			mAttHp = responseObject.getDouble("AttHp");
			mDefHp = responseObject.getDouble("DefHp");
			
			mAttMaxHp = responseObject.getInt("AttMaxHp");
	        mDefMaxHp = responseObject.getInt("DefMaxHp");
	        
			// Both calls return at once; the images appear later from their worker threads.
			avatar1(attClass, attJob, attClan, attClanColor);
			avatar2(defClass, defJob, defClan, defClanColor);
			
			// The bar maxima are set before the first updateHp so that progress maps onto the full
			// range.
			mAttProgressHP.setMax(mAttMaxHp);
			mDefProgressHP.setMax(mDefMaxHp);
			
			// Zero damage only renders the starting HP into the bars, texts and overlays.
			updateHp(0.0f, 0.0f);
			
			// Get turns array
			JSONArray populationArray = responseObject.getJSONArray("Turns"); 
			
			// Starts at -1 so the first turn always gets a header, unless its Num is -1.
			Integer lastId = -1;
			String packageName = getPackageName();
			// Walk through the Array.
			for (int i = 0; i < populationArray.length(); i++) {
				Turn item = new Turn();
				
				JSONObject obj = populationArray.getJSONObject(i);
				Integer oid = obj.getInt("Num");
				JSONObject skill = obj.getJSONObject("Skill");
				String skillCode = skill.getString("Code");
				// The skill code names a string resource. If none exists, getIdentifier returns 0
				// and getString throws, which lands in the catch block.
				String descr = getString(getResources().getIdentifier(skillCode, "string", packageName)); 
				String skillType = skill.getString("Type");
				// Type "P" is labelled with attack_p; any other type gets attack_m.
				if (skillType.equals("P")) {
					descr += " (" + getString(R.string.attack_p) + ")";
				}
				else {
					descr += " (" + getString(R.string.attack_m) + ")";
				}
				Integer attUserId = obj.getInt("UserID");
				Float dmg = Float.parseFloat(obj.getString("Damage"));
				Boolean special = obj.getBoolean("Special");
				
				// Turns acted by the stored user become "att" rows with attProfile as the actor;
				// all other turns are "def" rows with the names swapped.
				if (user_id.intValue() == attUserId.intValue()) {
					item.setTurn("att");
					item.setAttName(attProfile.getString("Name"));
					item.setDefName(defProfile.getString("Name"));
				}
				else {
					item.setTurn("def");
					item.setAttName(defProfile.getString("Name"));
					item.setDefName(attProfile.getString("Name"));
				}
 				
				item.setId(oid);
				item.setSkill(descr);
				// Non-positive damage stores no damage; Special marks CRIT when damage landed and
				// MISS otherwise.
				if (dmg > 0.0f) {
					item.setDmg(dmg);				
					if (special) {
						item.setSpecial("CRIT");
					}
				}
				else {
					if (special) {
						item.setSpecial("MISS");
					}					
				}
				// Add a turn header when the turn number changes
				if (!lastId.equals(oid)) {
					mDataSource.add(new Turn(getString(R.string.turn) + " " + oid)); 
				}
				mDataSource.add(item);
				// An "att" turn lowers the defender's HP and a "def" turn lowers the attacker's.
				if (item.getDmg() > 0.0f) {
					if (item.getTurn().equals("att")) {
						updateHp(0.0f, item.getDmg());						
					}
					else {
						updateHp(item.getDmg(), 0.0f);
					}
				}
				lastId = oid;
			}				
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
		}
		
		// Runs even after a parse error, so the panels always appear.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.move_bottom);
		anim.setDuration(1200L);        		    	
		mPanel1.startAnimation(anim);    		
		mPanel1.setVisibility(View.VISIBLE);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.move_top);
		anim.setDuration(1200L);        		    	
		mPanel2.startAnimation(anim);    		
		mPanel2.setVisibility(View.VISIBLE);
		
		Handler h = new Handler();
		// Rows were added without notifying the adapter; this refresh arrives once the 1200 ms
		// panel animations have run.
		h.postDelayed(new Runnable() {
		    @Override
			public void run() {
		    	mListView.getAdapter().notifyDataSetChanged();  
		    }
		}, 1200L);
	}
	
	/**
	 * Subtracts damage1 from the attacker's HP and damage2 from the defender's, clamps both at 0,
	 * and shows them cut to int on the bars and texts.
	 */
	private void updateHp(float damage1, float damage2) {
        mAttHp -= damage1;
        mDefHp -= damage2;
        
        if (mAttHp < 0) {
        	mAttHp = 0;
        }
        if (mDefHp < 0) {
        	mDefHp = 0;
        }
        
        mAttProgressHP.setProgress((int)mAttHp);
        mDefProgressHP.setProgress((int)mDefHp);

        mAttTextHP.setText((int)mAttHp + " / " + mAttMaxHp);
        mDefTextHP.setText((int)mDefHp + " / " + mDefMaxHp);
        
        // Overlay alpha is 0 at full HP and 0.5 at 0 HP; for example, 250 of 1000 HP gives 0.5 -
        // 0.25 / 2 = 0.375.
        float alpha1 = 0.5f - ((float)mAttHp / mAttMaxHp) / 2.0f;
        float alpha2 = 0.5f - ((float)mDefHp / mDefMaxHp) / 2.0f ;       
    	Revenge.setAlpha(mDmg1, alpha1);
        Revenge.setAlpha(mDmg2, alpha2);
	}	
	
	/**
	 * Returns the launching intent with RESULT_OK only for a win. Otherwise no result is set here,
	 * so the default RESULT_CANCELED applies unless one is set elsewhere.
	 */
	@Override
	public void finish() {	
	    Intent data = getIntent();		
		if (mWin) {
			setResult(RESULT_OK, data);
		}		
		// Finish activity
	    super.finish();		
	}
	
}
