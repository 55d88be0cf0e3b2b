/*
 * Builds the about box, filling one layout with the connected application's details, the device
 * name, the signed-in user and the client version, all read from the static state on AppMain and
 * Services. Tapping the legal button swaps the dialog's content to a legal layout and fills its
 * acknowledgement and privacy texts. Because each swap replaces the whole view hierarchy, the view
 * fields must be bound again after every setContentView. A back press from the legal view rebuilds
 * the main view instead of closing the dialog.
 */
package com.brinetia.mobileclient.screens;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.login.ClientSession;
import app.marker.Messages;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

/**
 * The about box.
 */
public class AboutDialog extends Dialog {
	/**
	 * When true, a back press from the main view dismisses the dialog and posts a true result
	 * through ClientAppScreenImpl.
	 */
	private boolean closeOnBack;
	/**
	 * True only while the legal layout is showing; onBackPressed reads it to return to the main
	 * layout.
	 */
	private boolean inLegalView;
	
	private TextView tcVersionLabel;
	private TextView tcVersionText;
	private TextView currentAppText;
	private TextView appVersionText;
	private TextView environmentText;
	private TextView promoText;
	private TextView deviceText;
	private TextView userText;
	private TextView userLabel;
	private TextView titleText;
	private Button legalButton;
	
	private TextView ackText;
	private TextView copyrightText;
	private TextView apacheText;
	private TextView aospText;
	private TextView licenseText;
	private TextView privacyUrlText;
	private TextView privacyPolicyText;
	
	public AboutDialog(Context context) {
		super(context);
		// The layout must be inflated before initViews, since every findViewById call reads this
		// content.
		setContentView(R.layout.about);
		
		initViews();
	}
	
	public AboutDialog(Context context, boolean closeOnBack) {
		this(context);
		this.closeOnBack = closeOnBack;
	}
	
	private void bindAckViews()
	{
		ackText = findViewById(R.id.textViewAckText);
		copyrightText = findViewById(R.id.textViewWarningCopyright);
		apacheText = findViewById(R.id.textViewAck1Apache);
		aospText = findViewById(R.id.textViewAck2ThirdPartyAOSP);
		licenseText = findViewById(R.id.textViewAck3_License_apache2_ack_text);
		TextView zxingTitle = findViewById(R.id.textViewAck4_third_party_zxing);
		TextView zxingText = findViewById(R.id.textViewAck5_zxing_text);
		privacyUrlText = findViewById(R.id.textViewPrivacyPolicyURL);
		privacyPolicyText = findViewById(R.id.textViewPrivacyPolicyText);
	}
	
	private void showPrivacyPolicy()
	{
		String privacyUrl = AppMain.environment.getPrivacyPolicy();
		// With no policy URL, the URL and its heading text are hidden rather than left blank.
		if ( ! StringUtils.isEmpty(privacyUrl) )
		{
			privacyUrlText.setText(privacyUrl);
		}
		else
		{
			privacyPolicyText.setVisibility(View.GONE);
			privacyUrlText.setVisibility(View.GONE);
		}
	}
	
	private void setLegalButtonText()
	{
		legalButton.setText(Messages.getText("Legal"));
	}
	
	private void setAckTexts()
	{
		ackText.setText(Messages.getText("Acknowledgement"));		
		copyrightText.setText(Messages.getText("MCWarning"));
		apacheText.setText(Messages.getText("ApacheSoftwareFoundation"));
		aospText.setText(Messages.getText("UsesAOSP"));
		licenseText.setText(Messages.getText("AospApache"));
	}
	
	/**
	 * Binds the main layout's views, then fills them; the binding has to come first or the setters
	 * would hit stale or null fields.
	 */
	private void initViews()
	{
		findViews();
		setLegalButtonText();
		populateAppInfo();
	}
	
