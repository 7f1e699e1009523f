/*
 * Builds the app's custom AlertDialogs by inflating a layout, filling its views from the arguments
 * and wiring its buttons, then returns the created dialog without showing it, so each caller must
 * call show() itself. Several builders share one pattern: a background thread renders a bitmap
 * through the Revenge application object and posts it to the UI thread, optional views are hidden
 * when their argument is null, and button handlers call the listener, dismiss, and clear the
 * static Revenge.setIsShowingAlertDialog flag. In alertYesNo, the two input dialogs, the
 * nine-argument alertNotice and alertFarm, a non-null listener raises that flag while building and
 * makes the dialog non-cancelable, so it closes only through its buttons.
 */
package net.teltevia.revenge.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.team.MemberDialogAdapter;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.ColorUtils;
import net.lanrelor.pmlib.utils.MathUtils;
import net.lanrelor.pmlib.utils.PmUtils;

/**
 * Holder of static dialog factories; its only fields are the two constants below, and every method
 * takes the hosting activity as ctx for inflation, resources, system services and runOnUiThread.
 */
public class CustomDialog {

    /**
     * Subtracted from the window's existing y attribute after create() in alertYes, alertYesNo,
     * the nine-argument alertNotice, alertBilling and alertFight; the list, input and farm dialogs
     * keep their default position.
     */
    private static final int FIX_DIALOG_TOP = 48;	// vertical offset applied to the dialog window
    /**
     * Delay before the login and reset dialogs ask InputMethodManager for the soft keyboard;
     * because those methods return the dialog unshown, the posted request runs after the caller
     * has had the chance to show it.
     */
    private static final int DELAY = 400; // millis

    /**
     * Builds a cancelable list dialog with no buttons: members are rendered by MemberDialogAdapter
     * using the platform's simple_list_item_1 row layout, and the title view is hidden when title
     * is null. No item listener is set here, so any reaction to a row tap comes from the adapter
     * or the caller.
     */
    public static AlertDialog alertMemberChoiceDialog(final AppCompatActivity ctx, String title, ArrayList<Parcelable>  members) {
    	final Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		// Inflated with a null parent because the builder, not a container, takes the view; the
		// inflater therefore does not apply the root element's layout params.
		View view = layoutInflater.inflate(R.layout.alert_dialog_member, null);
		builder.setView(view);

		TextView titleText = (TextView) view.findViewById(R.id.title);
		if (title == null) {
			titleText.setVisibility(View.GONE);
		} else {
			titleText.setText(title);
		}

		ListView lv = (ListView) view.findViewById(R.id.listView);
		MemberDialogAdapter adapter = new MemberDialogAdapter(ctx, android.R.layout.simple_list_item_1, members);
		lv.setAdapter(adapter);

		lv.setAdapter(adapter);

		builder.setCancelable(true);
		// Created but not shown; as a cancelable dialog it can be closed with the back button.
		final AlertDialog alert = builder.create();

        return alert;
     }


    /*
      =========================================
       NOTICES, QUESTION, ANSWER
      =========================================
    */

    public static AlertDialog alert(final AppCompatActivity ctx, String title, String message) {
    	// Passing a null listener makes alertYesNo hide the cancel button, keep the dialog
    	// cancelable and leave the shared showing flag untouched, giving a plain one-button
    	// notice.
    	return alertYesNo(ctx, title, message, null);
    }

    /**
     * Uses the yes/no layout, but the cancel button is always hidden and the dialog is always
     * cancelable whether or not a listener is given; OK reports onOk("") to the listener when one
     * is present.
     */
    public static AlertDialog alertYes(final AppCompatActivity ctx, String title, String message, final DialogUtils.OnAlertDialogListener callback) {

		Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.alert_dialog_custom_yesno, null);
		builder.setView(view);

		final ImageView img = (ImageView)view.findViewById(R.id.img);
		// The Application instance is expected to be Revenge, which supplies the bitmap helpers
		// the worker thread calls.
		final Revenge gEngine = (Revenge) ctx.getApplicationContext();

