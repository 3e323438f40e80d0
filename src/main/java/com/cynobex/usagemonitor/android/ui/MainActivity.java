package com.cynobex.usagemonitor.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.debug.DebugActivity;
import com.cynobex.usagemonitor.android.ui.status.Status;
import com.cynobex.usagemonitor.android.ui.status.StatusSelector;
import com.cynobex.usagemonitor.android.ui.surveys.HalfHourDiariesActivity;
import com.cynobex.usagemonitor.android.ui.surveys.MySurveysProxyActivity;
import com.cynobex.usagemonitor.android.ui.surveys.ReminderTimesActivity;
import com.cynobex.usagemonitor.android.ui.surveys.TutorialsActivity;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.custom.TnsSdkWrapper;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.Date;

/**
 * Displays the main UI screen and through it launches the other UI facilities
 *
 */
public class MainActivity extends RegistrationFlowActivity {

	private View mainScreenLayout;
	
	private View statusBarLayout;
	
	private TextView statusTextView;

	private Button mainButton;
	
	private TextView bodyTextTitle;
	
	private TextView bodyText;
	
	private ImageView mainLogo;
	
	private ImageView splashScreenLogo;
	
	private boolean splashScreenShown;
	
	private boolean splashDecided;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
		Utils.logInfo( "=====================" );
		Utils.logInfo( "MainActivity.onCreate" );
		Utils.logInfo( "=====================" );
		
		// forward to the parent implementation
		super.onCreate( savedInstanceState );
		
		// set the view
		setContentView( R.layout.main );
		
		// load all of the UI references
		this.mainScreenLayout = findViewById( R.id.MainScreenLayout );
		this.mainButton = (Button)findViewById( R.id.MainButton );
		this.bodyTextTitle = (TextView)findViewById( R.id.BodyTextTitle );
		this.bodyText = (TextView)findViewById( R.id.BodyText );
		this.mainLogo = (ImageView)findViewById( R.id.MainLogo );
		this.splashScreenLogo = (ImageView)findViewById( R.id.SplashScreenLogo );
		this.statusBarLayout = findViewById( R.id.StatusBarLayout );
		this.statusTextView = (TextView)findViewById( R.id.StatusTextView );
		
		
		// if a reset is pending and the user still has to register or agree to the terms
		// then we'll show the splash screen
		if( (this.application.isResetPending() == true) &&
				((this.application.isUserRegistered() == false) ||
				 (this.application.areTermsAgreed() == false) ) ) {
			
			// A pending reset with registration or terms still outstanding means onPostResume will
			// start a registration or licence flow. The splash is fixed now so the status screen
			// never flashes first.
			this.splashScreenShown = true;
			this.splashDecided = true;
			
		}
		// otherwise we'll start with no splash screen and decide later
		else {
			// The splash stays undecided. The first setSplashScreen call, or the first activity
			// result, settles it.
			this.splashScreenShown = false;
			this.splashDecided = false;
		}
		
		Utils.logDebug( "MainActivity.onCreate splashScreen = " + this.splashScreenShown );
		
		// setup the navigation drawer
		DrawerLayout drawer = (DrawerLayout)findViewById( R.id.drawer_layout );
		ListView drawerList = (ListView)findViewById( R.id.left_drawer );
		this.setupDrawer( drawer, drawerList, false );

