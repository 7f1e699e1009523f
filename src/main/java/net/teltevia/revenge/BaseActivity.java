/*
 * Hosts the main game screen: a toolbar showing the player's avatar, clan logo and stats, a left
 * drawer that switches between a section list and an options list, and a right drawer used for
 * chat. onCreate wires the views, builds or restores both menu lists, then selects the starting
 * section. onNavigationDrawerItemSelected swaps the fragment in the container under the tag
 * "current", which getCurrentFragment and the keyboard hook later look up. mMenuState (0 for
 * sections, 1 for options) gates both section and option handling, and closing the left drawer
 * resets it to 0. Avatar and logo bitmaps are drawn on background threads and applied on the UI
 * thread; drawer and option handling cast this activity to MainActivity.
 */
package net.teltevia.revenge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Locale;

import net.teltevia.revenge.account.AccountActivity;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.building.BuildingFragment;
import net.teltevia.revenge.clan.ClanFragment;
import net.teltevia.revenge.craft.CraftFragment;
import net.teltevia.revenge.help.HelpFragment;
import net.teltevia.revenge.map.MapFragment;
import net.teltevia.revenge.navigation.ItemMenu;
import net.teltevia.revenge.navigation.ItemMenuAdapter;
import net.teltevia.revenge.player.PlayerFragment;
import net.teltevia.revenge.sell.SellFragment;
import net.teltevia.revenge.summary.SummaryFragment;
import net.teltevia.revenge.team.TeamFragment;
import net.teltevia.revenge.utils.CustomDialog;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.MathUtils;

public abstract class BaseActivity extends AdmobActivity {
	public static final int MAX_OPENED_APP = 3;
    @SuppressWarnings("unused")
	private static final String TAG = "BaseActivity";
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Index of the section currently shown, matching the order of mDataMenu; -1 means none yet,
	 * which onCreate turns into 0.
	 */
	private int mCurrentSelectedPosition = -1;
    /**
     * Last non-empty chat section given to setFlapRight; when the right drawer opens, "gang",
     * "gang_aff" and "city" are passed on and any other value falls back to "global".
     */
    private String mLastMsgSection;
	/**
	 * 0 shows the section list and 1 the options list; boxed, and set from saved state or to 0 in
	 * onCreate.
	 */
	private Integer mMenuState;
    
    /**
     * Fragments implement this to hide the soft keyboard; eventCloseKeyboard casts the current
     * fragment to it and swallows the cast failure when a fragment does not.
     */
    public interface NavigationDrawerCallbacks {
        void onCloseKeyboard();
    }

    /**
     * List index equals the position handed to onNavigationDrawerItemSelected (0 summary through 7
     * auction), so reordering entries also shifts the fixed indexes 1, 3 and 4 used by the map,
     * logo and avatar handlers.
     */
    private ArrayList<Parcelable> mDataMenu;
    /**
     * Positions 0 to 6 of this list map one-to-one onto the branches of selectOption.
     */
    private ArrayList<Parcelable> mDataOptionMenu;

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ListView mDrawerOptionList;
    private FrameLayout mDrawerLeft;
    private LinearLayout mDrawerRight;
    private TextView mFlapLeft;
	private TextView mFlapRight;

    private ImageView mAvatarView;
	private ImageView mLogoView;
    private TextView mNameView;
    private ImageView mArrow;
    /**
     * These open flags are snapshots refreshed only in onPrepareOptionsMenu, which the drawer
     * listener triggers on every open and close.
     */
    private boolean mDrawerOpenLeft;
    private boolean mDrawerOpenRight;
    private TextView mHpView;
    private TextView mMoneyView;
    private TextView mStaminaView;
	private ImageButton mChatBtnGang;
	private ImageButton mChatBtnAffGang;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mMenuState", mMenuState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        outState.putParcelableArrayList("mDataMenu", mDataMenu);
        outState.putParcelableArrayList("mDataOptionMenu", mDataOptionMenu);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        Logger.d("BaseActivity", "Create Navigation");
        
        // The application object supplies preferences and the bitmap helpers used throughout this
        // class.
        final Revenge gEngine = (Revenge) getApplicationContext();