		// Bitmap loading runs on a plain background thread so building and returning the dialog is
		// not held up; the result comes back through runOnUiThread because the ImageView may only
		// be changed on the UI thread.
		new Thread() { public void run() {
			final Bitmap imgBitmap = gEngine.getRandomPicciottoBitmap();
            ctx.runOnUiThread(new Runnable() { public void run() {
	            // Either may be null: the layout may lack an img view and the loader may return no
	            // bitmap, in which case the layout's default image stays.
	            if (img != null && imgBitmap != null) {
			    	img.setImageBitmap(imgBitmap);
            	}
            } });

		} }.start();

		TextView titleText = (TextView) view.findViewById(R.id.title);
		// A null title removes the title view from the layout (GONE) instead of leaving an empty
		// line.
		if (title == null) {
			titleText.setVisibility(View.GONE);
		} else {
			titleText.setText(title);
		}

		((TextView)view.findViewById(R.id.message)).setText(message);

		Button btnOk = (Button) view.findViewById(R.id.ok);
		Button btnCancel = (Button) view.findViewById(R.id.cancel);

		btnCancel.setVisibility(View.GONE);
		
		builder.setCancelable(true);
		final AlertDialog alert = builder.create();

		btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            // The listener runs before dismissal and gets an empty string as its value, since this
            // dialog has no input.
            if (callback != null) callback.onOk("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onCancel("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		// Window attributes are read and written back on the created dialog; y is lowered by
		// FIX_DIALOG_TOP, so a y offset of 0 becomes -48.
		WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		wmlp.y -= FIX_DIALOG_TOP;   //y position
		alert.getWindow().setAttributes(wmlp);
        // An ARGB value of 0 is a fully transparent window background, so only the inflated
        // layout's own drawables show around the content.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		return alert;
    }

    /**
     * Yes/no dialog: with a null listener it shows only OK and is cancelable; with a listener it
     * shows both buttons, refuses cancel, raises the shared showing flag, and reports the choice
     * through onOk("") or onCancel("").
     */
    public static AlertDialog alertYesNo(final AppCompatActivity ctx, String title, String message, final DialogUtils.OnAlertDialogListener callback) {

		Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.alert_dialog_custom_yesno, null);
		builder.setView(view);

		final ImageView img = (ImageView)view.findViewById(R.id.img);
		final Revenge gEngine = (Revenge) ctx.getApplicationContext();

		new Thread() { public void run() {
			// Titles that start with the bonus string get a gift picture drawn from a named
			// resource instead of a random one; for example, if the bonus string were "Bonus", the
			// title "Bonus: 50" selects the gift image, while a null title always falls back to
			// the random bitmap.
			final Bitmap imgBitmap = (title != null && title.startsWith(ctx.getString(R.string.bonus)))
									? gEngine.drawAvatarBitmapByRes("games_gifts_green", false)
									: gEngine.getRandomPicciottoBitmap();
            ctx.runOnUiThread(new Runnable() { public void run() {
	            if (img != null && imgBitmap != null) {
			    	img.setImageBitmap(imgBitmap);
			    	// The same test is repeated on the UI thread to put a padded white circle
			    	// behind the gift image only; random pictures keep the layout's background.
			    	if (title != null && title.startsWith(ctx.getString(R.string.bonus))) {
			    		img.setBackgroundResource(R.drawable.circle_style_white_pad);
			    	}
            	}
            } });

		} }.start();

		TextView titleText = (TextView) view.findViewById(R.id.title);
		if (title == null) {
			titleText.setVisibility(View.GONE);
		} else {
			titleText.setText(title);
		}
		
		((TextView)view.findViewById(R.id.message)).setText(message);

		Button btnOk = (Button) view.findViewById(R.id.ok);
		Button btnCancel = (Button) view.findViewById(R.id.cancel);

		// With no listener nothing would receive a cancel choice, so the cancel button is hidden;
		// with a listener the shared flag is set now, before the caller shows the dialog.
		if (callback == null) {
			btnCancel.setVisibility(View.GONE);
		} else {
			Revenge.setIsShowingAlertDialog(true);
		}
		
		// Cancelable only without a listener, so a dialog waiting on a listener closes only
		// through its buttons, where the listener is called and the flag is cleared.
		builder.setCancelable(callback == null);
		final AlertDialog alert = builder.create();

		btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onOk("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onCancel("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		wmlp.y -= FIX_DIALOG_TOP;   //y position
		alert.getWindow().setAttributes(wmlp);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		return alert;
    }

