/*
 * Runs the sign-in screen: form login or registration, Google sign-in and password reset, each
 * sent as a POST to the host stored in the "server" preference. A good login reply is written into
 * preferences by saveJsonInfo and into game tables by saveData on a worker thread. The reply's
 * Method then decides the next step: "login" asks gEngine.requestProfileInfo(), whose listener set
 * in onResume opens MainActivity or WizardMainActivity; any other value opens the wizard at once.
 * Stored credentials start an automatic login in onCreate, and the google_login flag restarts
 * Google sign-in in onConnected. Buttons check network, location and permissions first, and a
 * permission answer resumes the same action.
 */
package net.teltevia.revenge.login;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.Logger;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.database.ManagerProvider;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.FontButton;
import net.teltevia.revenge.utils.FontTextView;
import net.lanrelor.pmlib.net.NetworkUtils;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.DateUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.PmUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as both connection callbacks when mGoogleApiClient is built, so onConnected,
 * onConnectionSuspended and onConnectionFailed below receive that client's events.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {
	/**
	 * Overlay shown while a request or profile fetch is pending. Every response and failure path
	 * hides it again, so a new path must do the same or the screen stays blocked.
	 */
	private FrameLayout actInd;
	private static final String TAG = "LoginActivity";
	private static final String GOOGLE = "google";
	/**
	 * The two request codes tell onRequestPermissionsResult which action to resume once the user
	 * grants access: the form login or registration (LOG) or Google sign-in (GOOGLE).
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_LOG = 1;
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_GOOGLE = 2;
	/**
	 * Matches the sign-in activity result in onActivityResult. Other request codes are ignored
	 * there.
	 */
	private static final int RC_GET_TOKEN = 9002;
	private EditText mUsername, mPassword, mConfirmPassword;
	private Button mDeviceIdBtn;
	private FontTextView mTitleView, mTitleSwitch, mResetPassBtn;
	private ImageView mLogo, mActionHelp;
	private LinearLayout mCmd;
	/**
	 * Built once in configGoogleApiClient, connected in onResume when not yet connected, and
	 * disconnected in onDestroy.
	 */
	private GoogleApiClient mGoogleApiClient;
	private FontButton mGoogleSignIn, mLoginBtn, mBtnSwitch;

	/**
	 * Deletes depth first, children before the directory itself. It returns false at the first
	 * child that cannot be removed and leaves the remaining entries in place. A plain file skips
	 * the loop and is deleted directly, and null returns false.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String aChildren : children) {
				boolean success = deleteDir(new File(dir, aChildren));
				if (!success) {
					return false;
				}
			}
		}

		// Runs only once every child is gone. A non-empty directory cannot be deleted.
		return dir != null && dir.delete();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		// onCreate checks only that savedInstanceState is non-null, so this entry makes any
		// recreated screen show the form instead of starting an automatic login.
		savedInstanceState.putBoolean("exists", true);
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		// Reconnects each time the screen comes back. If google_login is set, onConnected then
		// reopens Google sign-in.
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}

		final Revenge gEngine = (Revenge) getApplicationContext();
		// Every return to this screen drops cached data and resets the mock flag and both notice
		// preferences, so only the next login reply can fill them again.
		gEngine.clearCacheData();
		resetLogoActInd(false);
		gEngine.setPreference("bool", "mock", false);
		gEngine.setPreference("string", "notice", "");
		gEngine.setPreference("string", "notice_date", "");
		// Clearing before setting keeps a single listener for this activity, even though onResume
		// runs many times.
		gEngine.clearOnProfileUpdateListener(this);
		// The login paths call gEngine.requestProfileInfo() and leave the overlay up, and both
		// callbacks here hide it. Only this listener moves the user on after a "login" Method
		// reply.
		gEngine.setOnProfileUpdateListener(this, new IProfileUpdate.OnProfileUpdateListener() {
			@Override
			public void onResponse(Integer nversion, String msg, String userid, String key) {
				actInd.setVisibility(View.GONE);
				// The checks run in this order: a newer server version blocks entry, then mock
				// location blocks entry, and only then does navigation happen. Example: nversion 5
				// against a local server version of 4 shows the form and a version alert that
				// carries msg.
				if (nversion > gEngine.getServerVersion()) {
					setCmdVisibility(true);
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_version_error, msg)).show();
				} else if (gEngine.isMockLocationEnabled()) {
					setCmdVisibility(true);
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_mock_error)).show();
				} else {
					// The user goes to MainActivity only when both userid and key are non-empty.
					// Otherwise the wizard opens.
					if (!userid.isEmpty() && !key.isEmpty())
						mainActivity();
					else
						wizardActivity();
				}
			}

			@Override
			public void onFail() {
				setCmdVisibility(true);
				actInd.setVisibility(View.GONE);
				Toast.makeText(LoginActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
			}
		});

		// back_main is used once: the form is shown and the flag is reset, so a later resume keeps
		// the logo view.
		if ((Boolean) gEngine.getPreference("bool", "back_main", false)) {
			setCmdVisibility(true);
			gEngine.setPreference("bool", "back_main", false);
		}

		// In login mode the fields are refilled from the stored credentials. In registration mode,
		// what switchPanel left in them stays.
		if (!isReg()) {
			String username = (String) gEngine.getPreference("string", "username", "");
			String password = (String) gEngine.getPreference("string", "password", "");
			mUsername.setText(username);
			mPassword.setText(password);
		}
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Disconnects only a connected client, which matches the connect call in onResume.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}

	/**
	 * True when the stored username and password are both non-empty, or when google_login is set.
	 * Example: a username with an empty password and google_login false gives false, so the form
	 * is shown.
	 */
	private boolean existsAcccess() {
		final Revenge gEngine = (Revenge) getApplicationContext();
		String username = (String) gEngine.getPreference("string", "username", "");
		String password = (String) gEngine.getPreference("string", "password", "");
		Boolean google_login = (Boolean) gEngine.getPreference("bool", "google_login", false);
		return (username.length() > 0 && password.length() > 0) || google_login;
	}

	/**
	 * Acts only on API 23 and newer. getListPermissions returns two lists: index 0 holds names to
	 * explain in a dialog, and index 1 holds those to request. If nothing needs requesting, the
	 * method does nothing and the click ends without a login. The id comes back in
	 * onRequestPermissionsResult.
	 */
	private void showPermissions(int id) {
		if (!PmUtils.preMAPI23()) {
			final Revenge gEngine = (Revenge) getApplicationContext();
			List<String>[] data = gEngine.getListPermissions(this);
			List<String> listPermissionsNeeded = data[0];
			List<String> listPermissionsToRequest = data[1];
			if (listPermissionsToRequest.size() > 0) {
				if (listPermissionsNeeded.size() > 0) {
					dialogNeedPermissions(listPermissionsNeeded, listPermissionsToRequest, id);
				} else {
					ActivityCompat.requestPermissions(this,
							listPermissionsToRequest.toArray(new String[listPermissionsToRequest.size()]), id);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MobileAds.initialize(this);
		AppLovinSdk.initializeSdk(this);

		final Revenge gEngine = (Revenge) getApplicationContext();
		actInd = (FrameLayout) findViewById(R.id.overLayer);
		mTitleView = (FontTextView) findViewById(R.id.title);
		mLogo = (ImageView) findViewById(R.id.imgLogo);
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		// Both password fields mask their characters. The confirm field is visible only in
		// registration mode.
		mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mConfirmPassword = (EditText) findViewById(R.id.confitm_password);
		mConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mCmd = (LinearLayout) findViewById(R.id.cmd);

		mGoogleSignIn = (FontButton) findViewById(R.id.btnLoginGoogle);
		mLoginBtn = (FontButton) findViewById(R.id.btnLogin);
		mResetPassBtn = (FontTextView) findViewById(R.id.btnResetPass);

		mTitleSwitch = (FontTextView) findViewById(R.id.titleSwitch);
		mBtnSwitch = (FontButton) findViewById(R.id.btnSwitch);
		mBtnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();
				switchPanel();
			}
		});

		mActionHelp = (ImageView) findViewById(R.id.actionHelp);
		mActionHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help dialog opens only when the default language code is not "hi". For "hi"
				// a tap does nothing.
				if (!Locale.getDefault().getLanguage().toLowerCase().equals("hi")) {
					DialogUtils.alertYesNo(LoginActivity.this, getString(R.string.action_email),
							getString(R.string.alert_support), new DialogUtils.OnAlertDialogListener() {
								@Override
								public void onOk(String strResult) {
									gEngine.trackEvent("login", "support", "");
									// On confirm, the tap is tracked and a chooser opens for the
									// email intent built by gEngine.
									Intent email = gEngine.createIntentSendGmail();
									startActivity(Intent.createChooser(email, getString(R.string.action_email2)));
								}

								@Override
								public void onCancel(String strResult) {
								}
							}).show();
				}
			}
		});
		Button appVersion = (Button) findViewById(R.id.btnVersion);
		mDeviceIdBtn = (Button) findViewById(R.id.btnDeviceID);

		// When stored access exists, the screen starts in logo mode with the form hidden, because
		// an automatic login follows below or through onConnected.
		if (existsAcccess()) {
			setCmdVisibility(false);
		}

		// Shows this package's version name on the version button. The NameNotFoundException case
		// leaves the button's layout text.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		// Tapping the version button shows the device ID on the second button.
		appVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();

				String deviceID = gEngine.getDeviceID();
				mDeviceIdBtn.setText(deviceID);
			}
		});

		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();

				// Checks run in a fixed order: network, location enabled (called with argument 2),
				// location permission, storage permission. The first failure stops the click. Only
				// when all pass does the click register or log in, as isReg decides.
				if (!NetworkUtils.isNetworkOnline(LoginActivity.this)) {
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_internet_error)).show();
				} else if (!NetworkUtils.isLocationEnable(LoginActivity.this, 2)) {
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_location_error)).show();
				} else if (!gEngine.checkPermissionLocation()) {
					showPermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_LOG);
				} else if (!gEngine.checkPermissionStorage()) {
					showPermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_LOG);
				} else if (isReg()) {
					requestReg(mUsername.getText().toString(), mPassword.getText().toString(),
							mConfirmPassword.getText().toString());
				} else {
					requestLogin( mUsername.getText().toString(), mPassword.getText().toString());
				}
			}
		});

		mResetPassBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();

				if (!NetworkUtils.isNetworkOnline(LoginActivity.this)) {
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_internet_error)).show();
				} else {
					// The reset dialog starts with the stored username. The address typed in the
					// dialog is what gets sent.
					final String username = (String) gEngine.getPreference("string", "username", "");
					CustomDialog.alertDialogResetPass(LoginActivity.this, username,
							new CustomDialog.OnAlertDialogCustomListener() {
								@Override
								public void onOk(String email, String s2, String s3) {
									requestResetPass(email);
								}

								@Override
								public void onCancel(String email, String s2, String s3) {
								}
							}).show();
				}
			}
		});

		mGoogleSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();
				// Runs the same checks in the same order as the login button, but ends with Google
				// sign-in and resumes through the GOOGLE request code.
				if (!NetworkUtils.isNetworkOnline(LoginActivity.this)) {
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_internet_error)).show();
				} else if (!NetworkUtils.isLocationEnable(LoginActivity.this, 2)) {
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_location_error)).show();
				} else if (!gEngine.checkPermissionLocation()) {
					showPermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_GOOGLE);
				} else if (!gEngine.checkPermissionStorage()) {
					showPermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_GOOGLE);
				} else {
					getIdTokenGoogle();
				}
			}
		});

		// Restore the state
		if (savedInstanceState != null) {
			// A recreated screen shows the form and skips the automatic login.
			setCmdVisibility(true);
		} else {
			// Check for previous account
			if (existsAcccess()) {
				// Only a stored password starts a login here. Google-only access, where
				// google_login is set and the password is empty, keeps the logo view and waits for
				// onConnected to reopen sign-in.
				String username = (String) gEngine.getPreference("string", "username", "");
				String password = (String) gEngine.getPreference("string", "password", "");

				if (username.length() > 0 && password.length() > 0) {
					requestLogin(username, password);
				}
			} else {
				setCmdVisibility(true);
			}
		}

		// Built last. The connect call comes from onResume, which runs after onCreate.
		configGoogleApiClient();
	}

	/**
	 * The mode is read from the switch button's label. When it reads R.string.login the screen is
	 * in registration mode, because the button then offers the way back to login. switchPanel is
	 * the only place that changes this label.
	 */
	private boolean isReg() {
		return mBtnSwitch.getText().toString().equals(getString(R.string.login));
	}

	/**
	 * Toggles the title, the button texts, the reset link, the confirm field and the button
	 * colours. Going to registration blanks all three fields, and coming back to login restores
	 * the stored credentials.
	 */
	private void switchPanel() {
		if (!isReg()) {
			mTitleView.setText(getString(R.string.regist_rog));
			mLoginBtn.setText(getString(R.string.regist));

			mTitleSwitch.setText(getString(R.string.is_reg));
			mBtnSwitch.setText(getString(R.string.login));

			mResetPassBtn.setVisibility(View.GONE);
			mConfirmPassword.setVisibility(View.VISIBLE);

			mLoginBtn.setBackgroundResource(R.drawable.selector_button_style_red);
			mGoogleSignIn.setBackgroundResource(R.drawable.selector_button_style_red);
			mUsername.setText("");
			mPassword.setText("");
			mConfirmPassword.setText("");
		} else {
			mTitleView.setText(getString(R.string.login_rog));
			mLoginBtn.setText(getString(R.string.login));

			mTitleSwitch.setText(getString(R.string.not_reg));
			mBtnSwitch.setText(getString(R.string.regist));

			mResetPassBtn.setVisibility(View.VISIBLE);
			mConfirmPassword.setVisibility(View.GONE);

			mLoginBtn.setBackgroundResource(R.drawable.selector_button_style_blue);
			mGoogleSignIn.setBackgroundResource(R.drawable.selector_button_style_blue);

			final Revenge gEngine = (Revenge) getApplicationContext();
			String username = (String) gEngine.getPreference("string", "username", "");
			String password = (String) gEngine.getPreference("string", "password", "");
			mUsername.setText(username);
			mPassword.setText(password);
			mConfirmPassword.setText("");
		}
	}

	/**
	 * Builds the client only once. The client ID resource is looked up by name as "api_auth_" plus
	 * the R.string.build value; for example, a build value "x" reads api_auth_x. Email and an ID
	 * token for that client ID are requested.
	 */
	private void configGoogleApiClient() {
		if (mGoogleApiClient == null) {
			final Revenge gEngine = (Revenge) getApplicationContext();
			int resId = gEngine.getResourceString("api_auth_" + getString(R.string.build));
			Logger.d(TAG, "api_auth: " + getString(resId));

			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail().requestIdToken(getString(resId)).build();
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_GET_TOKEN) {
			// Only results with RC_GET_TOKEN reach the sign-in handler.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
	}

	/**
	 * A success with an account sends its ID token to the server through requestSocial. A success
	 * without an account shows the generic error, and a failure shows the account error.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		final Revenge gEngine = (Revenge) getApplicationContext();

		boolean isSuccess = result.isSuccess();
		Logger.d(TAG, "handleSignInResult: " + isSuccess);

		if (isSuccess) {
			GoogleSignInAccount acct = result.getSignInAccount();
			if (acct != null) {
				String token = acct.getIdToken();
				Logger.d(TAG, "idToken Google received");
				// The flag is set before the server answers, and the failure paths of
				// requestSocial leave it set. onConnected will therefore reopen sign-in on the
				// next connect.
				gEngine.setPreference("bool", "google_login", true);
				requestSocial(token, GOOGLE);
			} else {
				Toast.makeText(this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.alert_account_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the Google sign-in screen. Its result comes back to onActivityResult under
	 * RC_GET_TOKEN.
	 */
	private void getIdTokenGoogle() {
		final Revenge gEngine = (Revenge) getApplicationContext();
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_GET_TOKEN);
	}

	/**
	 * Builds the message as permissions_message followed by the names joined with ", " and a final
	 * "."; for example, [A, B] gives "<message> A, B.". get(0) relies on the caller having checked
	 * that the list is non-empty.
	 */
	private void dialogNeedPermissions(List<String> listPermissionsNeeded,
									   final List<String> listPermissionsToRequest, final int id) {
		String message = getString(R.string.permissions_message) + " " + listPermissionsNeeded.get(0);
		for (int i = 1; i < listPermissionsNeeded.size(); i++)
			message = message + ", " + listPermissionsNeeded.get(i);
		message = message + ".";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.permissions));
		// The dialog cannot be cancelled, so the user must pick either settings or OK.
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String packageName = getPackageName();
						try {
							// Opens this app's details page. If no activity handles that, it falls
							// back to the general app list.
							final Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
							i.setData(Uri.parse("package:" + packageName));
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							final Intent i = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
							startActivity(i);
						}
					}
				})
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK asks again with the same id, so the answer resumes the original
						// action.
						ActivityCompat.requestPermissions(LoginActivity.this,
								listPermissionsToRequest.toArray(new String[listPermissionsToRequest.size()]), id);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// Each case first marks all three permissions as granted, then overwrites them with the
		// actual answers, so a permission missing from this request counts as granted. It
		// continues only when all three are granted. Example: FINE answered as denied stores -1,
		// and nothing further happens.
		switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_LOG: {
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check location and storage permissions
				if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// Resumes the form action with whatever the fields hold now.
					if (isReg())
						requestReg(mUsername.getText().toString(), mPassword.getText().toString(),
								mConfirmPassword.getText().toString());
					else
						requestLogin(mUsername.getText().toString(), mPassword.getText().toString());
				}
			}
			break;
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_GOOGLE: {
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check location and storage permissions
				if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// Resumes the Google sign-in that the permission request interrupted.
					getIdTokenGoogle();
				}
			}
			break;
			default:
				// Request codes not handled above go to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * The address must be non-empty and pass the email check before the overlay shows and User is
	 * posted to /reset_pass.
	 */
	private void requestResetPass(String str) {

		final Revenge gEngine = (Revenge) getApplicationContext();
		closeKeyboard();

		if (str.isEmpty()) {
			Toast.makeText(LoginActivity.this, getString(R.string.alert_field_error), Toast.LENGTH_SHORT).show();
		} else if (!PmUtils.isEmailValid(str)) {
			Toast.makeText(LoginActivity.this, getString(R.string.alert_email_error), Toast.LENGTH_SHORT).show();
		} else {
			actInd.setVisibility(View.VISIBLE);

			final SimpleHttpTask task = new SimpleHttpTask();
			SimpleHttpRequest request = new SimpleHttpRequest("post",
					"https://" + gEngine.getPreference("string", "server", "") + "/reset_pass");
			request.setUserAgent(System.getProperty("http.agent"));
			request.setParam("User", str);

			task.setOnResponseListener(new ITaskListener.OnResponseListener() {
				@Override
				public void onResponse(String response) {
					actInd.setVisibility(View.GONE);

					// Any non-null reply other than "KO" counts as a sent message.
					if (response != null && !response.equals("KO")) {
						gEngine.trackEvent("login", "reset password", "ok");
						Toast.makeText(LoginActivity.this, getString(R.string.alert_message_sent), Toast.LENGTH_SHORT)
								.show();
					} else {
						CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
								getString(R.string.alert_email_account_error)).show();
					}
				}

				@Override
				public void onFail() {
					actInd.setVisibility(View.GONE);
					Toast.makeText(LoginActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT)
							.show();
				}
			});
			task.execute(request);
		}
	}

	/**
	 * Notices are stored first, then the given credentials, then each server value only when its
	 * key is present, so an absent key keeps the older value. Any exception, such as a non-integer
	 * CellPrice, stops at that field. Fields written before it stay saved, and the exception is
	 * swallowed.
	 */
	private void saveJsonInfo(JSONObject js_obj, String userstring, String passstring) {
		final Revenge gEngine = (Revenge) getApplicationContext();

		try {
			manageNotices(js_obj.optJSONArray("Notice"));
			gEngine.setPreference("string", "username", userstring);
			gEngine.setPreference("string", "password", passstring);
			if (js_obj.has("UserID")) gEngine.setPreference("int", "user_id", js_obj.getInt("UserID"));
			// Key is stored as whatever object get returns, not converted to a string first.
			if (js_obj.has("Key")) gEngine.setPreference("string", "key", js_obj.get("Key"));
			if (js_obj.has("CellPrice")) gEngine.setPreference("int", "cell_price", js_obj.getInt("CellPrice"));
			if (js_obj.has("CellRevenue")) gEngine.setPreference("int", "cell_revenue", js_obj.getInt("CellRevenue"));
			if (js_obj.has("ItemPrice")) gEngine.setPreference("int", "item_price", js_obj.getInt("ItemPrice"));
			if (js_obj.has("UpgradePrice")) gEngine.setPreference("int", "upgrade_price", js_obj.getInt("UpgradePrice"));
			if (js_obj.has("BuildingPrice")) gEngine.setPreference("int", "building_price", js_obj.getInt("BuildingPrice"));
			if (js_obj.has("ItemGap")) gEngine.setPreference("int", "item_gap", js_obj.getInt("ItemGap"));
			if (js_obj.has("MaxMoney")) gEngine.setPreference("int", "max_money", js_obj.getInt("MaxMoney"));
			if (js_obj.has("MaxMembers")) gEngine.setPreference("int", "max_members", js_obj.getInt("MaxMembers"));
			if (js_obj.has("MaxItems")) gEngine.setPreference("int", "max_items", js_obj.getInt("MaxItems"));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Registration checks that all three fields are non-empty and that the password matches its
	 * confirmation, then sends the same /login request. The reply's Method decides whether the
	 * profile or the wizard follows.
	 */
	private void requestReg(String userString, String passString, String confirm) {

		closeKeyboard();

		if (userString.isEmpty() || passString.isEmpty() || confirm.isEmpty()) {
			setCmdVisibility(true);
			Toast.makeText(LoginActivity.this, getString(R.string.alert_fields_error), Toast.LENGTH_SHORT).show();
		} else {
			if (passString.equals(confirm)) {
				requestLogin(mUsername.getText().toString(), passString);
			} else {
				setCmdVisibility(true);
				Toast.makeText(LoginActivity.this, getString(R.string.alert_pass_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The username must be non-empty and pass the email check. The POST sends User, the password
	 * passed through EncryptionUtils.md5, DeviceID, AppVersion and BlockVersion.
	 */
	private void requestLogin(final String userString, final String passString) {
		final Revenge gEngine = (Revenge) getApplicationContext();

		closeKeyboard();

		if (userString.isEmpty() || passString.isEmpty()) {
			setCmdVisibility(true);
			Toast.makeText(LoginActivity.this, getString(R.string.alert_fields_error), Toast.LENGTH_SHORT).show();
		} else if (!PmUtils.isEmailValid(userString)) {
			setCmdVisibility(true);
			Toast.makeText(LoginActivity.this, getString(R.string.alert_email_error), Toast.LENGTH_SHORT).show();
		} else {
			String username = (String) gEngine.getPreference("string", "username", "");
			// A different username than the stored one hides the previous user's logo before the
			// request.
			resetLogoActInd(!username.toString().equals(userString));

			actInd.setVisibility(View.VISIBLE);

			SimpleHttpTask task = new SimpleHttpTask();
			SimpleHttpRequest request = new SimpleHttpRequest("post",
					"https://" + gEngine.getPreference("string", "server", "") + "/login");
			request.setUserAgent(System.getProperty("http.agent"));
			request.setParam("User", userString);
			request.setParam("Pass", EncryptionUtils.md5(passString));
			request.setParam("DeviceID", gEngine.getDeviceID());
			request.setParam("AppVersion", gEngine.getBuildVersion());
			request.setParam("BlockVersion", gEngine.getServerVersion().toString());

			task.setOnResponseListener(new ITaskListener.OnResponseListener() {
				@Override
				public void onResponse(String response_str) {
					// The reply is either a fixed token or JSON. ACCOUNT_JAIL, ACCOUNT_ERROR,
					// EMAIL_ERROR, PWD_ERROR and VERSION_ERROR each show the form with their own
					// alert, and null or "KO" gives the account error. Anything else is parsed as
					// JSON, and a parse failure is reported as a version error.
					if (response_str != null && response_str.equals("ACCOUNT_JAIL")) {
						setCmdVisibility(true);
						actInd.setVisibility(View.GONE);
						CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
								getString(R.string.alert_jail_error2)).show();
					} else if (response_str != null && response_str.equals("ACCOUNT_ERROR")) {
						setCmdVisibility(true);
						actInd.setVisibility(View.GONE);
						CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
								getString(R.string.alert_acc_error)).show();
					} else if (response_str != null && response_str.equals("EMAIL_ERROR")) {
						setCmdVisibility(true);
						actInd.setVisibility(View.GONE);
						CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
								getString(R.string.alert_email_error)).show();
					} else if (response_str != null && response_str.equals("PWD_ERROR")) {
						setCmdVisibility(true);
						actInd.setVisibility(View.GONE);
						// The same PWD_ERROR reply gets a different message in registration mode
						// than in login mode.
						if (isReg()) {
							CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
									getString(R.string.alert_account_pwd_error2)).show();
						} else {
							CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
									getString(R.string.alert_account_pwd_error)).show();
						}
					} else if (response_str != null && response_str.equals("VERSION_ERROR")) {
						setCmdVisibility(true);
						actInd.setVisibility(View.GONE);
						CustomDialog
								.alert(LoginActivity.this, getString(R.string.title_picciotti), getString(R.string.alert_ver_error))
								.show();
					} else if (response_str != null && !response_str.equals("KO")) {
						final JSONObject js_obj;
						try {
							js_obj = new JSONObject(response_str);
							// Read before saveJsonInfo, which overwrites the stored username.
							String curUser = (String) gEngine.getPreference("string", "username", "");
							// Clear user data only if username has been changed
							if (!curUser.toString().equals(userString)) {
								clearData();
							}

							// This must follow clearData, because clearData clears all preferences
							// and would wipe the credentials and values just written.
							saveJsonInfo(js_obj, userString, passString);

							// A reply without Method throws into the catch below, after the
							// preferences above have already been written.
							final String method = js_obj.getString("Method");
							// The empty string takes the default branch and clears google_login,
							// so a form login ends Google auto sign-in.
							resetOtherSocial("");

							// saveData runs off the UI thread, and the next step returns to it
							// through runOnUiThread. On "login", the overlay stays up until the
							// profile listener hides it.
							Thread thread = new Thread() {
								@Override
								public void run() {
									saveData(js_obj);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (method.equals("login")) {
												gEngine.requestProfileInfo();
											} else {
												wizardActivity();
											}
										}
									});
								}
							};
							thread.start();
						} catch (JSONException e) {
							setCmdVisibility(true);
							actInd.setVisibility(View.GONE);
							// Version error
							CustomDialog
									.alert(LoginActivity.this, getString(R.string.title_picciotti),
											getString(R.string.alert_ver_error))
									.show();
						}
					} else {
						setCmdVisibility(true);
						actInd.setVisibility(View.GONE);
						CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
								getString(R.string.alert_account_error)).show();
					}
				}

				@Override
				public void onFail() {
					setCmdVisibility(true);
					actInd.setVisibility(View.GONE);
					Toast.makeText(LoginActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT)
							.show();
				}
			});
			Logger.d(TAG, userString);
			task.execute(request);
		}
	}

	/**
	 * Uses the same reply handling as requestLogin, but has no EMAIL_ERROR or PWD_ERROR cases.
	 * GoogleToken is sent only when social is GOOGLE. The username comes from the reply's
	 * Username, and the password is the stored one, read after any clearData call.
	 */
	private void requestSocial(String token, final String social) {
		final Revenge gEngine = (Revenge) getApplicationContext();
		Logger.d(TAG, "Token " + social);

		closeKeyboard();

		actInd.setVisibility(View.VISIBLE);

		SimpleHttpTask task = new SimpleHttpTask();
		SimpleHttpRequest request = new SimpleHttpRequest("post",
				"https://" + gEngine.getPreference("string", "server", "") + "/social");
		request.setUserAgent(System.getProperty("http.agent"));

		if (social.equals(GOOGLE)) {
			request.setParam("GoogleToken", token);
		}
		request.setParam("DeviceID", gEngine.getDeviceID());
		request.setParam("AppVersion", gEngine.getBuildVersion());
		request.setParam("BlockVersion", gEngine.getServerVersion().toString());

		task.setOnResponseListener(new ITaskListener.OnResponseListener() {
			@Override
			public void onResponse(String response_str) {
				if (response_str != null && response_str.equals("ACCOUNT_JAIL")) {
					setCmdVisibility(true);
					actInd.setVisibility(View.GONE);
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_jail_error2)).show();
				} else if (response_str != null && response_str.equals("ACCOUNT_ERROR")) {
					setCmdVisibility(true);
					actInd.setVisibility(View.GONE);
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_acc_error)).show();
				} else if (response_str != null && response_str.equals("VERSION_ERROR")) {
					setCmdVisibility(true);
					actInd.setVisibility(View.GONE);
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_ver_error))
							.show();
				} else if (response_str != null && !response_str.equals("KO")) {
					final JSONObject js_obj;
					try {
						js_obj = new JSONObject(response_str);
						String curUser = (String) gEngine.getPreference("string", "username", "");
						// A reply without Username throws into the version-error catch before any
						// data is cleared or saved.
						String userString = js_obj.getString("Username");
						if (!curUser.toString().equals(userString)) {
							clearData();
						}

						String curPwd = (String) gEngine.getPreference("string", "password", "");
						String passString = curPwd.toString();

						saveJsonInfo(js_obj, userString, passString);

						final String method = js_obj.getString("Method");
						// Runs after clearData and saveJsonInfo, so the flag written here survives
						// them.
						resetOtherSocial(social);

						Thread thread = new Thread() {
							@Override
							public void run() {
								saveData(js_obj);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (method.equals("login")) {
											gEngine.requestProfileInfo();
										} else {
											wizardActivity();
										}
									}
								});
							}
						};
						thread.start();
					} catch (JSONException e) {
						setCmdVisibility(true);
						actInd.setVisibility(View.GONE);
						// Version error
						CustomDialog
								.alert(LoginActivity.this, getString(R.string.title_picciotti),
										getString(R.string.alert_ver_error))
								.show();
					}
				} else {
					setCmdVisibility(true);
					actInd.setVisibility(View.GONE);
					CustomDialog.alert(LoginActivity.this, getString(R.string.title_picciotti),
							getString(R.string.alert_account_error)).show();
				}
			}

			@Override
			public void onFail() {
				setCmdVisibility(true);
				actInd.setVisibility(View.GONE);
				Toast.makeText(LoginActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
			}
		});
		task.execute(request);
	}

	/**
	 * "google" sets google_login to true, and any other value, including "", sets it to false.
	 * Callers run it after saving the reply, so its write is the last one.
	 */
	private void resetOtherSocial(String social) {
		final Revenge gEngine = (Revenge) getApplicationContext();

		switch (social) {
			case GOOGLE:
				// clearData may have wiped the flag set before the request
				gEngine.setPreference("bool", "google_login", true);
				break;

			default:
				// Not a Google login: drop the Google auto-login flag
				gEngine.setPreference("bool", "google_login", false);
				break;
		}
	}

	/**
	 * true shows the title and the form and hides the logo. false shows the logo and hides both.
	 * Every failed reply calls it with true so the user can try again.
	 */
	private void setCmdVisibility(boolean show) {
		if (show) {
			mTitleView.setVisibility(View.VISIBLE);
			mLogo.setVisibility(View.GONE);
			mCmd.setVisibility(View.VISIBLE);
		} else {
			mTitleView.setVisibility(View.GONE);
			mLogo.setVisibility(View.VISIBLE);
			mCmd.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the worker thread. Each present table is stored in turn. A JSONException, for
	 * example when "Skills" is not an array, is logged and skips every table after it.
	 */
	private void saveData(JSONObject js_obj) {
		final Revenge gEngine = (Revenge) getApplicationContext();

		try {
			if (js_obj.has("Classes")) gEngine.storeClassInfo(js_obj.getJSONArray("Classes"));
			if (js_obj.has("Jobs")) gEngine.storeJobInfo(js_obj.getJSONArray("Jobs"));
			if (js_obj.has("Skills")) gEngine.storeSkillInfo(js_obj.getJSONArray("Skills"));
			if (js_obj.has("Items")) gEngine.storeItemInfo(js_obj.getJSONArray("Items"));
			if (js_obj.has("Recipes")) gEngine.storeRecipeInfo(js_obj.getJSONArray("Recipes"));
		} catch (JSONException e) {
			Logger.d(TAG, "saveData: " + e.getMessage());
		}
	}

	/**
	 * The first valid notice in the device language wins and ends the scan. Until then, the first
	 * valid "en" notice is kept as a fallback. Example: device "it" with [valid en, valid it]
	 * keeps en at first, then stores it and discards en. A null or empty array leaves the notice
	 * preferences as onResume cleared them.
	 */
	private void manageNotices(JSONArray notices) {
		final Revenge gEngine = (Revenge) getApplicationContext();

		if (notices != null && notices.length() > 0) {
			boolean displayed = false;
			String msg = "";
			String msgDate = "";
			String locale = Locale.getDefault().getLanguage().toLowerCase();

			try {
				for (int i = 0; i < notices.length(); i++) {
					JSONObject obj = notices.getJSONObject(i);
					// Lang is lower-cased before comparing with the lower-cased device language.
					if (obj.getString("Lang").toLowerCase().equals(locale) && isValidNotice(obj)) {
						displayed = true;
						try {
							String localMsg = obj.getString("Message");
							String localDate = obj.getString("Date");

							gEngine.setPreference("string", "notice", localMsg);
							gEngine.setPreference("string", "notice_date", localDate);
						} catch (JSONException ignored) {
						}
						break;
					} else if (msg.isEmpty() && obj.getString("Lang").toLowerCase().equals("en") && isValidNotice(obj)) {
						msg = obj.getString("Message");
						msgDate = obj.getString("Date");
					}
				}
			} catch (JSONException ignored) {
			}

			// The English fallback is used only when no local match was stored, including when a
			// JSONException cut the scan short.
			if (!displayed && !msg.isEmpty()) {
				gEngine.setPreference("string", "notice", msg);
				gEngine.setPreference("string", "notice_date", msgDate);
			}
		}
	}

	/**
	 * A notice is valid when its yyyy-MM-dd Date is today or earlier and fewer than Duration whole
	 * days have passed. Example: dated three days ago, Duration 3 gives days 3, which is not below
	 * 3, so false; Duration 4 gives true. A future date fails, and a missing Date or Duration
	 * gives false.
	 */
	private boolean isValidNotice(JSONObject obj) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			String date = obj.getString("Date");
			Date msg_date;
			Date cur_date = new Date();
			try {
				msg_date = formatter.parse(date);
				try {
					// Formatting and parsing today truncates it to midnight, so both dates count
					// in whole days.
					cur_date = formatter.parse(formatter.format(cur_date));
				} catch (ParseException ignored) {
				}
			} catch (ParseException e) {
				// Unparsable date: compare against the current time as is
				msg_date = cur_date;
			}

			int duration = obj.getInt("Duration");
			long diff = Math.abs(msg_date.getTime() - cur_date.getTime());

			// 24*60*60*1000 is 86,400,000 ms per day, which fits an int. Integer division drops
			// part days.
			long days = diff / (24 * 60 * 60 * 1000);
			if ((msg_date.getTime() <= cur_date.getTime()) && (days < duration)) {
				return true;
			}
		} catch (JSONException ignored) {
		}

		return false;
	}

	/**
	 * Hides the soft keyboard through the window tokens of both fields. The null checks allow
	 * calls before onCreate has assigned them.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mUsername != null) {
			imm.hideSoftInputFromWindow(mUsername.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (mPassword != null) {
			imm.hideSoftInputFromWindow(mPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * With reset false and a stored logo bitmap, that bitmap is shown along with its backing view.
	 * Otherwise the image is cleared and the backing is hidden.
	 */
	private void resetLogoActInd(boolean reset) {
		ImageView myLogo = (ImageView) findViewById(R.id.logo);
		ImageView myLogoBack = (ImageView) findViewById(R.id.logoBack);
		if (!reset) {
			final Revenge gEngine = (Revenge) getApplicationContext();
			Bitmap bitmap = gEngine.drawMyLogoBitmapIfExists();
			if (bitmap != null) {
				myLogo.setImageBitmap(bitmap);
				myLogoBack.setVisibility(View.VISIBLE);
				return;
			}
		}

		myLogo.setImageBitmap(null);
		myLogoBack.setVisibility(View.GONE);
	}

	/**
	 * Runs when a different user logs in. It clears alarms and deletes the contents of the app's
	 * external data directory, or of the cache directory when external storage is not mounted. It
	 * then removes member and mailbox entries and clears every preference. The directory itself
	 * stays.
	 */
	private void clearData() {
		// Remove alarm
		Logger.d(TAG, "clearData");
		final Revenge gEngine = (Revenge) getApplicationContext();
		gEngine.clearAllAlarm();
		// Delete cache dir
		File flArea;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The path is the external storage root plus "/Android/data/" plus this package name.
			flArea = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
		} else {
			flArea = getCacheDir();
		}

		if (flArea.exists()) {
			String[] children = flArea.list();
			for (String child : children) {
				File fl = new File(flArea, child);
				// Only entries that were fully removed are logged. Failed ones are skipped
				// quietly.
				if (deleteDir(fl)) {
					Logger.d(TAG, String.format("*** DELETED -> (%s) ***", fl.getAbsolutePath()));
				}
			}
		}

		// Delete database entries
		ManagerProvider.deleteMember(this);
		ManagerProvider.deleteMailbox(this);

		gEngine.clearAllPreferences();
	}

	/**
	 * Shifts the old last_login into prev_last_login before storing the current time formatted by
	 * DateUtils. On a first login, prev_last_login becomes "".
	 */
	private void saveLastLogin() {
		final Revenge gEngine = (Revenge) getApplicationContext();
		Date currDate = new Date();
		gEngine.setPreference("string", "prev_last_login",
				(String) gEngine.getPreference("string", "last_login", ""));
		gEngine.setPreference("string", "last_login", DateUtils.getFullFormattedDate(this, currDate.getTime()));
	}

	/**
	 * Records the login time and unregisters the profile listener, so a later profile answer
	 * cannot start navigation again. MainActivity is then started. This activity is not finished,
	 * and its onResume registers the listener again.
	 */
	private void mainActivity() {
		saveLastLogin();

		final Revenge gEngine = (Revenge) getApplicationContext();
		gEngine.clearOnProfileUpdateListener(this);
		Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);

		startActivity(mainActivity);
		actInd.setVisibility(View.GONE);
	}

	/**
	 * Works like mainActivity, but opens WizardMainActivity, used when profile data is missing or
	 * the reply's Method is not "login".
	 */
	private void wizardActivity() {
		saveLastLogin();

		final Revenge gEngine = (Revenge) getApplicationContext();
		gEngine.clearOnProfileUpdateListener(this);
		Intent wizardActivity = new Intent(getApplicationContext(), WizardMainActivity.class);

		startActivity(wizardActivity);
		actInd.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// A failed connection is only logged, and no flag or view changes.
		Logger.d(TAG, "api onConnectionFailed");
	}

	/**
	 * The Google counterpart of the stored-password auto login in onCreate. When google_login is
	 * set, the sign-in screen reopens as soon as the client connects.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Logger.d(TAG, "api onConnected");

		final Revenge gEngine = (Revenge) getApplicationContext();
		boolean isLogged = (Boolean) gEngine.getPreference("bool", "google_login", false);
		if (isLogged) {
			getIdTokenGoogle();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Only logged. The next onResume reconnects only when the client reports not connected.
		Logger.d(TAG, "api onConnectionSuspended");
	}
}