		// Check if the Intent will cause synchronisation of TNS Counters.
		// We don't do it here, because we need all views to be configured.
		// But, if the intent is set, we make sure it gets handled
		handleSyncIntent( this.getIntent() );
		
	}
	
	/**
	 * Handles intents whose data is exactly:
	 * 		tnsapp://synccounters
	 * When the user is registered, has agreed the terms and counter sync is enabled,
	 * the TNS SDK link is initialised and a synchronisation performed once the
	 * layout has been completed.
	 * 
	 * @param target	The intent to handle, may be null.
	 */
	private void handleSyncIntent( Intent target ) {
		// The data check must come before getDataString, which is compared with equals. Only this
		// exact, case-sensitive string triggers a sync.
		if( this.application.isUserRegistered()
		&&  this.application.areTermsAgreed()
		&&  this.getResources().getBoolean( R.bool.enable_tns_russia_counter_sync )
		&&  (target != null)
		&&  (target.getData() != null)
		&&  target.getDataString().equals( "tnsapp://synccounters" ) ) {
			
			// wait for the next global layout so that the views are set up
			// before the synchronisation runs
			ViewTreeObserver observer = this.mainScreenLayout.getViewTreeObserver();
			// Each qualifying intent adds its own listener, so each one gives its own
			// initialise-and-sync on the next layout pass.
			observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Global layout fires on every layout pass, so the listener removes itself
					// first to run the sync only once. removeOnGlobalLayoutListener exists only
					// from API 16; older devices need the deprecated name.
					if (android.os.Build.VERSION.SDK_INT < 16) {
						MainActivity.this.mainScreenLayout.getViewTreeObserver().removeGlobalOnLayoutListener( this );
					}
					else {
						MainActivity.this.mainScreenLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
					}
					
					// Initialise the link with TNS code
					TnsSdkWrapper.initialise( MainActivity.this );
					
					// Perform the counter synchronisation
					TnsSdkWrapper.performSync( MainActivity.this );
					
				}
			});
			
		}
	}
	
	@Override
	protected void onPause() {
		
		Utils.logDebug( "MainActivity.onPause" );
		
		// Always forward to the parent first
		super.onPause();
		
		// release the broadcast receiver
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( this.stateReceiver );
		
	}
	
	/**
	 * Create a new broadcast receiver for listening out for global application
	 * broadcasts that will change the application state.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			
			// Only broadcasts acted on here are acknowledged to the application. Any other action
			// passes through unacknowledged.
			boolean handledBroadcast = false;
			
			// get the broadcast action string
			String action = intent.getAction();
			
			Utils.logDebug( "MainActivity received broadcast " + action );
			
			// listen out for update state broadcasts to update the UI
			if( action.equals( "ACTION_UPDATE_STATE" ) ) {
				
				// mark that we've handled the broadcast
				handledBroadcast = true;
				
				updateUiState();
				// The layout and menu are brought up to date before any dialog is chosen from the
				// same state.
				updateDialogUi();
				
			}
			
			// let the application know if we handled the broadcast
			if( handledBroadcast == true ) {
				
				MainActivity.this.application.acknowledgeBroadcast( intent );
				
			}
			
		} 
	};
	
	@Override
	protected void onResume() {
		
		Utils.logDebug( "MainActivity.onResume" );
		
		// register for state update broadcasts
		IntentFilter filter = new IntentFilter();
		filter.addAction( "ACTION_UPDATE_STATE" );
		// Registered before super.onResume so a state broadcast sent while the parent resumes is
		// not missed. It is paired with the unregister in onPause.
		LocalBroadcastManager.getInstance( this ).registerReceiver( this.stateReceiver, filter );
		
		// forward to parent after we've started listening for state changes
		super.onResume();

		// update the screen visibility before we handle any warnings
		updateUiState();
		
		// show warnings
		TextView connectToDevWarning = (TextView)findViewById( R.id.ConnectToDevWarning );
		// The warning is refreshed on every resume, so a server change made elsewhere shows on
		// return.
		if( UMApplication.isUsingDevServer() ) {
			
			connectToDevWarning.setVisibility( View.VISIBLE );
			connectToDevWarning.setText( "Connected to " + UMApplication.getServerUrl() );
			
		}
		else {
			
			connectToDevWarning.setVisibility( View.GONE );
			
		}
		
	}

	@Override
	protected void onPostResume() {
		
		Utils.logDebug( "MainActivity.onPostResume" );
		
		// Always forward first
		super.onPostResume();
		
		Intent intent = this.getIntent();
		// The extra is removed before acting. Later resumes of the same intent, such as a return
		// from the registration flow, then fall through to the reset check instead of restarting
		// registration.
		if( intent.hasExtra( "force_registration" ) == true ) {
			
			Utils.logDebug( "MainActivity.onPostResume found EXTRA_FORCE_REGISTRATION extra" );
			
			// remove the extra
			intent.removeExtra( "force_registration" );

			// show the splash screen
			setSplashScreen( true );
			
			// it should display a registration flow activity
			startRegistrationFlow();
			
		}
		else if( this.application.isResetPending() ) {
			
			// if the user needs to be registered then start the registration flow
			// else start the terms acceptance flow if required
			if( this.application.isUserRegistered() == false ) {
				
				// show the splash screen while we start the registration flow
				setSplashScreen( true );
				
				// A pending reset is cleared after this branch whether or not a flow was started
				// here.
				startRegistrationFlow();
				
			}
			else if( this.application.areTermsAgreed() == false ) {
				
				// show the splash screen while we start the licence screen
				setSplashScreen( true );
				
				continueToLicence();
				
			}
		
			// mark that we've handled any reset
			this.application.setResetPending( false );	
			
		}
		
		// set up any dialogs based on the application state with our handler method
		updateDialogUi();
		
	}
	
	@Override
	protected void onNewIntent( Intent intent )
	{
		Utils.logDebug( "MainActivity.onNewIntent" );
		
		// check for force registration extra so that the intent can be dealt
		// with in onPostResume
		if( intent.hasExtra( "force_registration" ) == true ) {
			
			// update the intent so that we can deal with it in onPostResume
			this.setIntent( intent );
			
		}
		else {
			// A force-registration intent replaces getIntent and waits for onPostResume. Any other
			// new intent is checked for a counter sync at once and is not stored.
			handleSyncIntent( intent );
		}
		
	}
	
	/**
	 * Update all of the UI components to the current application state.
	 */
	private void updateUiState() {
		
		Utils.logDebug( "MainActivity.updateUIState" );
		
		// update the menu
		this.supportInvalidateOptionsMenu();
		
		// update the visibility of the screen layouts
		updateScreenLayout();
		
		// and the state of the controls in the navigation drawer
		buildDrawerItems();
		
	}
	
	/**
	 * Update any of the dialog UI to display to the user what the current dialog state
	 * should be based on the application's state.
	 */
	private void updateDialogUi() {
	
		Utils.logDebug( "MainActivity.updateDialogUI" );
		
		// Do not perform any dialog updates until the user has agreed
		// to the terms and is registered
		if( this.application.areTermsAgreed() &&
				(this.application.isUserRegistered() == true) ) {
			
			TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();
			// Order sets precedence: a completed touchpoints loan panel beats deactivation, which
			// beats single-scan mode. At most one dialog path runs per update.
			if( (touchpointsManager.isTouchpointsEnabled() == true) &&
					(touchpointsManager.isPanelComplete() == true) &&
					(touchpointsManager.isTouchpointsLoanDevice() == true) ) {
				
				showTouchPointsCompleteDialog();
				
			}
			else if( this.application.isDeviceDeactivated() ) {
				
				handleDeviceDeactivated();
				
			}
			else if( this.application.isSingleScanMode() ) {
				
				handleSingleScan();
				
			}
			
		}
		
	}
	
	/**
	 * Detects those states in which the main screen should not display the status
	 * because another screen takes precedence over it.
	 */
	private boolean isMainScreenBlocked() {
		
		// True only for a registered user with agreed terms who is deactivated, in single-scan
		// mode, or holds a completed touchpoints loan device. The status layout then gives way to
		// the splash background and the dialogs.
		return ( this.application.isUserRegistered()
				&& this.application.areTermsAgreed()
				&& ( this.application.isDeviceDeactivated()
						|| this.application.isSingleScanMode()
						|| (TouchpointsManager.getInstance().isPanelComplete()
								&& TouchpointsManager.getInstance().isTouchpointsLoanDevice()) ) );
		
	}

	/**
	 * Update the main layout container based on the application state to
	 * display the correct container and state in that container.
	 */
	private void updateScreenLayout() {
	
		Utils.logDebug( "MainActivity.updateScreenLayout splashScreen = " +
				this.splashScreenShown + ", registered = " +
				this.application.isUserRegistered() +", termsAgreed = " + this.application.areTermsAgreed() );
		
		// The drawer stays hidden unless the status layout is shown and the terms are agreed.
		boolean showNavigationDrawer = false;
		
		// if we don't need a splash screen then fill the main screen layout from
		// the available status settings
		if( (this.splashScreenShown == false)
		&&  ! isMainScreenBlocked() ) {
			
			// Contents specific to showing status, not splash screen
			
			// Setup background
			this.mainScreenLayout.setBackgroundResource( R.color.activity_background );
			
			// setup the visibility of all of the components
			bodyTextTitle.setVisibility( View.VISIBLE );
			bodyText.setVisibility( View.VISIBLE );
			statusBarLayout.setVisibility( View.VISIBLE );
			mainLogo.setVisibility( View.VISIBLE );
			// INVISIBLE rather than GONE, so the hidden logo keeps its space and the layout does
			// not shift between splash and status.
			splashScreenLogo.setVisibility( View.INVISIBLE );
			
			// The main button's visibility is not set in this branch. applyStatus decides it from
			// the status button label.
			this.statusTextView.setText( buildStatusText() );
			
			// Check for surveys when we drop back to the main screen
			SurveyManager.getInstance().refresh();
			
			// select the state of the view and display it
			applyStatus( StatusSelector.selectStatus( this.application ) );
			
			// show the navigation drawer if the terms have been agreed
			showNavigationDrawer = ( this.application.areTermsAgreed() ? true : false );

			
		}
		else {
			
			// Contents specific to showing splash screen, not status
			
			// Setup background
			this.mainScreenLayout.setBackgroundResource( R.color.splash_screen_background );
			
			// setup the visibility of all of the components
			this.mainButton.setVisibility( View.INVISIBLE );
			bodyTextTitle.setVisibility( View.INVISIBLE );
			bodyText.setVisibility( View.INVISIBLE );
			statusBarLayout.setVisibility( View.INVISIBLE );
			mainLogo.setVisibility( View.INVISIBLE );
			splashScreenLogo.setVisibility( View.VISIBLE );
			
			// hide the navigation drawer whilst the splash screen is visible
			showNavigationDrawer = false;
		}
		
		// update the navigation drawer visibility
		this.setNavigationDrawerVisible( showNavigationDrawer );
		
	}

	/**
	 * Apply the given status to the logo, title, body and button of the main screen.
	 */
	private void applyStatus( Status status ) {
		
		this.mainLogo.setImageResource( status.getIconId() );
		this.mainButton.setText( status.getButtonLabel() );
		this.bodyText.setText( status.getBody() );
		// hide the title rather than showing an empty one
		if( TextUtils.isEmpty(status.getTitle()) ) {
			this.bodyTextTitle.setVisibility( View.GONE );
		}
		else {
			// No need to make the title visible here. updateScreenLayout sets it VISIBLE before
			// every call, which undoes an earlier GONE.
			this.bodyTextTitle.setText( status.getTitle() );
		}
		if( TextUtils.isEmpty(status.getButtonLabel()) ) {
			// INVISIBLE keeps the button's space, so the body text keeps its position when a
			// status has no button.
			this.mainButton.setVisibility( View.INVISIBLE );
		}
		else {
			this.mainButton.setVisibility( View.VISIBLE );
		}
		
		applyStatusColor( status );
		
	}

	/**
	 * Configure the main layout text colors
	 */
	private void applyStatusColor(Status status) {
		
		// colour the title according to the status
		if( status.getColor() == Status.StatusColor.GREEN ) {
			// A colour outside these four leaves the title in the colour of the previous status.
			this.bodyTextTitle.setTextColor(
					getResources().getColor( R.color.main_screen_configured_title ) );
		}
		else if( status.getColor() == Status.StatusColor.AMBER ) {
			this.bodyTextTitle.setTextColor(
					getResources().getColor( R.color.main_screen_amber_title ) );
		}
		else if( status.getColor() == Status.StatusColor.RED ) {
			this.bodyTextTitle.setTextColor(
					getResources().getColor( R.color.main_screen_unconfigured_title ) );
		}
		else if( status.getColor() == Status.StatusColor.BLUE ) {
			this.bodyTextTitle.setTextColor(
					getResources().getColor( R.color.main_screen_privacy_mode_title ) );
		}
		
		// The click action is bound here, so every applyStatus call also rebinds the main button.
		bindStatusAction( status );
		
	}

	private void bindStatusAction( Status status ) {
		OnClickListener action = null;
		switch ( status.getAction() ) {
		case REGISTRATION:
			action = new OnClickListener() {
				@Override
				public void onClick( View v ) {
					setSplashScreen( true );
					startRegistrationFlow();
				}
			};
			break;
		case LICENCES:
			action = new OnClickListener() {
				@Override
				public void onClick( View v ) {
					setSplashScreen( true );
					continueToLicence();
				}
			};
			break;
		case PRIVACY_MODE:
			action = new OnClickListener() {
				@Override
				public void onClick( View v ) {
					MainActivity.this.application.stopPrivacyMode();
					updateUiState();
				}
			};
			break;
		case DIARY_SETUP:
			action = new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					startActivity( new Intent( MainActivity.this, ReminderTimesActivity.class ) );
				}
			};
			break;
		case VIEW_DATA:
			action = new OnClickListener() {
				@Override
				public void onClick( View v ) {
					BrowserActivity.startForResult(
							MainActivity.this, MainActivity.this.application.getDashboardUrl(),
							REQUEST_CODE_SHOW_MY_DATA );
				}
			};
			break;
		case SERVER_SYNC:
			action = new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					SurveyManager.getInstance().syncWithServer();
				}
			};
			break;
		case CONNECT:
			action = new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					MainActivity.this.application.startVPN();
					updateUiState();
				}
			};
			break;
		case TUTORIALS:
			// For TUTORIALS, DIARIES and SURVEYS the body is re-set as HTML, replacing the plain
			// text applyStatus just set.
			this.bodyText.setText( Html.fromHtml( status.getBody() ) );
			action = new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					startActivity( new Intent( MainActivity.this, TutorialsActivity.class ) );
				}
			};
			break;
		case DIARIES:
			this.bodyText.setText( Html.fromHtml( status.getBody() ) );
			action = new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					startActivity( new Intent( MainActivity.this, HalfHourDiariesActivity.class ) );
				}
			};
			break;
		case UPLOAD:
			action = new OnClickListener() {
				@Override
				public void onClick( View v ) {
					MainActivity.this.application.uploadDgpFiles();
				}
			};
			break;
		case SURVEYS:
			this.bodyText.setText( Html.fromHtml( status.getBody() ) );
			action = new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					startActivity( new Intent( MainActivity.this, MySurveysProxyActivity.class ) );
				}
			};
			break;
		default:
			break;
		}
		// Actions not listed leave action null, which clears any listener from the previous
		// status.
		this.mainButton.setOnClickListener( action );
		
	}
	
	/**
	 * Create the text to be rendered in the status text view.  The text will change
	 * depending on whether the user is registered and agreed to the terms and
	 * whether various debug settings are enabled or not.
	 * @return String containing the text to be displayed on the screen
	 */
	private String buildStatusText() {
		
		// blank by default
		String screenStatus = "";
		
		// Only report who we've registered as and our last data upload once the
		// user has registered and agreed the licence
		if( (this.application.areTermsAgreed() == true)
		&& (this.application.isUserRegistered() == true) ) {
			
			String displayName = this.application.getDisplayName();
			if( displayName != null ) {
				
				// With no display name only the newline below is added, giving an empty first
				// line.
				screenStatus += String.format( getString( R.string.app_status_registered ), displayName );
				
			}
			// Kept even without a name so the last-upload text always sits on the second line.
			screenStatus += "\n";
			
			// add the last upload text
			screenStatus += buildLastUploadText();
			screenStatus += "\n";
			
		}
		
		// append the app version when enabled
		if( UiDefaults.getDefaultValue() == 1 ) {
			
			// get a handle to our package data
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = null;
			
			// try and load the version data we need from the package manager
			try {
				
				// load the package info for the app
				packageInfo = packageManager.getPackageInfo( getPackageName(), 0 );
				
				// append the version info to the status text
				String version = packageInfo.versionName;
			    // The version is appended after any registration lines. If the package info cannot
			    // be loaded, it is left out without an error shown.
			    screenStatus += String.format( getString( R.string.app_status_version ), version );
			
			} catch (PackageManager.NameNotFoundException e) {
				
				// the version is left out if the package info can't be loaded
				
			}
			
		}
		
		return( screenStatus );
		
	} // end method buildStatusText
	
	/**
	 * Create the text to be rendered in the status text view.  The assumption
	 * is that this method is only called when the device is registered and
	 * the device has agreed to the terms.
	 * @return String containing the text to be displayed on the screen
	 */
	private String buildLastUploadText() {
		
		// blank by default since we need to hide this text if there are any issues
		String uploadText = "";
		
		// no upload status is shown while the upload UI is disabled
		if( this.application.isUploadUiDisabled() == false ) {
			
			// get the last upload time in milliseconds since the epoch
			long lastUploadTime = this.application.getLastUploadTime();
			// Zero or negative means no upload has been recorded, and the upload line stays empty.
			if( lastUploadTime > 0 ) {
				
				Date lastUpload = new Date( lastUploadTime );
				uploadText += String.format( getString( R.string.app_status_last_upload ),
						Utils.formatLocalDateTime(lastUpload));
				
			}
			
		}
		
		return( uploadText );
		
	}
	
	/**
	 * Handle the case in which the device has been deactivated
	 */
	private void handleDeviceDeactivated() {
		
		// device has been deactivated
		showDeviceDeactivatedDialog();
		
	}
	
	/**
	 * Method triggered at various state transitions to display UI correctly for the current state of
	 * the app in single-scan mode.
	 */
	private void handleSingleScan() {
		
		// Dismiss / not the progress dialog depending on progress
		if( this.application.isSingleScanComplete() ) {
			
			// The progress dialog is dismissed before the result dialog so both are never on
			// screen.
			BaseDialogFragment.dismissDialog( this, TAG_PROGRESS_DIALOG );
			showSingleScanCompleteDialog();
			
		} else if( this.application.didSingleScanUploadFail() ) {
			
			BaseDialogFragment.dismissDialog( this, TAG_PROGRESS_DIALOG );
			showSingleScanUploadFailedDialog();
			
		} else {
			
			// Show the progress dialog
			showSingleScanProgressDialog();
			
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		
		// add the contents of our menu to the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.main_menu, menu );

		return( true );
	} // end method onCreateOptionsMenu
	
	@Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
		// figure out if the terms have been agreed and the device is registered
		boolean registered = this.application.isUserRegistered();
		boolean agreed = this.application.areTermsAgreed();
		boolean singleScan = this.application.isSingleScanMode();
		boolean deviceDeactivated = this.application.isDeviceDeactivated();
		boolean uiDisabled = this.application.isUploadUiDisabled();
		boolean navDrawerOpen = isDrawerOpen();
		
		// the basic state of the device
		boolean configured = ((registered == true) && (agreed == true) &&
				(singleScan == false) && (deviceDeactivated == false) );
		
		// setup the visibility of each menu item
		MenuItem registerItem = menu.findItem( R.id.main_menu_register_item );
		// The register item ignores whether a user is already registered. It is hidden only in
		// deactivated or single-scan states, or when the default value is not 1.
		if( (UiDefaults.getDefaultValue() == 1) && !deviceDeactivated && !singleScan ) {
			
			registerItem.setVisible( true );
			
		}
		else {
			
			registerItem.setVisible( false );
			
		}

		// display upload only when configured, upload UI enabled and drawer closed
		MenuItem uploadItem = menu.findItem( R.id.main_menu_upload_item );
		// Upload needs a registered, agreed, active, non-single-scan device with the upload UI
		// enabled and the drawer closed.
		if( configured == true && (uiDisabled == false) && (navDrawerOpen == false) ) {
			
			uploadItem.setVisible( true );
			
		}
		else {
			
			uploadItem.setVisible( false );
			
		}
		
		return( true );
		
    } // end method onPrepareOptionsMenu
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		boolean eventHandled = true;
		
		// get the ID of the selected item
		int id = item.getItemId();
		
		// first pass off to the base to deal with any common menu items
	    if( !super.onOptionsItemSelected( item ) ) {
	    	
			// Items are handled here only when the parent class did not consume them. eventHandled
			// stays true when the parent did.
			if( id == android.R.id.home ) {

		        // app icon in action bar clicked; go to this activity
		        Intent intent = new Intent(this, MainActivity.class);
		        // CLEAR_TOP removes any activities above an existing MainActivity in the task
		        // instead of stacking a second copy on top.
		        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		        startActivity( intent );
		        
			}
			// user wants to register a new user - jump to the registration screen
			else if( id == R.id.main_menu_register_item ) {
				
				// show the splash screen while we start the registration flow
				setSplashScreen( true );
				
				// starting registering the device
				startRegistrationFlow();
				
			}
			// user wants to upload their files to the server
			else if( id == R.id.main_menu_upload_item ) {

				this.application.forceEndDgpAndUpload();
				
			}
			// user wants to launch the debug activity
			else if( id == R.id.main_menu_debug_item ) {
				
				// create the intent for the debug activity
				Intent debugIntent = new Intent( this, DebugActivity.class );
				
				// and start it up
				this.startActivity(debugIntent);
				
			}
			else {
				
				// Unrecognised items report false so the system can pass them on.
				eventHandled = false;
				
			}
	    }
	    
	    return( eventHandled );
		
	}
	
	/**
	 * Runs the upload on a new thread each call, off the UI thread. Nothing here stops two uploads
	 * from overlapping.
	 */
	private void uploadDgpFilesInBackground() {
		
		// run the task on a background thread
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				
				MainActivity.this.application.uploadDgpFiles();
				
			}
		} ).start();
		
	}
	
	/**
	 * Marks the splash decision even when the requested state equals the current one. This stops
	 * onActivityResult from overriding it later. The layout is rebuilt only when the state
	 * actually flips.
	 */
	private void setSplashScreen( boolean show ) {
		
		// mark that we've made a decision about the splash screen
		this.splashDecided = true;
		
		// only update the layout when the splash screen state changes
		if( show != this.splashScreenShown ) {
		
			this.splashScreenShown = show;
			updateScreenLayout();
			
		}
		
	}
	
	private void showDeviceDeactivatedDialog() {
		
		Utils.logDebug( "MainActivity.showDeviceDeactivatedDialog" );
		
		// Create and launch the deactivated dialog activity
		SingleButtonNotificationActivity.startForResult(
				this, getString( R.string.app_status_device_deactivated ), getString( R.string.dialog_okay ),
				REQUEST_CODE_DEVICE_DEACTIVATED );
		
	}
	
	private void showSingleScanProgressDialog() {
		
		Utils.logDebug( "MainActivity.showSingleScanProgressDialog" );
		
		// Create and show the progress dialog
		ProgressDialogFragment.showProgress( this, getString(
				R.string.single_scan_progress_message ), TAG_PROGRESS_DIALOG );
		
	}
	
	private void showSingleScanCompleteDialog() {
		
		Utils.logDebug( "MainActivity.showSingleScanCompleteDialog" );
		
		// Create and launch the single scan complete notification dialog
		SingleButtonNotificationActivity.startForResult(
				this, getString( R.string.app_status_single_scan_complete ),
				getString( R.string.dialog_okay ), REQUEST_CODE_SINGLE_SCAN_COMPLETE );
		
	}
	
	private void showSingleScanUploadFailedDialog() {
		
		Utils.logDebug( "MainActivity.showSingleScanUploadFailedDialog" );
		
		// Create and launch the upload failed notification dialog
		SingleButtonNotificationActivity.startForResult(
				this, getString( R.string.app_status_single_scan_upload_failed ),
				getString( R.string.dialog_okay ), REQUEST_CODE_SINGLE_SCAN_UPLOAD_FAILED );
		
	}
	
	private void showTouchPointsCompleteDialog() {
		
		Utils.logDebug( "MainActivity.showTouchPointsCompleteDialog" );
		
		// This dialog reuses REQUEST_CODE_DEVICE_DEACTIVATED, so dismissing it finishes this
		// activity just as the deactivation dialog does.
		SingleButtonNotificationActivity.startForResult(
				this, getString( R.string.touchpoints_complete_return_device, 
						getString( R.string.app_name )),
				getString( R.string.dialog_okay ), REQUEST_CODE_DEVICE_DEACTIVATED );
		
	}

	@Override
	protected void onRegistrationFailed() {
		Utils.logDebug( "MainActivity.onRegistrationFailed" );
		// Returns to the status layout by clearing the splash, which also marks the splash as
		// decided.
		setSplashScreen( false );
	}

	@Override
	protected void onRegistrationComplete() {
		Utils.logDebug( "MainActivity.onRegistrationComplete" );
		// Returns to the status layout by clearing the splash, which also marks the splash as
		// decided.
		setSplashScreen( false );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		
		// dispatch to parent class
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the first activity result after creation decides the splash screen, and only if
		// nothing has decided it yet. Any later call to setSplashScreen (a registration start, a
		// licence start, or this branch) sets splashDecided and leaves the splash state to
		// explicit calls from then on.
		if( this.splashDecided == false ) {
			// determine how we should present any splash screen based on the request
			// code of the activity that returned
			boolean splashScreen = shouldForceSplash( requestCode );
			Utils.logDebug( "MainActivity.onActivityResult - forcing splashScreen = " + splashScreen );
			
			// set the splash screen state now
			setSplashScreen( splashScreen );
		}
		
		// handle the logic for each of the other activity result codes
		switch (requestCode) {
			
		case REQUEST_CODE_SHOW_MY_DATA: {
			Utils.logDebug( "MainActivity.onActivityResult REQUEST_CODE_SHOW_MY_DATA" );
			break;
		}

		case REQUEST_CODE_SINGLE_SCAN_COMPLETE: {

			Utils.logDebug( "MainActivity.onActivityResult REQUEST_CODE_SINGLE_SCAN_COMPLETE" );
			
			// The single-scan complete dialog ends the main screen once acknowledged.
			finish();
			
			break;
		
		} // end case REQUEST_CODE_SINGLE_SCAN_COMPLETE
		
		case REQUEST_CODE_SINGLE_SCAN_UPLOAD_FAILED:
		
			Utils.logDebug( "MainActivity.onActivityResult REQUEST_CODE_SINGLE_SCAN_UPLOAD_FAILED" );
			
			// the user has acknowledged the upload failed screen so now retry
			// the upload in the background
			uploadDgpFilesInBackground();
			// After the failed-upload dialog the retry runs on its own thread. The main screen
			// stays open and no new dialog is shown here.
			break;
		
		case REQUEST_CODE_DEVICE_DEACTIVATED:
		
			Utils.logDebug( "MainActivity.onActivityResult REQUEST_CODE_DEVICE_DEACTIVATED" );
			
			finish();
			break;

		default:
			// nothing to do
			break;
			
		} // end switch (requestCode)
		
	}



	
	/**
	 * Request codes 10 to 13 must stay distinct, because onActivityResult and shouldForceSplash
	 * dispatch on them.
	 */
	private static final int REQUEST_CODE_SHOW_MY_DATA = 10;
	
	// request codes
	private static final int REQUEST_CODE_DEVICE_DEACTIVATED = 13;
	private static final int REQUEST_CODE_SINGLE_SCAN_COMPLETE = 11;
	private static final int REQUEST_CODE_SINGLE_SCAN_UPLOAD_FAILED = 12;
	
	// dialog tags
	private static final String TAG_PROGRESS_DIALOG = "single_scan_progress_dialog";
	
	/**
	 * Every request code forces the splash screen except REQUEST_CODE_SHOW_MY_DATA. Unknown codes,
	 * including those of activities started by the parent class, also give true.
	 */
	private boolean shouldForceSplash( int requestCode ) {
		
		boolean forceSplash = true;
		
		switch (requestCode) {
		
		case REQUEST_CODE_SHOW_MY_DATA:
			forceSplash = false;
			break;

		default:
			// nothing to do
			break;
			
		}
		
		return( forceSplash );
		
	} // end method shouldForceSplash

}
