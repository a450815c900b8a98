/*
 * Sign-in screen: the fields are prefilled with the last saved login and password, and the OK
 * button is enabled only when both are longer than 3 characters. send trims, saves and checks the
 * values, clears stored cookies and runs the authentication call on a background task. On success
 * it starts the splash intent, reports RESULT_OK and finishes; on failure it shows the server's
 * error text. A toolbar item leaves for registration step 1, and a support button opens a URL when
 * the constant dictionary has one.
 */
package com.garbetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.util.CookieManager;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.Settings;
import com.garbetro.util.SoftKeyboardUtil;

public class LoginAuthorizationActivity extends BaseActivity implements SoftKeyboardUtil.OnSoftKeyBoardHideListener {
	
    private static final String TAG = LoginAuthorizationActivity.class.getCanonicalName();
    private EditText userLogin;
    public static final int MENU_ID_REGISTRATION = Menu.FIRST;
	private EditText userPassword;
	private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_login_auth_user);
        // Default result, so leaving by back or by registration reports cancel; only a successful
        // sign-in changes it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.setTitle(R.string.str_login_user_title);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        SoftKeyboardUtil.observeSoftKeyBoard(this, this);
        
        userLogin = ((EditText) findViewById(R.id.user_login));
        final String lastLogin = Settings.getLastUserLogin();
        userLogin.setText(lastLogin);
        // Puts the cursor after the prefilled login.
        userLogin.setSelection(lastLogin.length());
        
        userPassword = (EditText) findViewById(R.id.user_password);
        final String lastPass = Settings.getLastUserPassword();
        userPassword.setText(lastPass);
        userPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done key submits the form; returning false leaves the event
				// unconsumed.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					send();
				}
				return false;
			}
		});
        
        loginButton = (Button)findViewById(R.id.login_auth_btn_ok);
        loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is disabled at once to block repeated taps; afterwards only an edit
				// to either field enables it again.
				loginButton.setEnabled(false);
				loginButton.setAlpha(0.5f);
				send();
			}
		});
        
        userLogin.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both fields must be longer than 3 characters: "abcd" with "1234" enables the
				// button, "abc" with "1234" disables it. The password watcher below applies the
				// same rule.
				if(s.toString().length() > 3 && userPassword.getText().length() > 3) {
					loginButton.setEnabled(true);
					loginButton.setAlpha(1f);
				} else {
					loginButton.setEnabled(false);
					loginButton.setAlpha(0.5f);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
        
        userPassword.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.toString().length() > 3 && userLogin.getText().length() > 3) {
					loginButton.setEnabled(true);
					loginButton.setAlpha(1f);
				} else {
					loginButton.setEnabled(false);
					loginButton.setAlpha(0.5f);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
        
        // The watchers react only to edits, so the prefilled values are checked once here.
        if(userLogin.getText().length() > 3 && userPassword.getText().length() > 3) {
			loginButton.setEnabled(true);
			loginButton.setAlpha(1f);
		}
        
        GarbeTroApplication.showSoftKeyboard(this, WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, 0);
        
        // Without "support_url" the support button gets no listener, and tapping it does nothing.
        if(GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("support_url")) {
        	final String openURL = GarbeTroApplication.constantDictionary.optString("support_url");
            findViewById(R.id.support_button).setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
    				startActivity(intent);
    			}
    		});
		}
    }
    
    private void send() {

        String login = userLogin.getText().toString().trim();
        String pass = userPassword.getText().toString().trim();
        // Puts the trimmed login back into the field, which also runs the login watcher.
        userLogin.setText(login);

        // Saved before the empty check, so even empty values replace the stored ones.
        Settings.setLastUserLogin(login);
        Settings.setLastUserPassword(pass);
        if (login == null || login.length() == 0 || pass == null || pass.length() == 0) {
            Toast.makeText(GarbeTroApplication.getInstance(), R.string.err_username_password_null, Toast.LENGTH_LONG).show();
            return;
        }

        // Clears cookies in the clients and in preferences first, so the auth request starts with
        // none stored.
        CookieManager.getInstance().clearCookiesFromClientsAndPref();

        GarbeTroApplication.hideSoftKeyboard(this, 0);


        /**
         * Asynchronous task to authorize user.
         */
        new LPAsyncTask<String, Void, GarbeTroResponse>(this) {

            @Override
            protected GarbeTroResponse doInBackground(String... args) {
            	
            	// Runs on the background thread before the null check, so local data is wiped even
            	// when the input is rejected.
            	GarbeTroApplication.clearDBandMaps();
                if (args[0] == null || args[1] == null) {
                    return new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, getString(R.string.err_username_password_null), null);
                }

                // Any exception is logged and turned into an UNKNOWN_ERROR response that carries
                // the empty-credentials message.
                try {
                    return GarbeTroApplication.getInstance().getAccountService().authUser(args[0], args[1]);
                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                    return new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, getString(R.string.err_username_password_null), null);
                }
            }

            protected void onPostExecute(GarbeTroResponse result) {
                super.onPostExecute(result);

                // The splash screen starts before this activity reports RESULT_OK and finishes.
                if (result.ok) {


                    //show new intent
                    Intent splashIntent = GarbeTroApplication.getInstance().getSplashIntent();
                    startActivity(splashIntent);
                    setResult(Activity.RESULT_OK);
                    LoginAuthorizationActivity.this.finish();
                } else{
                	GarbeTroApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                }
            }

        }.executeInThreadPool(login, pass);
    }
    
    @Override
    public void onSoftKeyBoardVisibilityChanged(boolean visible, int newKeyboardHeight) {
        // A new height is stored only when it differs from the current one and exceeds a fifth of
        // the screen height; on a 1920 px screen the limit is 384, so 300 is ignored and 700 is
        // stored.
        if (GarbeTroApplication.getInstance().getCurrentKeyboardHeight() != newKeyboardHeight) {
            if (newKeyboardHeight > (GarbeTroApplication.displayMetrics.heightPixels / 5))
                GarbeTroApplication.getInstance().setCurrentKeyboardHeight(newKeyboardHeight);
        }

    }
    
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back plays the reverse of the slide animation used in onCreate.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
	
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_ID_REGISTRATION, 1, getString(R.string.str_create_master_registration)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Opens registration step 1 and finishes this screen at once, leaving RESULT_CANCELED as
		// its result.
		if (item.getItemId() == MENU_ID_REGISTRATION) {
			
			Intent intent = new Intent(this, CreateUserMasterStep1.class);
			startActivityForResult(intent, GarbeTroApplication.NEW_ACTIVITY);
			finish();
			return true;
		}
		else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
		
	}
}