     /*
      * Callback for dialogs with input fields
      */
	public static interface OnAlertDialogCustomListener {
		/**
		 * value1 and value2 carry the input fields' text: the login dialog passes email and
		 * password, the reset dialog passes email and an empty second value; msg is "" in every
		 * call made here, and onCancel gets three empty strings.
		 */
		public void onOk(String value1, String value2, String msg);
		public void onCancel(String value1, String value2, String msg);
	}

	/*
	* Login dialog with email and password fields
	*/
    public static AlertDialog alertDialogLogin(final AppCompatActivity ctx, String username, String password, final OnAlertDialogCustomListener callback) {

		// Builds the login form; OK validates both fields before reporting them, and a null
		// listener hides the cancel button and leaves the dialog cancelable.
		Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.alert_dialog_custom_login, null);
		builder.setView(view);

		// The first field holds the username, which OK validates as an email address.
		final EditText fieldText = (EditText) view.findViewById(R.id.inputField);
		fieldText.setText(username);

		final EditText fieldText2 = (EditText) view.findViewById(R.id.inputField2);
		// Masking is set in code so the second field hides its characters whatever input type the
		// layout declares.
		fieldText2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		fieldText2.setText(password);

        // The keyboard is requested for the first empty field: an empty (not null) username wins,
        // otherwise an empty password; e.g. ("", "") targets the email field only, a filled
        // username with "" targets the password, and a null username with "" also targets the
        // password. Filled or null values request no keyboard.
        if (username != null && username.length() == 0) {
		    // new Handler() binds to the calling thread's looper, so this builder must be called
		    // from a thread that has one, normally the UI thread.
		    new Handler().postDelayed(new Runnable() {
		    	@Override public void run() {
		            InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputManager.showSoftInput(fieldText, InputMethodManager.SHOW_IMPLICIT);
		    	}
		    }, DELAY);
		 } else if (password != null && password.length() == 0) {
		    new Handler().postDelayed(new Runnable() {
		    	@Override public void run() {
		            InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputManager.showSoftInput(fieldText2, InputMethodManager.SHOW_IMPLICIT);
		    	}
		    }, DELAY);
		 }

		Button btnOk = (Button) view.findViewById(R.id.ok);
		Button btnCancel = (Button) view.findViewById(R.id.cancel);

		if (callback == null) {
			btnCancel.setVisibility(View.GONE);
		} else {
			Revenge.setIsShowingAlertDialog(true);
		}
		
		builder.setCancelable(callback == null);
		final AlertDialog alert = builder.create();

		btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// The live Editable is copied to a String so validation and the listener see the text
			// as it was at the tap.
			String fieldValue = fieldText.getEditableText().toString();
			String fieldValue2 = fieldText2.getEditableText().toString();
			boolean check = true;
			
			// Toast choice when a field is empty: a filled email means the password is missing
			// (alert_fields_pass_error2), while an empty email gets the general fields error
			// whether or not a password was typed. Only when both are filled is the email format
			// checked.
			if (fieldValue.isEmpty() || fieldValue2.isEmpty()) {
				check = false;
				if (!fieldValue.isEmpty()) {
					Toast.makeText(ctx, ctx.getString(R.string.alert_fields_pass_error2), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ctx, ctx.getString(R.string.alert_fields_error), Toast.LENGTH_SHORT).show();
				}
			} else {
				if (!PmUtils.isEmailValid(fieldValue)) {
					check = false;
					Toast.makeText(ctx, ctx.getString(R.string.alert_email_error), Toast.LENGTH_SHORT).show();
				}
			}
			