	/**
	 * Runs only after the legal layout is set, binding and filling its views in that order.
	 */
	private void setupLinks()
	{
		bindAckViews();
		setAckTexts();
		if ( AppMain.deviceInfo.isPrivacyPolicyEnabled() )
			showPrivacyPolicy();
		
		if ( privacyUrlText != null )
		{
			boolean disableLink = 
			PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("disableaboutlink", false);
			// Unless the "disableaboutlink" preference is set, web addresses in the privacy text
			// become tappable links.
			if ( ! disableLink ) {
				privacyUrlText.setAutoLinkMask(Linkify.WEB_URLS);
				Linkify.addLinks(privacyUrlText, Linkify.WEB_URLS);
				privacyUrlText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
	
	private void populateAppInfo()
	{
		ClientSession session = AppMain.appRepository;
		
		// With no current application, its name, version, environment and promo rows are all
		// hidden.
		if (StringUtils.isEmpty(session.appRef)) {
			findViewById(R.id.currentAppInfo).setVisibility(View.GONE);
			findViewById(R.id.currentAppVersionInfo).setVisibility(View.GONE);
			findViewById(R.id.currentAppEnvInfo).setVisibility(View.GONE);
			findViewById(R.id.currentAppPromoInfo).setVisibility(View.GONE);
		} else {
			// Only the part of appRef before the first '+' is shown, so "Orders+2" displays as
			// "Orders".
			String[] nameTokens = StringUtils.splitByChar( session.appRef , '+');
			currentAppText.setText(nameTokens[0]);			
			appVersionText.setText(session.appVersion);
			promoText.setText(session.appRegion);
			environmentText.setText(session.appProduct);
		}
		
		// hide the user fields when no user is set
		if (session.getCurrentUser() == null) {
			userText.setVisibility(View.GONE);
			userLabel.setVisibility(View.GONE);
		} else {
			userText.setText(session.getCurrentUser().getUserId());
		}
		
		// The title combines the translated prefix with the build year, separated by a space.
		String copyright = Messages.getText("CopyrightYear");
		copyright += " " + AppMain.buildYear ;
		titleText.setText(copyright);
		deviceText.setText(session.configStore.getDeviceName());
		tcVersionLabel.setText(Messages.getText("MCVersion"));
		tcVersionText.setText(Services.fileOptions.getVersion());
	}

	/**
	 * Custom backpress handling.
	 */
	@Override
	public void onBackPressed()
	{
		boolean doDefault = true;
		if ( inLegalView )
		{
			// set view back to main
			setContentView(R.layout.about);
			setTitle("");
			inLegalView = false;
			// setContentView discarded the old views, so the fields are bound again against the
			// new hierarchy.
			initViews();
			doDefault = false;
		}
		// This only runs from the main view, because the legal branch clears doDefault.
		if ( closeOnBack && doDefault )
		{
			dismiss();
			ClientAppScreenImpl.postResult(true);
		}
		if ( doDefault )
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * View binding.
	 */
	private void findViews()
	{
		tcVersionLabel = findViewById(R.id.textViewAboutTCVersionLabel);
		tcVersionText  = findViewById(R.id.textViewAboutTCVersionText);
		currentAppText = findViewById(R.id.textViewAboutCurrentApplicationText);
		TextView currentAppLabel = findViewById(R.id.textViewAboutCurrentApplicationLabel);
		appVersionText = findViewById(R.id.textViewAboutApplicationVersionText);
		TextView appVersionLabel = findViewById(R.id.textViewAboutApplicationVersionLabel);
		environmentText = findViewById(R.id.textViewAboutEnvironmentText);
		TextView environmentIdText = findViewById(R.id.textViewAboutEnvironmentLabel);
		TextView promoLabel = findViewById(R.id.textViewAboutPromoLabel);
		promoText = findViewById(R.id.textViewAboutPromoText);
		deviceText  = findViewById(R.id.textViewAboutDeviceText);
		userText = findViewById(R.id.textViewAboutUserText);
		userLabel = findViewById(R.id.textViewAboutUserLabel);
		titleText = findViewById(R.id.textViewAboutTitle);
		// Legal button clicks
		legalButton = findViewById(R.id.legalButton);
		legalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The legal layout replaces the main one; setupLinks binds its views, and the flag
				// lets back return to the main layout.
				setContentView(R.layout.about_legal);
				setTitle(Messages.getText("Legal"));
		        setupLinks();
		        inLegalView = true;
			}
		});
	}

}