        mAvatarView = (ImageView)findViewById(R.id.imgAccAvatar);
		mLogoView = (ImageView)findViewById(R.id.imgAccLogo);
        mChatBtnGang = (ImageButton)findViewById(R.id.btnGang);
		mChatBtnAffGang = (ImageButton)findViewById(R.id.btnAffGang);

        mHpView = (TextView)findViewById(R.id.textHP);
        mMoneyView = (TextView)findViewById(R.id.textMoney);
        mStaminaView = (TextView)findViewById(R.id.textSTA);
        mNameView = (TextView)findViewById(R.id.textAccViewName);
        TextView subjectView = (TextView)findViewById(R.id.textAccViewSubject);
        mArrow = (ImageView)findViewById(R.id.imgArrow);
        mFlapLeft = (TextView)findViewById(R.id.flapLeft);
		mFlapRight = (TextView)findViewById(R.id.flapRight);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLeft = (FrameLayout) findViewById(R.id.left_drawer);
		mDrawerRight = (LinearLayout) findViewById(R.id.right_drawer);
        mDrawerList = (ListView) findViewById(R.id.list_drawer);
        mDrawerOptionList = (ListView) findViewById(R.id.list_option_drawer);
        
        // Giving both drawers a click listener makes them clickable, so taps on empty drawer space
        // are consumed instead of reaching the content underneath.
        mDrawerLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});

		mDrawerRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
        
        initToolbar();
        initDrawerTogglerAndListener();

        String nName = gEngine.getPreference("string", "name", "").toString();
        String nSubject = gEngine.getPreference("string", "username", "").toString();
        mNameView.setText(nName);
        subjectView.setText(nSubject);
        
        // Avatar and logo finish on background threads, so their images may appear after onCreate
        // returns; the stats label is filled synchronously.
        updateAvatarToolaBar();
        updateLogoToolaBar();
        updateLabelToolaBar();
        
		// On recreation the lists come from the bundle; otherwise both menus are built fresh with
		// the section list visible and nothing selected.
		if (savedInstanceState != null) {
			mMenuState = savedInstanceState.getInt("mMenuState");
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mDataMenu = savedInstanceState.getParcelableArrayList("mDataMenu");
            mDataOptionMenu = savedInstanceState.getParcelableArrayList("mDataOptionMenu");
		} else {
			mMenuState = 0;
			mCurrentSelectedPosition = -1;
		
			// Menu
			mDataMenu = new ArrayList<Parcelable>();
            mDataMenu.add(new ItemMenu(R.drawable.menu_item10, getString(R.string.summary), getString(R.string.summary_descr)));
			mDataMenu.add(new ItemMenu(R.drawable.menu_item9, getString(R.string.city_map), getString(R.string.city_descr)));
            mDataMenu.add(new ItemMenu(R.drawable.menu_item17, getString(R.string.building), getString(R.string.building_descr)));
			mDataMenu.add(new ItemMenu(R.drawable.menu_item4, getString(R.string.clan), getString(R.string.clan_descr)));
			mDataMenu.add(new ItemMenu(R.drawable.menu_item5, getString(R.string.stats), getString(R.string.stats_descr)));
            mDataMenu.add(new ItemMenu(R.drawable.menu_item11, getString(R.string.team), getString(R.string.team_descr)));
			mDataMenu.add(new ItemMenu(R.drawable.menu_item6, getString(R.string.craft), getString(R.string.craft_descr)));
			mDataMenu.add(new ItemMenu(R.drawable.menu_item8, getString(R.string.auction), getString(R.string.auction_descr)));
		
			mDataOptionMenu = new ArrayList<Parcelable>();
			mDataOptionMenu.add(new ItemMenu(R.drawable.ic_account_circle_white_48dp, getString(R.string.account), ""));
			mDataOptionMenu.add(new ItemMenu(R.drawable.ic_grade_white_48dp, getString(R.string.action_vote), ""));
            mDataOptionMenu.add(new ItemMenu(R.drawable.ic_share_white_48dp, getString(R.string.action_share), ""));
            mDataOptionMenu.add(new ItemMenu(R.drawable.ic_group_white_48dp, getString(R.string.action_community), ""));
            mDataOptionMenu.add(new ItemMenu(R.drawable.ic_headset_mic_white_48dp, getString(R.string.action_email), ""));
            mDataOptionMenu.add(new ItemMenu(R.drawable.ic_assignment_white_48dp, getString(R.string.action_credits), ""));
            mDataOptionMenu.add(new ItemMenu(R.drawable.ic_exit_to_app_white_48dp, getString(R.string.logout), ""));
		}

        ItemMenuAdapter adapter = new ItemMenuAdapter(this, android.R.layout.simple_list_item_1, mDataMenu, R.color.red);
		mDrawerList.setAdapter(adapter);
	      
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position, true);
			}
		});
        
		ItemMenuAdapter adapter2 = new ItemMenuAdapter(this, android.R.layout.simple_list_item_1, mDataOptionMenu, R.color.dark_gray3);
		mDrawerOptionList.setAdapter(adapter2);
        
		// Set the list's click listener
		mDrawerOptionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectOption(position);
			}
		});
        
		FrameLayout accManager = (FrameLayout)findViewById(R.id.accountManager);
		accManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// Pre-increment then modulo 2 toggles the mode: 0 becomes 1, and 1 becomes 2 % 2 =
            	// 0.
            	mMenuState = (++mMenuState) % 2;
            	changeMenu();
            }
        });
        
		// The avatar jumps to position 4 (PlayerFragment) and the logo to position 3
		// (ClanFragment); with fromHelp false nothing is replaced when that section is already
		// shown, or while the options list is visible.
		mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mDrawerList != null) {
    	    		mDrawerList.setItemChecked(4, true);
                }
    			onNavigationDrawerItemSelected(4, false);
            }
        });
        
        mLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mDrawerList != null) {
    	    		mDrawerList.setItemChecked(3, true);
                }
    			onNavigationDrawerItemSelected(3, false);
            }
        });
      
        // Launch counter kept in preferences; it grows on every onCreate, including recreation
        // after a configuration change.
        int countOpened = (Integer)gEngine.getPreference("int", "count_opened", 0);
    	gEngine.setPreference("int", "count_opened", countOpened + 1);
        
        // Applies the restored or initial mode to the arrow and list visibility before a section
        // is chosen.
        changeMenu();

        int positionToSelect = mCurrentSelectedPosition;
        if (positionToSelect == -1) {
        	positionToSelect = 0;
        }
        
        // On recreation mCurrentSelectedPosition already equals positionToSelect, so
        // onNavigationDrawerItemSelected replaces nothing and the fragment restored by the
        // FragmentManager stays; on a fresh start, -1 becomes 0 and the summary is loaded.
        mDrawerList.setItemChecked(positionToSelect, true);
        selectItem(positionToSelect, false);
    }

    /**
     * Hides the title and up arrow; the drawer toggle supplies the navigation icon instead.
     */
    private void initToolbar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

	/**
	 * Swaps the left flap background between its on and off drawables; does nothing when the
	 * layout lacks the flap.
	 */
	protected void setFlapLeft(boolean visible) {
        if (mFlapLeft != null) {
            if (visible) {
                mFlapLeft.setBackgroundResource(R.drawable.menu_left_on);
            } else {
            	mFlapLeft.setBackgroundResource(R.drawable.menu_left_off);
            }
        }
	}
	
	/**
	 * The section is recorded even when visible is false, and null or empty strings never
	 * overwrite it. The on image is shown only while the last snapshot says the right drawer is
	 * closed.
	 */
	protected void setFlapRight(boolean visible, String gangOrCity) {
		if ((gangOrCity != null) && !gangOrCity.isEmpty()){
			mLastMsgSection = gangOrCity;
		}
		if (mFlapRight != null) {
            if (visible && (!mDrawerOpenRight)) {
                mFlapRight.setBackgroundResource(R.drawable.menu_right_on);
            } else {
            	mFlapRight.setBackgroundResource(R.drawable.menu_right_off);
            }
        }
	}

    private void initDrawerTogglerAndListener() {
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Closing the left drawer returns it to the section list for the next opening;
                // closing any other drawer closes the chat section.
                if (drawerView == mDrawerLeft) {
                    mMenuState = 0;
                    changeMenu();
                } else {
                	((MainActivity)BaseActivity.this).closeChatSection();
                }
                supportInvalidateOptionsMenu();
            }
            
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening the right drawer selects the remembered chat section, then turns the
                // flap off; the empty string keeps mLastMsgSection unchanged.
                if (drawerView == mDrawerRight) {
	                if ((mLastMsgSection != null) && !mLastMsgSection.isEmpty() && mLastMsgSection.equals("gang")) {
	                	((MainActivity)BaseActivity.this).changeChatSection("gang");
	                } else if ((mLastMsgSection != null) && !mLastMsgSection.isEmpty() && mLastMsgSection.equals("gang_aff")) {
	                	((MainActivity)BaseActivity.this).changeChatSection("gang_aff");
	                } else if ((mLastMsgSection != null) && !mLastMsgSection.isEmpty() && mLastMsgSection.equals("city")) {
	                	((MainActivity)BaseActivity.this).changeChatSection("city");
	                } else {
	                	((MainActivity)BaseActivity.this).changeChatSection("global");
	                }
                	setFlapRight(false, "");
                }
                // Invalidating the options menu runs onPrepareOptionsMenu, which refreshes the
                // open flags and hides the keyboard.
                supportInvalidateOptionsMenu();
            }
            
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            	// Only the left drawer forwards slides to the toggle, so the toolbar icon animates
            	// for that drawer alone.
            	if (drawerView == mDrawerLeft) {
            		super.onDrawerSlide(drawerView, slideOffset);
            	}
            }
        };
        
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerOpenLeft = mDrawerLayout.isDrawerOpen(mDrawerLeft);
        mDrawerOpenRight = mDrawerLayout.isDrawerOpen(mDrawerRight);
        eventCloseKeyboard();
        return super.onPrepareOptionsMenu(menu);
    }
         
	/**
	 * Reads the snapshot flags, so it reflects the state at the last options-menu preparation.
	 */
	public boolean isDrawerOpen() {
		return (mDrawerOpenLeft || mDrawerOpenRight);
	}
	
	public void closeDrawerLeft() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerLeft);
		}
	}
	
	public void closeDrawerRight() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerRight);
		}
	}
	
    /**
     * Shows exactly one of the two lists and flips the arrow to match the mode.
     */
    private void changeMenu() {
		if (mMenuState == 0) {
			mArrow.setImageResource(R.drawable.ic_arrow_drop_down_white_48dp);
			mDrawerList.setVisibility(View.VISIBLE);
			mDrawerOptionList.setVisibility(View.GONE);
		} else {
			mArrow.setImageResource(R.drawable.ic_arrow_drop_up_white_48dp);
			mDrawerList.setVisibility(View.GONE);
			mDrawerOptionList.setVisibility(View.VISIBLE);
		}
	}
	
    // Opens the selected navigation entry while the main menu is shown
    private void selectItem(int position, boolean closeDrawer) {
		// Does nothing in options mode, which also covers the call made from onCreate when the
		// restored mode is 1.
		if (mMenuState == 0) {
			if (closeDrawer) {
				closeDrawerLeft();
			}
    		onNavigationDrawerItemSelected(position, false);
	    }
	}
    
    /**
     * When the map section is already shown, re-centers only if the current fragment really is a
     * MapFragment (position 1 may hold the HelpFragment); otherwise it switches to position 1
     * without using the flag. The right drawer closes in both cases.
     */
    protected void goToMapUserPos(boolean centerByUserLocation) {
    	if (mCurrentSelectedPosition == 1) {
    		Fragment currentFrag = getCurrentFragment();
            if ((currentFrag != null) && (currentFrag instanceof MapFragment)){
            	((MapFragment)currentFrag).centerByUserLocation(centerByUserLocation);
            }
    	} else {
	    	if (mDrawerList != null) {
	    		mDrawerList.setItemChecked(1, true);
	        }
	        
			onNavigationDrawerItemSelected(1, false);
    	}
		closeDrawerRight();
	}
    
    /**
     * Unlike goToMapUserPos, it neither re-centers nor closes a drawer.
     */
    public void goToMap() {
    	if (mCurrentSelectedPosition != 1) {
	    	if (mDrawerList != null) {
	    		mDrawerList.setItemChecked(1, true);
	        }
	        
			onNavigationDrawerItemSelected(1, false);
    	} 
	}

    /**
     * Replaces the content fragment only in section mode and only when the position changes,
     * unless fromHelp forces a reload of the same position. Each fragment receives position + 1.
     */
    public void onNavigationDrawerItemSelected(int position, boolean fromHelp) {
    	if (mMenuState == 0) {
			if ((mCurrentSelectedPosition != position) || fromHelp) {
				mCurrentSelectedPosition = position;
			
				Fragment fragment = null;
		        FragmentManager fragmentManager = getSupportFragmentManager();
		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        final Revenge gEngine = (Revenge)getApplicationContext();
		        // Per-section help counter; for position 1 the key is "count_help_opened_1", and a
		        // stored value of 0 or less shows HelpFragment instead of MapFragment.
		        String countOpenedKey = "count_help_opened_" + position;
		        boolean tutorialInHelp = ((Integer)gEngine.getPreference("int", countOpenedKey, 0)) <= 0;

		        if (mCurrentSelectedPosition == 0) {
		        	fragment = SummaryFragment.newInstance(position + 1);
		        } else if (mCurrentSelectedPosition == 1) {
		        	fragment = (tutorialInHelp) ? HelpFragment.newInstance(position + 1) : MapFragment.newInstance(position + 1);
		        } else if (mCurrentSelectedPosition == 2) {
		        	fragment = BuildingFragment.newInstance(position + 1);
		        } else if (mCurrentSelectedPosition == 3) {
		            fragment = ClanFragment.newInstance(position + 1);
		        } else if (mCurrentSelectedPosition == 4) {
		            fragment = PlayerFragment.newInstance(position + 1);
		        } else if (mCurrentSelectedPosition == 5) {
		            fragment = TeamFragment.newInstance(position + 1);
				} else if (mCurrentSelectedPosition == 6) {
		            fragment = CraftFragment.newInstance(position + 1);
				} else if (mCurrentSelectedPosition == 7) {
		            fragment = SellFragment.newInstance(position + 1);
		        }
		
		        // The "current" tag lets getCurrentFragment find this fragment later; the commit
		        // runs asynchronously, so the fragment is not attached on return.
		        fragmentTransaction.replace(R.id.container, fragment, "current").commit();
			}
    	}
    }
    
	/**
	 * Acts only when this activity is a MainActivity and the options list is visible.
	 */
	private void selectOption(int position) {
		final MainActivity mainActivity = (this instanceof MainActivity) ? (MainActivity) this : null;
	
        if ((mainActivity != null) && (mMenuState == 1)) {
			final Revenge gEngine = (Revenge)getApplicationContext();
			if (position == 0) {
				startActivity(new Intent(mainActivity, AccountActivity.class));
			} else if (position == 1) {
				closeDrawerLeft();
				gEngine.launchMarket(this);
			} else if (position == 2) {
				CustomDialog.alertYesNo(mainActivity, getString(R.string.title_picciotti), 
						getString(R.string.sugg_share), new DialogUtils.OnAlertDialogListener() {
					@Override
	                public void onOk(String result) {
						closeDrawerLeft();
						gEngine.shareApp(BaseActivity.this);
	                }
					@Override
	                public void onCancel(String result) {
	                }
	            }).show();
			} else if (position == 3) {
				closeDrawerLeft();
	            mainActivity.launchCommunity();
			} else if (position == 4) {
				// When the default language code is "hi", the support option does nothing;
				// otherwise a confirmation leads to an email chooser.
				String lang = Locale.getDefault().getLanguage();
			    if (!lang.toLowerCase().equals("hi")) {
					DialogUtils.alertYesNo(this, getString(R.string.action_email), 
		    				getString(R.string.alert_support), new DialogUtils.OnAlertDialogListener() {
						@Override
		                public void onOk(String result) {
		                	gEngine.trackEvent("base", "support", "");
		                	closeDrawerLeft();
		    				Intent i = gEngine.createIntentSendGmail();
		    				startActivity(Intent.createChooser(i, getString(R.string.action_email2)));
		                }
						@Override
		                public void onCancel(String result) {
		                }
		            }).show();
			    }
			} else if (position == 5) {
				// Credits dialog titled with the build version reported by the application.
				CustomDialog.alert(mainActivity, 
						String.format("RoG ver. %s", gEngine.getBuildVersion()), 
						getString(R.string.credits, "Sam Example", "developer@mail.example")).show(); 
			} else if (position == 6) {
	            // The logout entry finishes the activity.
	            mainActivity.finish();
			}
		}
	}
	
	/**
	 * The clan index is stored as a string and parsed here, throwing NumberFormatException if it
	 * is not numeric. The bitmap is drawn off the UI thread and applied on it; which chat button
	 * also gets the logo depends on iAmBossOfOnlyMyClan. The synchronized lock covers only the
	 * setup, not the thread's work.
	 */
	public synchronized void updateLogoToolaBar() {
		final Revenge gEngine = (Revenge)getApplicationContext();
		Logger.d("BaseActivity", "update logo toolbar");
        final int listItemIndex = Integer.parseInt((String)gEngine.getPreference("string", "clan_name", "1"));
        final Integer colorIndex = (Integer)gEngine.getPreference("int", "clan_color", -1);
        
        new Thread() {
            public void run() {
				final Bitmap img1 = gEngine.drawLogoForRow(listItemIndex, colorIndex);
				if (img1 != null) {
					runOnUiThread(new Runnable() { 
	                    @Override
	                    public void run() {
	    					mLogoView.setImageBitmap(img1);
	                    	if (gEngine.iAmBossOfOnlyMyClan()) {
	                    		mChatBtnGang.setImageBitmap(img1);
	                    	} else {
	                    		mChatBtnAffGang.setImageBitmap(img1);
	                    	}
	                    }
					});
				}
			}
	    }.start();
	}
	
	/**
	 * Reads the "class" and "job" preferences on the caller's thread, then resolves and draws the
	 * avatar in the background; a null bitmap leaves the current image in place.
	 */
	public synchronized void updateAvatarToolaBar() {
		final Revenge gEngine = (Revenge)getApplicationContext();
		Logger.d("BaseActivity", "update avatar toolbar");
        final String mMyCharType = (String)gEngine.getPreference("string", "class", "");
        final String mMyCharSex = (String)gEngine.getPreference("string", "job", "");
        
        new Thread() {
            public void run() {
                String sResId = gEngine.getMyAvatarRes("logo", mMyCharType, mMyCharSex);
                final Bitmap img1 = gEngine.drawAvatarBitmapByRes(sResId, false);
				if (img1 != null) 
				runOnUiThread(new Runnable() {
					@Override
                    public void run() {
    					mAvatarView.setImageBitmap(img1);
                    }
				});
			}
	    }.start();
	}
	
    /**
     * Sets view text directly, so it must run on the UI thread. HP appears only when the cached
     * maximum is above 0, with the current value passed through fixedHpFromMaxHp; money strips the
     * "$ " prefix from both formatted amounts.
     */
    public synchronized void updateLabelToolaBar() {
		final Revenge gEngine = (Revenge)getApplicationContext();
		Logger.d("BaseActivity", "update label toolbar");
		Integer mHpMax = (Integer)gEngine.getPreference("int", "cache_max_hp", 0);
		if ((mHpMax != null) && (mHpMax > 0)) {
			Integer mHpCur = gEngine.fixedHpFromMaxHp((Integer)gEngine.getPreference("int", "hp", 0), mHpMax);
			mHpView.setText(mHpCur + " / " + mHpMax);
		}

		Float mMoneyCur = (Float)gEngine.getPreference("float", "money", 0F);
		Integer mMoneyMax = (Integer)gEngine.getPreference("int", "max_money", 0);
		mMoneyView.setText(MathUtils.formatUSACurrency(mMoneyCur).replace("$ ", "") + " / " + MathUtils.formatUSACurrency((float)mMoneyMax).replace("$ ", ""));
		
		Integer mStCur = (Integer)gEngine.getPreference("int", "stamina", 0);
		mStaminaView.setText(String.valueOf(mStCur));
	}
	
    public synchronized void setNameUser(String name) {
		mNameView.setText(name);
	}
    
    /**
     * Returns whatever fragment was last committed with the "current" tag, or null before the
     * first commit.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag("current");
    }
    
    /**
     * Two separate try blocks, so a failing fragment callback does not stop the activity's own
     * onCloseKeyboard from running.
     */
    private void eventCloseKeyboard() {
        try {
        	NavigationDrawerCallbacks callback = (NavigationDrawerCallbacks) getCurrentFragment();
            if (callback != null) {
              callback.onCloseKeyboard();
            }
        } catch (Exception ignored) { }
        try {
        	if (this instanceof MainActivity) {
        		((MainActivity) this).onCloseKeyboard();
        	}
        } catch (Exception ignored) { }
    }
}