			// On any failed check the dialog stays open and the listener is not called; only a
			// valid pair is reported and closes it.
			if (check) {
	            if (callback != null) callback.onOk(fieldValue, fieldValue2, "");
	
	            alert.dismiss();
				Revenge.setIsShowingAlertDialog(false);
			}
		} });

		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onCancel("", "", "");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		return alert;
    }

    /*
     * Reset password dialog with an email field
     */
    public static AlertDialog alertDialogResetPass(final AppCompatActivity ctx, String username, final OnAlertDialogCustomListener callback) {

        // Reset form with one email field: a non-empty username prefills it, otherwise the
        // keyboard is requested for it after DELAY; OK reports onOk(email, "", "") only after the
        // email passes the checks below.
        Builder builder = new Builder(ctx);
        LayoutInflater layoutInflater = ctx.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.alert_dialog_custom_reset, null);
        builder.setView(view);

        final EditText fieldText = (EditText) view.findViewById(R.id.inputField);
        if (username != null && username.length() > 0) {
            fieldText.setText(username);
        } else {
    	    new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(fieldText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, DELAY);
        }

        Button btnOk = (Button) view.findViewById(R.id.ok);
        Button btnCancel = (Button) view.findViewById(R.id.cancel);

        if (callback == null) {
            btnCancel.setVisibility(View.GONE);
        } else {
		    Revenge.setIsShowingAlertDialog(true);
	    }
		
        builder.setCancelable(callback == null);
        final AlertDialog alert = builder.create();

        btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            String fieldValue = fieldText.getEditableText().toString();
            boolean check = true;
            
            // Empty input gets the single-field error alert_field_error, not login's
            // alert_fields_error; non-empty input must then pass PmUtils.isEmailValid.
            if (fieldValue.isEmpty()) {
                check = false;
                Toast.makeText(ctx, ctx.getString(R.string.alert_field_error), Toast.LENGTH_SHORT).show();
            } else {
                if (!PmUtils.isEmailValid(fieldValue)) {
                    check = false;
                    Toast.makeText(ctx, ctx.getString(R.string.alert_email_error), Toast.LENGTH_SHORT).show();
		        }
            }
                
            if (check) {
                if (callback != null) callback.onOk(fieldValue, "", "");

                alert.dismiss();
	    		Revenge.setIsShowingAlertDialog(false);
            }
        } });

        btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onCancel("", "", "");

            alert.dismiss();
            Revenge.setIsShowingAlertDialog(false);
        } });

        return alert;
    }

    // positive message is a normal message
    // negative is an alert and red message
	public static AlertDialog alertNotice(final AppCompatActivity ctx, String title, String message, String footerMsg, boolean positive, final DialogUtils.OnAlertDialogListener callback) {
		// Convenience overload with no level-up panel, slot row hidden and slot value 0, so only
		// title, message, footer, colour and listener vary.
		AlertDialog alertDialog = alertNotice(ctx, title, message, footerMsg, positive, false, false, 0, callback);
		return alertDialog;
	}

	/**
	 * Notice dialog: a non-null footer goes to the level-up reward panel when levelup is true,
	 * otherwise to the plain footer view; showslot1 reveals the slot row with slot1 as its text,
	 * e.g. 5 shows "5". Listener, flag and cancel rules match alertYesNo.
	 */
	public static AlertDialog alertNotice(final AppCompatActivity ctx, String title, String message, String footerMsg, boolean positive, boolean levelup, boolean showslot1, Integer slot1, final DialogUtils.OnAlertDialogListener callback) {
		
		// A null activity yields null instead of a dialog, so callers must check the result before
		// showing it.
		if (ctx == null) return null;
		
		Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.alert_dialog_custom_notice, null);
		builder.setView(view);

		final ImageView img = (ImageView)view.findViewById(R.id.img);
		final Revenge gEngine = (Revenge) ctx.getApplicationContext();

		new Thread() { public void run() {
		    final Bitmap imgBitmap = gEngine.getRandomPicciottoBitmap();
            ctx.runOnUiThread(new Runnable() { public void run() {
	            if (img != null && imgBitmap != null) {
			    	img.setImageBitmap(imgBitmap);
            	}
            } });

		} }.start();

			// The slot row's visibility is always set explicitly here, so the layout's default for
			// it has no effect.
			if (showslot1) {
				((TextView)view.findViewById(R.id.slotText1)).setText(String.valueOf(slot1));
				((LinearLayout)view.findViewById(R.id.slot1)).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout)view.findViewById(R.id.slot1)).setVisibility(View.GONE);
			}

			TextView titleText = (TextView) view.findViewById(R.id.title);
			if (title == null) {
				titleText.setVisibility(View.GONE);
			} else {
				titleText.setText(title);
			}
			
			// A null footer leaves both the reward panel and the footer view at their layout
			// defaults.
			if (footerMsg != null) {
				if (levelup) {
					((TextView)view.findViewById(R.id.reward)).setText(footerMsg);
					((LinearLayout) view.findViewById(R.id.levelup)).setVisibility(View.VISIBLE);
				} else {
					TextView textFooter = (TextView)view.findViewById(R.id.footer);
					textFooter.setText(footerMsg);
					textFooter.setVisibility(View.VISIBLE);
				}
			}
			
			TextView textMessage = (TextView) view.findViewById(R.id.message);
			textMessage.setText(message);
			if (positive) {
				textMessage.setTextColor(Revenge.getColor(ctx, R.color.blue));
			} else {
				textMessage.setTextColor(Revenge.getColor(ctx, R.color.red));
			}

		Button btnOk = (Button) view.findViewById(R.id.ok);
		Button btnCancel = (Button) view.findViewById(R.id.cancel);

		if (callback == null) {
			btnCancel.setVisibility(View.GONE);
		} else {
			Revenge.setIsShowingAlertDialog(true);
		}
		
		builder.setCancelable(callback == null);
		final AlertDialog alert = builder.create();

		btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onOk("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            
			if (callback != null) callback.onCancel("");
            
            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		wmlp.y -= FIX_DIALOG_TOP;   //y position
		alert.getWindow().setAttributes(wmlp);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		return alert;
	}

	/**
	 * Purchase dialog with up to four offers: each non-null slotN shows its label with its
	 * pzSlotNValue text, a null slotN hides that row, and tapping a row dismisses the dialog and
	 * calls that slot's listener with onOk(""). OK only dismisses, without calling any listener.
	 */
	public static AlertDialog alertBilling(final AppCompatActivity ctx,
                                           String itemName,
                                           String slot1, String pzSlot1Value,
                                           String slot2, String pzSlot2Value,
                                           String slot3, String pzSlot3Value,
                                           String slot4, String pzSlot4Value,
                                           String footerMsg,
                                           final DialogUtils.OnAlertDialogListener slot1Callback,
										   final DialogUtils.OnAlertDialogListener slot2Callback,
										   final DialogUtils.OnAlertDialogListener slot3Callback,
										   final DialogUtils.OnAlertDialogListener slot4Callback) {
		
		if (ctx == null) return null;
		
		Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.alert_dialog_billing, null);
		builder.setView(view);

		final ImageView img = (ImageView)view.findViewById(R.id.img);
		final Revenge gEngine = (Revenge) ctx.getApplicationContext();

		new Thread() { public void run() {
			final Bitmap imgBitmap = gEngine.drawAvatarBitmapByRes("wallet", false);
            ctx.runOnUiThread(new Runnable() { public void run() {
	            if (img != null && imgBitmap != null) {
			    	img.setImageBitmap(imgBitmap);
            	}
            } });

		} }.start();

		// The four rows and their icon, label and price views are fetched up front so the null
		// checks below can hide or fill them.
		LinearLayout layoutSlot1 = (LinearLayout)view.findViewById(R.id.slot1);
		LinearLayout layoutSlot2 = (LinearLayout)view.findViewById(R.id.slot2);
		LinearLayout layoutSlot3 = (LinearLayout)view.findViewById(R.id.slot3);
		LinearLayout layoutSlot4 = (LinearLayout)view.findViewById(R.id.slot4);
		
		ImageView imgSlot1 = (ImageView)view.findViewById(R.id.slotImg1);
		ImageView imgSlot2 = (ImageView)view.findViewById(R.id.slotImg2);
		ImageView imgSlot3 = (ImageView)view.findViewById(R.id.slotImg3);
		ImageView imgSlot4 = (ImageView)view.findViewById(R.id.slotImg4);
		
		// Icons depend on itemName: the money string sets the money icon on all four slots,
		// "stats" sets the stamina icon on three and the hp icon on the fourth, and any other name
		// keeps the layout's icons. itemName must be non-null because equals and toLowerCase are
		// called on it.
		if (itemName.equals(ctx.getString(R.string.money))) {
			imgSlot1.setImageResource(R.drawable.gui_money);
			imgSlot2.setImageResource(R.drawable.gui_money);	
			imgSlot3.setImageResource(R.drawable.gui_money);	
			imgSlot4.setImageResource(R.drawable.gui_money);	
		} else if (itemName.equals("stats")) {
			imgSlot1.setImageResource(R.drawable.gui_sta);
			imgSlot2.setImageResource(R.drawable.gui_sta);	
			imgSlot3.setImageResource(R.drawable.gui_sta);	
			imgSlot4.setImageResource(R.drawable.gui_hp);	
		}		
				
		TextView slot1Text = (TextView)view.findViewById(R.id.slotText1);
		TextView slot2Text = (TextView)view.findViewById(R.id.slotText2);
		TextView slot3Text = (TextView)view.findViewById(R.id.slotText3);
		TextView slot4Text = (TextView)view.findViewById(R.id.slotText4);
		
		TextView pzText1 = (TextView)view.findViewById(R.id.pz_slotText1);
		TextView pzText2 = (TextView)view.findViewById(R.id.pz_slotText2);
		TextView pzText3 = (TextView)view.findViewById(R.id.pz_slotText3);
		TextView pzText4 = (TextView)view.findViewById(R.id.pz_slotText4);
		

		if (footerMsg != null) {
			TextView textFooter = (TextView)view.findViewById(R.id.footer);
			textFooter.setText(footerMsg);
			textFooter.setVisibility(View.VISIBLE);
		}

        ((TextView) view.findViewById(R.id.title)).setText(ctx.getString(R.string.title_buy) + " " + itemName.toLowerCase());
        // Each row is hidden by its label alone; the price text is written only when the label is
        // present, so a price given with a null label is not shown.
        if (slot1 == null) {
        	layoutSlot1.setVisibility(View.GONE);
        } else {
        	slot1Text.setText(slot1);
        	pzText1.setText(pzSlot1Value);
        }
        if (slot2 == null) {
        	layoutSlot2.setVisibility(View.GONE);
        } else {
        	slot2Text.setText(slot2);
        	pzText2.setText(pzSlot2Value);
        }
        if (slot3 == null) {
        	layoutSlot3.setVisibility(View.GONE);
        } else {
        	slot3Text.setText(slot3);
        	pzText3.setText(pzSlot3Value);
        }
        if (slot4 == null) {
        	layoutSlot4.setVisibility(View.GONE);
        } else {
        	slot4Text.setText(slot4);
        	pzText4.setText(pzSlot4Value);
        }
        
		Button btnOk = (Button) view.findViewById(R.id.ok);
		Button btnCancel = (Button) view.findViewById(R.id.cancel);
		btnCancel.setVisibility(View.GONE);
		
        // Raised unconditionally, since this dialog always waits for a choice; the OK and cancel
        // handlers clear it.
        Revenge.setIsShowingAlertDialog(true);

		// Never cancelable, so the back button cannot close it; it closes through OK or a slot
		// row.
		builder.setCancelable(false);
		final AlertDialog alert = builder.create();

		btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

        // Row taps dismiss first and then call the slot's listener directly, so the listener for
        // any row left visible must be non-null.
        layoutSlot1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alert.dismiss();
            slot1Callback.onOk("");
        } });

        layoutSlot2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alert.dismiss();
            slot2Callback.onOk("");
        } });
        
        layoutSlot3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alert.dismiss();
            slot3Callback.onOk("");
        } });
        
        layoutSlot4.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alert.dismiss();
            slot4Callback.onOk("");
        } });
                
		WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		wmlp.y -= FIX_DIALOG_TOP;   //y position
		alert.getWindow().setAttributes(wmlp);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		
		return alert;
	}

	/**
	 * Fight result dialog: the title is coloured blue or red by positive, the footer goes to the
	 * reward panel or plain footer as in alertNotice, up to four slot texts are shown, and the
	 * picture is the "logo" avatar chosen by class_code and job_code.
	 */
	public static AlertDialog alertFight(final AppCompatActivity ctx, String title, String slot1, String slot2, String slot3, String slot4, String footerMsg, boolean positive, boolean levelup,
			Integer currentHp, Integer maxHp, Float price, boolean destroyed, final String class_code, final String job_code, final DialogUtils.OnAlertDialogListener callback) {
		
		if (ctx == null) return null;
		
		Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.alert_dialog_custom_fight, null);
		builder.setView(view);

		final ImageView img = (ImageView)view.findViewById(R.id.img);

		new Thread() { public void run() {
			final Revenge gEngine = (Revenge) ctx.getApplicationContext();
		    // The avatar resource name is resolved from the class and job codes inside the worker,
		    // which is why both parameters are final.
		    final Bitmap imgBitmap = gEngine.drawAvatarBitmapByRes(gEngine.getSpecificAvatarRes("logo", class_code, job_code), false);
            ctx.runOnUiThread(new Runnable() { public void run() {
	            if (img != null && imgBitmap != null) {
			    	img.setImageBitmap(imgBitmap);
            	}
            } });

		} }.start();
		
		if (footerMsg != null) {
			if (levelup) {
				((TextView)view.findViewById(R.id.reward)).setText(footerMsg);
				((LinearLayout)view.findViewById(R.id.levelup)).setVisibility(View.VISIBLE);
			} else {
				TextView textFooter = (TextView)view.findViewById(R.id.footer);
				textFooter.setText(footerMsg);
				textFooter.setVisibility(View.VISIBLE);
			}
		}
		
		// No null check here: setText with null leaves the view empty rather than hiding it.
		TextView textTitle = (TextView) view.findViewById(R.id.title);
		textTitle.setText(title);
		if (positive) {
			textTitle.setTextColor(Revenge.getColor(ctx, R.color.blue));
		} else {
			textTitle.setTextColor(Revenge.getColor(ctx, R.color.red));
		}
		
		LinearLayout layoutBuilding = (LinearLayout)view.findViewById(R.id.building);
		LinearLayout layoutBuildingDestroy = (LinearLayout)view.findViewById(R.id.buildingDestroy);
		View buildingSep = (View)view.findViewById(R.id.buildingSep);
		
		// Building section: maxHp 0 hides it with its separator; destroyed shows only the price
		// formatted as US currency; otherwise a bar and text show hit points, e.g. currentHp 30
		// and maxHp 120 give a bar filled to a quarter and the text "30 / 120".
		if (maxHp == 0) {
		
			layoutBuilding.setVisibility(View.GONE);
			layoutBuildingDestroy.setVisibility(View.GONE);
			buildingSep.setVisibility(View.GONE);
		
		} else if (destroyed) {
		
			layoutBuilding.setVisibility(View.GONE);
			
			TextView buildingDestroyText = (TextView)view.findViewById(R.id.buildingDestroyText);
			buildingDestroyText.setText(MathUtils.formatUSACurrency(price));
		
		} else {
		
			layoutBuildingDestroy.setVisibility(View.GONE);
			
			TextView buildingHpText = (TextView)view.findViewById(R.id.buildingHpText);
			ProgressBar barRepair = (ProgressBar) view.findViewById(R.id.buildingHp);
			// setMax comes before setProgress so the progress is clamped against the new maximum
			// rather than the previous one.
			barRepair.setMax(maxHp);
			barRepair.setProgress(currentHp);
			buildingHpText.setText(currentHp + " / " + maxHp);
		}
		
		/*
		 * Slots
		 */
		LinearLayout layoutSlot1 = (LinearLayout)view.findViewById(R.id.slot1);
		LinearLayout layoutSlot2 = (LinearLayout)view.findViewById(R.id.slot2);
		LinearLayout layoutSlot3 = (LinearLayout)view.findViewById(R.id.slot3);
		LinearLayout layoutSlot4 = (LinearLayout)view.findViewById(R.id.slot4);
		TextView slot1Text = (TextView)view.findViewById(R.id.slotText1);
		TextView slot2Text = (TextView)view.findViewById(R.id.slotText2);
		TextView slot3Text = (TextView)view.findViewById(R.id.slotText3);
		TextView slot4Text = (TextView)view.findViewById(R.id.slotText4);
        
        // Slots follow the same null rule as alertBilling, but with label text only and no click
        // handling.
        if (slot1 == null) {
        	layoutSlot1.setVisibility(View.GONE);
        } else {
        	slot1Text.setText(slot1);
        }
        if (slot2 == null) {
        	layoutSlot2.setVisibility(View.GONE);
        } else {
        	slot2Text.setText(slot2);
        }
        if (slot3 == null) {
        	layoutSlot3.setVisibility(View.GONE);
        } else {
        	slot3Text.setText(slot3);
        }
        if (slot4 == null) {
        	layoutSlot4.setVisibility(View.GONE);
        } else {
        	slot4Text.setText(slot4);
        }
        
        Button btnOk = (Button) view.findViewById(R.id.ok);
		Button btnCancel = (Button) view.findViewById(R.id.cancel);

		// Always cancelable and both buttons stay visible, whether or not a listener is given.
		builder.setCancelable(true);
		final AlertDialog alert = builder.create();

		btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onOk("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onCancel("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		wmlp.y -= FIX_DIALOG_TOP;   //y position
		alert.getWindow().setAttributes(wmlp);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		
		return alert;
	}
	
	/**
	 * Harvest summary: materials index 0 is a money amount and indices 1 to 9 are counts for nine
	 * material rows, so the list needs at least ten entries. Rows with a zero count are hidden;
	 * the others get a drawn icon and their count.
	 */
	public static AlertDialog alertFarm(final AppCompatActivity ctx, String title, ArrayList<Integer> materials, final DialogUtils.OnAlertDialogListener callback) {
		
		if (ctx == null) return null;
		
		Builder builder = new Builder(ctx);
		LayoutInflater layoutInflater = ctx.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.alert_dialog_farm_notice, null);
		builder.setView(view);

		TextView textTitle = (TextView)view.findViewById(R.id.title);
		if (title == null) {
			textTitle.setVisibility(View.GONE);
		} else {
			textTitle.setText(title);
		}

		TextView textMoney = ((TextView)view.findViewById(R.id.textMoney));
		// The Integer becomes a float through its decimal string, e.g. 1500 becomes 1500.0f, and
		// is then formatted as US currency.
		textMoney.setText(MathUtils.formatUSACurrency(Float.parseFloat(String.valueOf(materials.get(0)))));

		final Revenge gEngine = (Revenge) ctx.getApplicationContext();
		// Row views and resources are found by names built from the index: for i = 3 the code
		// looks up the view ids id3, imgMat3 and textMat3, the colour mat3, and draws item
		// mat_item3. getIdentifier returns 0 when a name has no match.
		for (int i=1; i <= 9; i++) {
			final Integer count = materials.get(i);
			final int layoutId = ctx.getResources().getIdentifier("id" + i, "id", ctx.getPackageName());
			final String nameRes = "mat_item" + i;
			final int colorResId = ctx.getResources().getIdentifier("mat" + i, "color", ctx.getPackageName());
			final int imgId = ctx.getResources().getIdentifier("imgMat" + i, "id", ctx.getPackageName());
			final int textId = ctx.getResources().getIdentifier("textMat" + i, "id", ctx.getPackageName());
			
			LinearLayout itemLayout = (LinearLayout)view.findViewById(layoutId);
			// count == 0 unboxes the Integer. A row is hidden only if its layout resolved and its
			// count is zero; when the layout does not resolve, the else branch still fills
			// whichever image and text views resolve.
			if (itemLayout != null && count == 0) {
				itemLayout.setVisibility(View.GONE);
			} else {
				final ImageView img = (ImageView)view.findViewById(imgId);
				new Thread() { public void run() {
		    		// The colour resource is read as text and given full alpha (255) by
		    		// ColorUtils, then the icon is drawn off the UI thread and set on the UI
		    		// thread.
		    		int colorValue = ColorUtils.adjustAlphaFromHex( ctx.getResources().getString(colorResId), 255);
		    		Bitmap bitmap = gEngine.drawItemSmallForRow(nameRes, colorValue);
		            final Drawable dimg = new BitmapDrawable(ctx.getResources(), bitmap);
		            ctx.runOnUiThread(new Runnable() { public void run() {
			            if (img != null) {
			            	img.setImageDrawable(dimg);
		            	}
		            } });
		
				} }.start();
				
				// The count text is set at once on the calling thread, separately from the icon's
				// background work.
				TextView itemTextView = (TextView)view.findViewById(textId);
				if (itemTextView != null) {
					itemTextView.setText(String.valueOf(count));
				}
			}
		}

		Button btnOk = (Button) view.findViewById(R.id.ok);
		Button btnCancel = (Button) view.findViewById(R.id.cancel);

		if (callback == null) {
			btnCancel.setVisibility(View.GONE);
		} else {
			Revenge.setIsShowingAlertDialog(true);
		}
		
		builder.setCancelable(callback == null);
		final AlertDialog alert = builder.create();

		btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onOk("");

            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            if (callback != null) callback.onCancel("");
            
            alert.dismiss();
			Revenge.setIsShowingAlertDialog(false);
		} });

		// Unlike the notice dialogs, this one keeps the default window position and background.
		return alert;
	}


}
