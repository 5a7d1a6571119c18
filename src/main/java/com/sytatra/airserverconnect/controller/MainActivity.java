/*
 * Drives the device list screen and the whole connect flow. A tapped destination goes through
 * onDestinationChosen, which ignores it, shows an audio notice, disconnects it if busy, or passes
 * it to requestProjectionThenConnect. That method asks for screen capture consent only when none
 * is held, parks the destination in pendingDestination until onActivityResult, then calls
 * connectToDestination. connectToDestination shows a cancelable progress dialog and then either
 * prompts for a password or PIN, passing realm and nonce along, or starts the connect service.
 * Destinations also come from a launch URI, a scanned QR code or the manual address prompt, and
 * onDestroy disconnects, stops both services and clears the busy flags in the shared cache.
 */
package com.sytatra.airserverconnect.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.controller.QRCode.ScannerFragmentActivity;
import com.sytatra.airserverconnect.discovery.Destination;
import com.sytatra.airserverconnect.media.SessionState;
import com.sytatra.airserverconnect.service.AirPlayNtpService;
import com.sytatra.airserverconnect.service.AirServerConnectService;
import com.ui.helper.ActivityHelper;
import com.ui.helper.ToolbarHelper;

import java.net.UnknownHostException;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements DestinationChosenListener {
	
	static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Created in onCreate and unregistered and nulled in onDestroy.
	 */
	private ConnectionStateReceiver connectionTracker = null;
	/**
	 * The progress dialog currently on screen, if any; connectToDestination dismisses the previous
	 * one before it shows a new one, so attempts do not stack dialogs.
	 */
	private ProgressDialog connectingDialog = null;
	/**
	 * Holds the chosen destination while the screen-capture consent screen is up; onActivityResult
	 * request code 1 reads it back.
	 */
	private Destination pendingDestination;

	/**
	 * Both the Cancel button and a back-press or outside-tap cancel are wired to the same
	 * CancelCallback, so either way of leaving reaches it. The dialog is returned so the caller
	 * can keep it and dismiss it later.
	 */
	private ProgressDialog showConnectingDialog(String dest, final CancelCallback callback) {
		ProgressDialog pd = new ProgressDialog(this, R.style.Base_Theme_AppCompat_Light_Dialog);
		pd.setIcon(R.drawable.ic_launcher);
		pd.setTitle(R.string.app_name);
		pd.setMessage(getString(R.string.message_connecting_to, dest));
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new ConnectCancelClickListener(this, callback));
		pd.setOnCancelListener(new ConnectCancelDialogListener(this, callback));
		pd.show();
		return pd;
	}

	/**
	 * A null destination sends the disconnect intent without a "destination" extra, and onDestroy
	 * relies on that form. Otherwise the destination is attached and the service receives the
	 * "disconnect" action.
	 */
	void sendDisconnect(Destination dest) {
		Intent disconnectService = new Intent(this, AirServerConnectService.class);
		
		if (dest != null)  disconnectService.putExtra("destination", dest);
		disconnectService.setAction("disconnect");
		startService(disconnectService);
	}

	final void promptForPassword(Destination dest, final String realm,
			final String nonce) {
		// The realm and nonce go to the listener with the destination, so a retry after the prompt
		// can carry the same values.
		showPasswordPrompt(dest.host, new PasswordConnectListener(this, dest, realm, nonce));
	}
	
	/**
	 * The connecting dialog is shown before the credential checks, so it stays up behind any
	 * password or PIN prompt that follows.
	 */
	void connectToDestination(Destination d, String realm, String nonce, String password) {
		dismissConnectingDialog();				
		connectingDialog = showConnectingDialog(d.host, new ConnectCancelListener(this, d));
		// A null password argument falls back to the one stored on the destination. The user is
		// prompted only when both are null.
		if(password == null)  password = d.password;
		
		// The password check comes before the PIN check, so a destination that needs both is asked
		// for a password.
		if (d.needsPassword() && password == null) {
			promptForPassword(d, realm, nonce);
		}
		else if (d.needsPin() && password == null) {
			promptForPin(d, realm, nonce);
		}
		else {
			Intent connectService= new Intent(this, AirServerConnectService.class);
			connectService.putExtra("destination", d);
			
			if(password != null) {
				// Only a non-null password is saved on the destination, and it is saved before the
				// service is started.
				d.savePassword(password);
			}
			
			// The nonce and realm extras are added only when they are non-null, so a first attempt
			// with no challenge sends neither.
			if(nonce != null) {
				connectService.putExtra("nonce", nonce);
			}
				
			if(realm != null) {
				connectService.putExtra("realm", realm);
			}
			
			connectService.setAction("connect");
			startService(connectService);
		}
	}
	
	/**
	 * The address field is prefilled with the "IP" value from the "CachedConnections" preferences.
	 * SaveAddressListener receives those preferences and the field, and Cancel goes to
	 * SkipClickListener with the same callback.
	 */
	private void showIpPrompt(final ConnectCallback callback) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
		final AlertDialog ipPrompt = dialogBuilder.create();
		final EditText address = new EditText(this);
		address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		address.setHint(R.string.ip_prompt_hint);
		SharedPreferences prefs = AirServerConnectApplication.
				getAppContext().
				getSharedPreferences("CachedConnections", this.MODE_PRIVATE);
		String lastAddress = prefs.getString("IP", null);

		FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // With dpToPixels, this gives 20dp side margins and 10dp top and bottom margins around the
        // field inside the frame.
        params.leftMargin = params.rightMargin = dpToPixels(20);
        params.topMargin = params.bottomMargin = dpToPixels(10);
        address.setLayoutParams(params);

        if (lastAddress != null) {
			address.setText(lastAddress);
		}
        container.addView(address);
		ipPrompt.setView(container);

		ipPrompt.setTitle(R.string.ip_prompt_title);
		ipPrompt.setCancelable(true);
		ipPrompt.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok),
				new SaveAddressListener(this, prefs, address, callback));
		ipPrompt.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new SkipClickListener(this, callback));

		// Asks for the soft keyboard to be visible as the dialog opens, so the user can type at
		// once.
		ipPrompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		ipPrompt.show();
	}
	
	/**
	 * The field takes numeric input shown as a password, and the message quotes the destination
	 * name.
	 */
	private void showPasscodePrompt(String destination, final ConnectCallback callback) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
		AlertDialog codePrompt = dialogBuilder.create();
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
        		| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		et.setHint(R.string.passcode_prompt_hint);
		FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = dpToPixels(20);
        params.topMargin = params.bottomMargin = dpToPixels(10);
        et.setLayoutParams(params);

        container.addView(et);
		codePrompt.setView(container);
		codePrompt.setTitle(R.string.passcode_prompt_title);
		codePrompt.setMessage(getString(R.string.passcode_prompt_message) + " \"" + destination + "\"");

		codePrompt.setCancelable(true);
		codePrompt.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok),
				new PasscodeSubmitListener(this, callback, et));
		codePrompt.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new CancelClickListener(this, callback));
		
		codePrompt.getWindow().setSoftInputMode(
				   WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		codePrompt.show();
	}

	/**
	 * Scales by the screen's horizontal physical dpi (xdpi) divided by the 160 dpi baseline. For
	 * example, xdpi 320 gives a factor of 2.0, so 20dp becomes 40 px and 10dp becomes 20 px. The
	 * cast keeps the arithmetic in float before rounding.
	 */
	private int dpToPixels(int dp) {
		return Math.round((float)dp * (getResources().getDisplayMetrics().xdpi /
				DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * SessionState.projection is shared static state. Once consent has been granted, later
	 * connections skip the capture intent and connect at once with the destination's stored
	 * password.
	 */
	void requestProjectionThenConnect(Destination d) {
        if(SessionState.projection == null) {
            MediaProjectionManager mediaProjectionManager = 
                (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            pendingDestination = d;
            // Request code 1 ties this result to the first case in onActivityResult.
            startActivityForResult(intent, 1);
            return;
        }

        connectToDestination(d, null, null, d.password);
	}
	
	private void promptForPin(Destination dest, final String realm,
			final String nonce) {
		showPasscodePrompt(dest.host, new PinConnectListener(this, dest, realm, nonce));
	}
	
	/**
	 * Nulling the field after dismissing it makes repeat calls do nothing.
	 */
	final void dismissConnectingDialog() {
		if (connectingDialog != null)  {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
	}
	
	/**
	 * The field takes text shown as a password. OK submits through PasswordSubmitListener, and
	 * Cancel goes to DismissClickListener with the same callback.
	 */
	private void showPasswordPrompt(String destination, final ConnectCallback callback) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
		AlertDialog ap = dialogBuilder.create();
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD 
													| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
		et.setHint(R.string.password_prompt_hint);
		
		FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = dpToPixels(20);
        params.topMargin = params.bottomMargin = dpToPixels(10);
        et.setLayoutParams(params);

        container.addView(et);
        ap.setView(container);
		ap.setTitle(R.string.password_prompt_title);
		ap.setMessage(getString(R.string.password_prompt_message) + " \"" + destination + "\"");

		ap.setCancelable(true);
		ap.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok),
				new PasswordSubmitListener(this, callback, et));
		ap.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DismissClickListener(this, callback));
		
		ap.getWindow().setSoftInputMode(
				   WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		ap.show();
	}

    @Override
    public void onDestinationChosen(DestinationAdapter adapter, final Destination destination) {
    	// The checks run in order. An unavailable mirror-capable non-RAOP destination is ignored,
    	// and so is any non-mirror non-RAOP one. An audio-only destination that came from no URI
    	// and was not resolved by name only gets an info dialog. A busy destination is
    	// disconnected. Everything else connects.
    	if(!destination.isAvailable() && destination.mirrorCapable && !destination.isRaop) {
    		return;
    	}
    	else if(!destination.mirrorCapable && !destination.isRaop) {
			return;
		}

    	else if(!destination.mirrorCapable && !destination.fromUri && !destination.resolvedByName) {
        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        	AlertDialog ad = dialogBuilder.create();
        	ad.setIcon(R.drawable.ic_volume_up_32dp);
        	ad.setTitle(R.string.audio_prompt_title);
        	ad.setMessage(getString(R.string.audio_prompt_message));
        	ad.setCancelable(true);
        	ad.setButton(DialogInterface.BUTTON_POSITIVE,
			getString(android.R.string.ok),
			new EmptyClickListener(this));
        	ad.show();

            if (destination != null) {
                ((AirServerConnectApplication) getApplication()).sendAudioTracking(destination.getModel(), destination.getVersion());
            }

    	}
    	else if(destination.busy) {
            // A busy destination is disconnected when tapped. The adapter is null when this method
            // is called from a QR scan, so the row is refreshed only when an adapter was passed.
            sendDisconnect(destination);
            if (adapter != null) {
                adapter.addOrUpdate(destination);
            }
    	}
        else
            requestProjectionThenConnect(destination);
    }

    /**
     * Opens the vendor's web page in whatever app handles ACTION_VIEW for that address.
     */
    public void downloadAirServer(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor.example/"));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the screen-capture consent result and 2 is the QR scanner result,
        // matching the codes passed to startActivityForResult.
        switch(requestCode) {
            case 1:
                if(resultCode != RESULT_OK) {
                    ((AirServerConnectApplication) getApplication()).sendAlertTracking("Projection", false);
                    Toast.makeText(this, getString(R.string.mirroring_cancelled), Toast.LENGTH_SHORT).show();
                }
                else {
                    ((AirServerConnectApplication) getApplication()).sendAlertTracking("Projection", true);
                    MediaProjectionManager mediaProjectionManager =
                            (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // Stored in the shared SessionState before the callback is registered, so
                    // later connects can reuse it without asking again.
                    SessionState.projection = mediaProjectionManager.getMediaProjection(resultCode, data);
                    SessionState.projection.registerCallback(new MirroringCallback(this), null);
                    // All auth arguments are null here, so connectToDestination falls back to the
                    // pending destination's stored password and prompts if that is missing too.
                    connectToDestination(pendingDestination, null, null, null);
                }
                break;
            case 2:
                if(resultCode == RESULT_OK) {
                    Log.d(TAG, "barcode uri: " + data.getData());
                    try {
                        ((AirServerConnectApplication) getApplication()).sendAlertTracking("QRCode", true);
                        // A scanned destination goes through the full onDestinationChosen checks
                        // with no adapter. The launch-URI path in onCreate skips those checks.
                        onDestinationChosen(null, new Destination(this, data.getData()));
                    } catch (UnknownHostException ex) {
                        // The Destination constructor can throw UnknownHostException for the
                        // scanned URI. The error is shown as a toast instead of a connect attempt.
                        Toast.makeText(this, getString(R.string.error_connecting, ex.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    ((AirServerConnectApplication) getApplication()).sendAlertTracking("QRCode", false);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The receiver is created before the layout and released in onDestroy.
        connectionTracker = new ConnectionStateReceiver(this);
		setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.app_24dp_padded);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.custom_theme_color)));
        ActivityHelper.setup(this);
        ToolbarHelper.setTitle(
                getSupportActionBar(),
                ActivityHelper.createTitle(this,
                        R.string.app_name,
                        2));

        // If we're being started with a URL intent, fire off a connection.
		Intent i = getIntent();
		// A URI the activity was launched with goes straight to requestProjectionThenConnect. Any
		// exception while parsing or connecting is only logged.
		if(i != null && i.getData() != null) {
			Uri u = i.getData();
			Log.d(TAG, "intent: " + u);
			try {
                requestProjectionThenConnect(new Destination(this, u));
			} catch (Exception e) {
				Log.e(TAG, "Error processing url: " + u, e);
			}
		}

        // Started on every creation and stopped in onDestroy.
        startService(new Intent(this, AirPlayNtpService.class));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_menu, menu);
        PackageManager pm = this.getPackageManager();
        // Without a camera the QR item is removed, so the action_qr branch cannot be reached on
        // such devices.
        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.removeItem(R.id.action_qr);
        }
		return true;
	}
		
	@Override
	protected void onDestroy() {
		connectionTracker.unregister();
		connectionTracker = null;

		// Make sure that we disconnect any active connections before we leave.
		sendDisconnect((Destination)null);
		
		// Both services are stopped after the disconnect intent has been sent.
		stopService(new Intent(this, AirPlayNtpService.class));
		stopService(new Intent(this, AirServerConnectService.class));
		
		// Clearing the busy flags matters because a later user refresh in RecyclerViewFragment
		// keeps only busy cache entries. With the flags cleared, stale entries are dropped.
		for(Map.Entry<String, Destination> e : (Iterable<Map.Entry<String, Destination>>) SessionState.cache.entrySet()) {
			Destination dest = e.getValue();
			dest.busy = false;
		}
        super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.action_refresh:
        		// Stopping and then restarting with the user flag set makes the fragment clear its
        		// list and prune the shared cache before browsing again.
        		RecyclerViewFragment frag = (RecyclerViewFragment) getSupportFragmentManager().findFragmentById(R.id.recycler_fragment);
        		if(frag != null) {
        			frag.stopBrowsing();
        			frag.startBrowsing(true);
        		}
        		((AirServerConnectApplication) getApplication()).sendActionTracking("Refresh");
        		break;
            case R.id.action_manual_connect:
                showIpPrompt(new ManualConnectListener(this));
                break;
            case R.id.action_support:
                ((AirServerConnectApplication) getApplication()).sendActionTracking("Support");
                final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://support.vendor.example"));
                startActivity(intent);
                break;
            case R.id.action_about:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
            case R.id.action_qr:
                // Request code 3 matches onRequestPermissionsResult. Whether permission was
                // already held or is granted there, the scanner starts with request code 2.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
                }
                else {
                    Intent scanner = new Intent(this, ScannerFragmentActivity.class);
                    startActivityForResult(scanner, 2);
                }
                break;
            default:
        }
        // Every item, including unmatched ones, is reported as handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 3:
                // An empty results array, as when the request is interrupted, is treated the same
                // as a denial.
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.qrscan_cancelled), Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent scanner = new Intent(this, ScannerFragmentActivity.class);
                    startActivityForResult(scanner, 2);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AirServerConnectApplication) getApplication()).sendImageTracking("Main");
    }
}
