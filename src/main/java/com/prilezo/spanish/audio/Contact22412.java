/*
 * Builds a contact screen entirely from string resources: each contact value (title, up to four
 * phones, email, website, address, description) that is non-empty reveals its row in the
 * contact_us_main layout and gets a click handler that hands the value to ExternalLinkOpener for
 * dialing, mailing, browsing or mapping. The presence flags computed once in onCreate also decide
 * which separators and phone icons appear, so a separator only shows between two visible groups.
 * The add_contact menu item reads the same resources again and packs them into a ContactsContract
 * insert intent, filling the platform's phone slots in order. When the toolbar swatch arrives,
 * onToolbarSwatchReady tints every row icon with it.
 */
package com.prilezo.spanish.audio;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact22412 extends AndromoActivity
{
	/**
	 * These three strings are the same extra keys as the insert intent's phone-type extras, and
	 * nextPhoneTypeKey steps through them in the same order that nextPhoneKey steps through the
	 * phone-number keys.
	 */
	private static final String PHONE_LABEL_TYPE_KEY = "phone_type";
	private static final String SECONDARY_PHONE_LABEL_TYPE_KEY = "secondary_phone_type";
	private static final String TERTIARY_PHONE_LABEL_TYPE_KEY = "tertiary_phone_type";

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks "not yet chosen"; onCreate replaces it with the default swatch colour the first
	 * time it sees the sentinel.
	 */
	int swatchColor = -1;

	private int pendingIndex = -1;

	@Override
	public String[] getParentClassNamesArray() {
		// Resource array of class names that the base activity uses when working out this screen's
		// parent.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Set when the options menu is inflated, so it stays null until onCreateOptionsMenu has run.
	 */
	private MenuItem addContactItem;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Contact22412_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Contact";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared checker, with "material"
		// passed as its style argument.
		return parentHelper.isReachable(this, "material");

	}

	@Override
    protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only the -1 sentinel triggers the default, so a colour already stored in the field is
		// kept.
		if (swatchColor == -1)
			swatchColor = SwatchColors.getDefaultSwatchColor(this);

		setToolbarTitle(R.string.Contact22412_activity_title);

		// An empty title leaves the title view as the layout defines it; the same value is reused
		// later as the map label for the address.
		final String title = getString(R.string.Contact22412_title);
		if (!title.equals(""))
		{
			TextView titleView = (TextView)findViewById(R.id.title);
			if (titleView != null)
			{
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}

		// Absence of a value is signalled by an empty string, and each has* flag below is computed
		// once and reused for separators, icon visibility and the later sections.
		final String phone1 = getString(R.string.Contact22412_phone1);
		final boolean hasPhone1 = !phone1.equals("");
		final String phone2 = getString(R.string.Contact22412_phone2);
		final boolean hasPhone2 = !phone2.equals("");
		final String phone3 = getString(R.string.Contact22412_phone3);
		final boolean hasPhone3 = !phone3.equals("");
		final String phone4 = getString(R.string.Contact22412_phone4);
		final boolean hasPhone4 = !phone4.equals("");

		final String email = getString(R.string.Contact22412_email);
		final boolean hasEmail = !email.equals("");

		final String website = getString(R.string.Contact22412_website_url);
		final boolean hasWebsite = !website.equals("");

		final String address = getString(R.string.Contact22412_address_text);
		final boolean hasAddress = !address.equals("");

		final String description = getString(R.string.Contact22412_description);
		final boolean hasDescription = !description.equals("");

		if (hasPhone1)
		{
			RelativeLayout phone1Layout = (RelativeLayout)findViewById(R.id.phone1Layout);
			TextView phone1View = (TextView)findViewById(R.id.phone1);
			TextView phone1LabelView = (TextView)findViewById(R.id.phone1Label);
			findViewById(R.id.phone1Icon);

			if (phone1Layout != null)
			{
				phone1Layout.setVisibility(View.VISIBLE);

				if (phone1View != null)
					phone1View.setText(phone1);

				String phone1Label = getString(R.string.Contact22412_phone1_label);
				if (phone1LabelView != null)
					phone1LabelView.setText(phone1Label);

				// The listener captures the final phone1 string, so a click always dials the
				// number that was read during onCreate.
				phone1Layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ExternalLinkOpener.dialPhone(Contact22412.this, phone1);
					}});
			}
		}

		if (hasPhone2)
		{
			RelativeLayout phone2Layout = (RelativeLayout)findViewById(R.id.phone2Layout);
			TextView phone2View = (TextView)findViewById(R.id.phone2);
			TextView phone2LabelView = (TextView)findViewById(R.id.phone2Label);
			ImageView phone2Icon = (ImageView)findViewById(R.id.phone2Icon);

			if (phone2Layout != null)
			{
				phone2Layout.setVisibility(View.VISIBLE);

				if (phone2View != null)
					phone2View.setText(phone2);

				String phone2Label = getString(R.string.Contact22412_phone2_label);
				if (phone2LabelView != null)
					phone2LabelView.setText(phone2Label);

				// Only the first phone row that is present shows an icon: phone2's icon appears
				// only when phone1 is absent. For example, with phones 2 and 3 set and phone1
				// empty, phone2 shows the icon and phone3 does not.
				if (phone2Icon != null && !hasPhone1)
					phone2Icon.setVisibility(View.VISIBLE);

				phone2Layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ExternalLinkOpener.dialPhone(Contact22412.this, phone2);
					}});
			}
		}

		if (hasPhone3)
		{
			RelativeLayout phone3Layout = (RelativeLayout)findViewById(R.id.phone3Layout);
			TextView phone3View = (TextView)findViewById(R.id.phone3);
			TextView phone3LabelView = (TextView)findViewById(R.id.phone3Label);
			ImageView phone3Icon = (ImageView)findViewById(R.id.phone3Icon);

			if (phone3Layout != null)
			{
				phone3Layout.setVisibility(View.VISIBLE);

				if (phone3View != null)
					phone3View.setText(phone3);

				String phone3Label = getString(R.string.Contact22412_phone3_label);
				if (phone3LabelView != null)
					phone3LabelView.setText(phone3Label);

				// Same rule as phone2: phone3 carries the icon only when neither earlier phone is
				// present.
				if (phone3Icon != null && !hasPhone1 && !hasPhone2)
					phone3Icon.setVisibility(View.VISIBLE);

				phone3Layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ExternalLinkOpener.dialPhone(Contact22412.this, phone3);
					}});
			}
		}

		if (hasPhone4)
		{
			RelativeLayout phone4Layout = (RelativeLayout)findViewById(R.id.phone4Layout);
			TextView phone4View = (TextView)findViewById(R.id.phone4);
			TextView phone4LabelView = (TextView)findViewById(R.id.phone4Label);
			ImageView phone4Icon = (ImageView)findViewById(R.id.phone4Icon);

			if (phone4Layout != null)
			{
				phone4Layout.setVisibility(View.VISIBLE);

				if (phone4View != null)
					phone4View.setText(phone4);

				String phone4Label = getString(R.string.Contact22412_phone4_label);
				if (phone4LabelView != null)
					phone4LabelView.setText(phone4Label);

				// phone4 shows the icon only when it is the sole phone present.
				if (phone4Icon != null && !hasPhone1 && !hasPhone2 && !hasPhone3)
					phone4Icon.setVisibility(View.VISIBLE);

				phone4Layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ExternalLinkOpener.dialPhone(Contact22412.this, phone4);
					}});
			}
		}

		// The phone separator needs both a phone group above it and at least one of email, website
		// or address below it; description does not count here because it has its own separator.
		if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) &&
			(hasEmail || hasWebsite || hasAddress))
		{
			View phoneSeparator = findViewById(R.id.phoneSeparator);
			if (phoneSeparator != null)
				phoneSeparator.setVisibility(View.VISIBLE);
		}

		if (hasEmail)
		{
			RelativeLayout emailLayout = (RelativeLayout)findViewById(R.id.emailLayout);
			TextView emailView = (TextView)findViewById(R.id.email);
			findViewById(R.id.emailIcon);

			if (emailLayout != null)
			{
				emailLayout.setVisibility(View.VISIBLE);

				if (emailView != null)
					emailView.setText(email);

				emailLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ExternalLinkOpener.sendEmail(Contact22412.this, email, "", "");
					}});

				// The email separator appears only if a later contact row exists, and only when
				// the email row itself was found and shown.
				if (hasWebsite || hasAddress)
				{
					View emailSeparator = findViewById(R.id.emailSeparator);
					if (emailSeparator != null)
						emailSeparator.setVisibility(View.VISIBLE);
				}
			}
		}

		if (hasWebsite)
		{
			RelativeLayout websiteLayout = (RelativeLayout)findViewById(R.id.websiteLayout);
			TextView websiteView = (TextView)findViewById(R.id.website);
			findViewById(R.id.websiteIcon);

			if (websiteLayout != null)
			{
				websiteLayout.setVisibility(View.VISIBLE);

				if (websiteView != null)
					websiteView.setText(website);

				websiteLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// openUrl can throw ActivityNotFoundException when no app handles the URL;
						// the click then ends with a short toast instead of crashing.
						try
						{
							ExternalLinkOpener.openUrl(Contact22412.this, website);
						}
						catch (android.content.ActivityNotFoundException e)
						{
							Toast.makeText(Contact22412.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}});

				if (hasAddress)
				{
					View websiteSeparator = findViewById(R.id.websiteSeparator);
					if (websiteSeparator != null)
						websiteSeparator.setVisibility(View.VISIBLE);
				}
			}
		}

		if (hasAddress)
		{
			RelativeLayout addressLayout = (RelativeLayout)findViewById(R.id.addressLayout);
			TextView addressTextView = (TextView)findViewById(R.id.addressText);
			findViewById(R.id.addressIcon);

			if (addressLayout != null)
			{
				addressLayout.setVisibility(View.VISIBLE);

				// The address resource is treated as HTML markup and rendered as styled text in
				// the row.
				if (addressTextView != null)
					addressTextView.setText(Html.fromHtml(address));

				final String addressTitle = title;
				final String addressCoordinates = getString(R.string.Contact22412_address_coordinates);
				addressLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// If the screen title is empty, the map label falls back to the address
						// converted to plain text.
						String title = addressTitle;
						if (title.equals(""))
							title = Html.fromHtml(address).toString();

						// Non-empty coordinates take priority; the plain-text address is used for
						// the map query only when no coordinates are configured.
						if (!addressCoordinates.equals(""))
							ExternalLinkOpener.showCoordinatesOnMap(Contact22412.this, addressCoordinates, title);
						else
							ExternalLinkOpener.showAddressOnMap(Contact22412.this, Html.fromHtml(address).toString(), title);
					}});
			}
		}

		if (hasDescription)
		{
			TextView descriptionView = (TextView)findViewById(R.id.description);
			View descriptionSeparator = findViewById(R.id.descriptionSeparator);

			// The description separator is shown only when at least one contact row sits above it,
			// so a description-only screen has no leading divider.
			if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) &&
				descriptionSeparator != null)
				descriptionSeparator.setVisibility(View.VISIBLE);

			if (descriptionView != null)
			{
				descriptionView.setVisibility(View.VISIBLE);
				// The description is also rendered from HTML, like the address.
				descriptionView.setText(Html.fromHtml(description));
			}
		}

		findViewById(R.id.contentAdLayout);
		// The same ad loading runs again from onDelayedAdLoad, so ads are loaded both at creation
		// and when the delayed load fires.
		AdLoader.load();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_us_options_menu, menu);

		// The menu item is looked up after inflation because it only exists once
		// contact_us_options_menu has been inflated into the menu.
		addContactItem = menu.findItem(R.id.add_contact);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only add_contact is handled here and returns true; any other item falls through to the
		// base class.
		final int menuItemId = item.getItemId();
		if (menuItemId == R.id.add_contact)
		{
			String phoneKey = "";
			String phoneTypeKey = "";

			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);

			// The activity title is used as both the contact name and the company; when it is
			// empty, neither extra is set.
			String name = getString(R.string.Contact22412_activity_title);
			if (!name.equals(""))
			{
				intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
				intent.putExtra(ContactsContract.Intents.Insert.COMPANY, name);
			}

			// Counts how many of phones 1 to 3 were added, so phone4 can be skipped once all three
			// platform slots are taken.
			int phoneCount = 0;

			String phone1 = getString(R.string.Contact22412_phone1);
			if (!phone1.equals(""))
			{
				String phone1_label = getString(R.string.Contact22412_phone1_label);
				// Slots are assigned by position among the phones that are present, not by phone
				// number: if phone1 is empty, phoneKey is still "" when phone2 is processed, so
				// phone2 takes the primary PHONE slot.
				phoneKey = nextPhoneKey("");
				phoneTypeKey = nextPhoneTypeKey("");

				intent.putExtra(phoneKey, phone1);
				// A recognised label is sent as the matching integer Phone type; 0 means the label
				// matched nothing, so the raw label string is put under the same type key instead.
				int phone1_typeInt = phoneTypeFromLabel(phone1_label);
				if (phone1_typeInt != 0)
					intent.putExtra(phoneTypeKey, phone1_typeInt);
				else
					intent.putExtra(phoneTypeKey, phone1_label);

				phoneCount++;
			}

			String phone2 = getString(R.string.Contact22412_phone2);
			if (!phone2.equals(""))
			{
				String phone2_label = getString(R.string.Contact22412_phone2_label);
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

				intent.putExtra(phoneKey, phone2);
				// The number and its type key advance together, so phone2's type lands on
				// whichever slot phone2's number took.
				int phone2_typeInt = phoneTypeFromLabel(phone2_label);
				if (phone2_typeInt != 0)
					intent.putExtra(phoneTypeKey, phone2_typeInt);
				else
					intent.putExtra(phoneTypeKey, phone2_label);

				phoneCount++;
			}

			String phone3 = getString(R.string.Contact22412_phone3);
			if (!phone3.equals(""))
			{
				String phone3_label = getString(R.string.Contact22412_phone3_label);
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

				intent.putExtra(phoneKey, phone3);
				// Same pattern for phone3: type is the integer when recognised, otherwise the
				// label text.
				int phone3_typeInt = phoneTypeFromLabel(phone3_label);
				if (phone3_typeInt != 0)
					intent.putExtra(phoneTypeKey, phone3_typeInt);
				else
					intent.putExtra(phoneTypeKey, phone3_label);

				phoneCount++;
			}

			// The insert intent has only three phone slots, so the fourth number is added only while one is free
			if (phoneCount < 3)
			{
				// With three earlier phones, phoneCount is 3 and phone4 is never added, which
				// avoids reusing the tertiary key.
				String phone4 = getString(R.string.Contact22412_phone4);
				if (!phone4.equals(""))
				{
					String phone4_label = getString(R.string.Contact22412_phone4_label);
					phoneKey = nextPhoneKey(phoneKey);
					phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

					intent.putExtra(phoneKey, phone4);
					int phone4_typeInt = phoneTypeFromLabel(phone4_label);
					if (phone4_typeInt != 0)
						intent.putExtra(phoneTypeKey, phone4_typeInt);
					else
						intent.putExtra(phoneTypeKey, phone4_label);
				}
			}

			String email = getString(R.string.Contact22412_email);
			if (!email.equals(""))
			{
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
				// The email is always tagged with the work type.
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			}

			String address = getString(R.string.Contact22412_address_text);
			if (!address.equals(""))
			{
				// Markup is stripped before the address is handed to the contacts app as a postal
				// address, and the address is tagged as a work address.
				String postalAddressText = Html.fromHtml(address).toString();
				intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, postalAddressText);
				intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL_TYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			}
			try
			{
				// If no app can handle the insert intent, a toast reports it; the item still
				// counts as handled.
				startActivity(intent);
			}
			catch(android.content.ActivityNotFoundException ex)
			{
				Toast.makeText(Contact22412.this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int actionBarColor)
	{
		// A swatch of 0 leaves every icon with its own colours.
		if (swatch != 0)
		{
			// SRC_IN replaces each icon's colour with the swatch while keeping its shape and
			// transparency; a missing icon view is skipped.
			ImageView phone1Icon = (ImageView)findViewById(R.id.phone1Icon);
			if (phone1Icon != null)
				phone1Icon.setColorFilter(swatch, android.graphics.PorterDuff.Mode.SRC_IN);

			ImageView phone2Icon = (ImageView)findViewById(R.id.phone2Icon);
			if (phone2Icon != null)
				phone2Icon.setColorFilter(swatch, android.graphics.PorterDuff.Mode.SRC_IN);

			ImageView phone3Icon = (ImageView)findViewById(R.id.phone3Icon);
			if (phone3Icon != null)
				phone3Icon.setColorFilter(swatch, android.graphics.PorterDuff.Mode.SRC_IN);

			ImageView phone4Icon = (ImageView)findViewById(R.id.phone4Icon);
			if (phone4Icon != null)
				phone4Icon.setColorFilter(swatch, android.graphics.PorterDuff.Mode.SRC_IN);

			ImageView emailIcon = (ImageView)findViewById(R.id.emailIcon);
			if (emailIcon != null)
				emailIcon.setColorFilter(swatch, android.graphics.PorterDuff.Mode.SRC_IN);

			ImageView websiteIcon = (ImageView)findViewById(R.id.websiteIcon);
			if (websiteIcon != null)
				websiteIcon.setColorFilter(swatch, android.graphics.PorterDuff.Mode.SRC_IN);

			ImageView addressIcon = (ImageView)findViewById(R.id.addressIcon);
			if (addressIcon != null)
				addressIcon.setColorFilter(swatch, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout whose view ids the rest of this class looks up.
		setContentView(R.layout.contact_us_main);
	}

	/**
	 * Converts a phone label into an integer Phone type by comparing it with the localized label
	 * strings. For example, a label equal to the mobile label string gives TYPE_MOBILE, an empty
	 * label gives TYPE_WORK, and any other text gives 0, which callers treat as a custom label.
	 */
	private int phoneTypeFromLabel(String label)
	{
		if (label.equals(getString(R.string.contact_us_phone_label_work)))
			return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;

		if (label.equals(getString(R.string.contact_us_phone_label_home)))
			return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;

		if (label.equals(getString(R.string.contact_us_phone_label_mobile)))
			return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

		// The fax label is mapped to the work-fax type.
		if (label.equals(getString(R.string.contact_us_phone_label_fax)))
			return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;

		// This check comes after the localized comparisons, so an empty label only reaches it when
		// no label string matched first.
		if (label.equals(""))
			return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;

		return 0;
	}

	/**
	 * Walks the insert intent's phone-number keys: "" gives PHONE, then SECONDARY_PHONE, then
	 * TERTIARY_PHONE. After TERTIARY_PHONE it keeps returning TERTIARY_PHONE, so a fourth call
	 * would overwrite the third number; the phoneCount check before phone4 prevents that.
	 */
	private static String nextPhoneKey(String currentKey)
	{
		if (currentKey.equals(""))
			return ContactsContract.Intents.Insert.PHONE;
		else if (currentKey.equals(ContactsContract.Intents.Insert.PHONE))
			return ContactsContract.Intents.Insert.SECONDARY_PHONE;
		else if (currentKey.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE))
			return ContactsContract.Intents.Insert.TERTIARY_PHONE;
		else
			return ContactsContract.Intents.Insert.TERTIARY_PHONE;
	}

	/**
	 * Must be advanced in step with nextPhoneKey so each number's type goes with its own slot; it
	 * saturates at the tertiary key in the same way.
	 */
	private static String nextPhoneTypeKey(String currentKey)
	{
		if (currentKey.equals(""))
			return PHONE_LABEL_TYPE_KEY;
		else if (currentKey.equals(PHONE_LABEL_TYPE_KEY))
			return SECONDARY_PHONE_LABEL_TYPE_KEY;
		else if (currentKey.equals(SECONDARY_PHONE_LABEL_TYPE_KEY))
			return TERTIARY_PHONE_LABEL_TYPE_KEY;
		else
			return TERTIARY_PHONE_LABEL_TYPE_KEY;
	}
}
