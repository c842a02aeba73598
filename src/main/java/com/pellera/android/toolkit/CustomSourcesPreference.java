/*
 * Builds a settings row where the user chooses which accounts, SMS, media and call log sources to
 * sync, and which checked account is the default. All wiring happens in onBindViewHolder. It reads
 * the saved labelled account list through Preferences and keeps the regular entries in
 * checkedAccounts. That same list object goes to UITools for the default-account spinner and the
 * account list, and the spinner's ArrayAdapter is kept for the account click handler. SMS, media
 * and call log each get either a working list or a no-permission row that opens the permission
 * guide. Account, SMS and call log clicks, and changes to the photo or video preferences, set the
 * changed flag, which callers read through getChanged.
 */
package com.pellera.android.toolkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.pellera.android.R;
import com.pellera.android.app.AccountInfoWithMeta;
import com.pellera.android.app.Adapters;
import com.pellera.android.app.LabelledAccountInfoWithMeta;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CustomSourcesPreference extends Preference
{

	/**
	 * Account list built from the row layout by UITools; its click handler reads the tapped item
	 * from this list's adapter by position.
	 */
	private ListView accountList;
	/**
	 * The spinner's adapter when it is an ArrayAdapter, otherwise null; add and remove calls
	 * update it, and whether it is empty decides if the default-account error shows.
	 */
	private ArrayAdapter<LabelledAccountInfoWithMeta> adapter;
	/**
	 * Accounts currently chosen for sync, rebuilt on each bind; the spinner, the list adapter and
	 * the add and remove calls all receive this same list object.
	 */
	private ArrayList<LabelledAccountInfoWithMeta> checkedAccounts = new ArrayList();
	/**
	 * Only set to true here, never back to false; setChanged is the only way to clear it.
	 */
	private boolean changed;
	private TextView defaultAccountError;
	private Spinner defaultAccountSpinner;
	/**
	 * Kept with listener so unregisterListener removes exactly the instance that was registered.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private Preferences prefs;

	/**
	 * Runs on every bind and rebuilds every list, adapter and listener from the saved preferences.
	 * The order matters: the spinner must exist before its adapter is taken for the account list
	 * handler, and the previous preference listener is removed before a new one is registered.
	 */
	@Override
    public void onBindViewHolder(PreferenceViewHolder holder)
	{
        super.onBindViewHolder(holder);
		this.prefs = new Preferences(getContext());
		AccountsTools tools = AccountsTools.INSTANCE;
		Context context = getContext();
		List<LabelledAccountInfoWithMeta> sortedAccounts = tools.getSortedAccounts(context, false);
		List list;
		Preferences preferences = this.prefs;
		if (preferences != null) {
			list = preferences.getLabelledAccountList();
		} else {
			list = null;
		}
		// A missing saved list becomes empty, so the loop and the SMS and call log adapters never
		// get null.
		if (list == null) {
			list = Collections.emptyList();
		}
		// A new list on each bind, so choices from an earlier bind do not carry over.
		this.checkedAccounts = new ArrayList();
		// Only regular accounts are collected; sms, media and call log sources are handled separately below
		for (Object item : list)
		{
			LabelledAccountInfoWithMeta accountInfo = (LabelledAccountInfoWithMeta) item;
			String type = accountInfo.getType();
			// Example: a saved mail account, an sms entry and a phonecalls entry leave only the
			// mail account in checkedAccounts.
			if (!Objects.equals(type, "sms") && !Objects.equals(type, "media") && !Objects.equals(type, "phonecalls")) {
				this.checkedAccounts.add(accountInfo);
			}
		}
		View itemView = holder.itemView;
		UITools uiTools = UITools.INSTANCE;
		Context spinnerContext = getContext();
		Preferences spinnerPrefs = this.prefs;
		Objects.requireNonNull(spinnerPrefs);
		this.defaultAccountSpinner = uiTools.createDefaultAccountSpinner(spinnerContext, itemView, spinnerPrefs, this.checkedAccounts);
		Spinner spinner = this.defaultAccountSpinner;
		if (spinner != null) {
			// Each selection is saved at once as the default through AccountsTools, using this
			// preference's current spinner and prefs.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
				{
					Spinner selectedSpinner = getDefaultAccountSpinner();
					Objects.requireNonNull(selectedSpinner);
					Preferences savedPrefs = CustomSourcesPreference.this.getPrefs();
					Objects.requireNonNull(savedPrefs);
					AccountsTools.INSTANCE.saveDefaultAccount(selectedSpinner, savedPrefs);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{
				}
			});
		}
		Spinner defaultSpinner = this.defaultAccountSpinner;
		ArrayAdapter arrayAdapter = null;
		Adapter spinnerAdapter = null;
		if (defaultSpinner != null) {
			spinnerAdapter = defaultSpinner.getAdapter();
		}
		// A null spinner or a non-ArrayAdapter leaves adapter null. That hides the default-account
		// error later, and the account click handler requires adapter to be non-null.
		if (spinnerAdapter instanceof ArrayAdapter) {
			arrayAdapter = (ArrayAdapter) spinnerAdapter;
		}
		this.adapter = arrayAdapter;
		this.defaultAccountError = (TextView) itemView.findViewById(R.id.defaultAccount_error);
		Context listContext = getContext();
		ListView view = new ListView(listContext);
		Adapters adapters = Adapters.INSTANCE;
		Context adapterContext = getContext();
		view.setAdapter(adapters.createAccountListAdapter(adapterContext, sortedAccounts, this.checkedAccounts));
		// The visible list comes from UITools with checkedAccounts, so its click handler and the
		// spinner work on the same chosen accounts.
		ListView createAccountList = uiTools.createAccountList(itemView, this.checkedAccounts);
		this.accountList = createAccountList;
		if (createAccountList != null) {
			// Toggles the tapped account: the checkbox flips, and the spinner adapter,
			// checkedAccounts and the default-account box go to UITools removeAccount or
			// addAccount.
			createAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> adapterView, View accountRow,
					int position, long id)
				{
					LabelledAccountInfoWithMeta labelledAccountInfoWithMeta = null;
					Adapter adapter;
					Object item;
					// The tapped row's checkbox state before the tap decides whether the account
					// is removed or added.
					CompoundButton checkbox = (CheckBox) accountRow.findViewById(R.id.checkBox);
					ListView it = CustomSourcesPreference.this.accountList;
					if (it != null) {
						adapter = it.getAdapter();
					} else {
						adapter = null;
					}
					if (adapter != null) {
						item = adapter.getItem(position);
					} else {
						item = null;
					}
					// Taps on an item that is not a labelled account, or on a list with no
					// adapter, do nothing and leave changed unchanged.
					if (item instanceof LabelledAccountInfoWithMeta) {
						labelledAccountInfoWithMeta = (LabelledAccountInfoWithMeta) item;
					}
					if (labelledAccountInfoWithMeta != null) {
						View defaultAccountBox = itemView.findViewById(R.id.defaultAccount_box);
						// A checked box means the account is selected now, so the tap unchecks and
						// removes it; an unchecked box is checked and added.
						if (checkbox.isChecked()) {
							checkbox.setChecked(false);
							ArrayAdapter<LabelledAccountInfoWithMeta> adapterTmp = CustomSourcesPreference.this.adapter;
							Objects.requireNonNull(adapterTmp);
							ArrayList<LabelledAccountInfoWithMeta> checkedAccountsTmp = CustomSourcesPreference.this.checkedAccounts;
							Objects.requireNonNull(defaultAccountBox);
							UITools.INSTANCE.removeAccount(adapterTmp, checkedAccountsTmp, labelledAccountInfoWithMeta, defaultAccountBox);
						} else {
							checkbox.setChecked(true);
							ArrayAdapter<LabelledAccountInfoWithMeta> adapterTmp = CustomSourcesPreference.this.adapter;
							Objects.requireNonNull(adapterTmp);
							ArrayList<LabelledAccountInfoWithMeta> checkedAccountsTmp = CustomSourcesPreference.this.checkedAccounts;
							Objects.requireNonNull(defaultAccountBox);
							UITools.INSTANCE.addAccount(adapterTmp, checkedAccountsTmp, labelledAccountInfoWithMeta, defaultAccountBox);
						}
						TextView defaultAccountError = CustomSourcesPreference.this.defaultAccountError;
						if (defaultAccountError != null) {
							// The error is only shown when no account is left to choose as default
							BaseAdapter currentAdapter = CustomSourcesPreference.this.adapter;
							// A null adapter also hides the error.
							defaultAccountError.setVisibility(currentAdapter == null || !currentAdapter.isEmpty() ? View.GONE : View.VISIBLE);
						}
						// Set after every real toggle, even one that ends in the starting state,
						// such as two taps on the same row.
						CustomSourcesPreference.this.changed = true;
					}
				}
			});
		}
		ListView smsList = (ListView) itemView.findViewById(R.id.smsList);
		Permissions permissions = Permissions.INSTANCE;
		Context smsContext = getContext();
		// With SMS permission the full saved list feeds the adapter, because sms entries were left
		// out of checkedAccounts.
		if (permissions.isSmsPermissionGranted(smsContext)) {
			ArrayAdapter<LabelledAccountInfoWithMeta> createSmsAdapter = uiTools.createSmsAdapter(itemView, list);
			if (createSmsAdapter != null) {
				smsList.setAdapter(createSmsAdapter);
				Preferences smsEnabledPrefs = this.prefs;
				Objects.requireNonNull(smsEnabledPrefs);
				// The saved enabled flag is copied into the checked flag, so the pending SMS
				// choice starts from the saved state.
				boolean checked = smsEnabledPrefs.getSmsSyncEnabled();
				Preferences smsCheckedPrefs = this.prefs;
				Objects.requireNonNull(smsCheckedPrefs);
				smsCheckedPrefs.setSmsSyncChecked(checked);
				smsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
					{
						CompoundButton checkbox = (CheckBox) view.findViewById(R.id.checkBox);
						Preferences clickPrefs = CustomSourcesPreference.this.prefs;
						Objects.requireNonNull(clickPrefs);
						// Stores the inverse of the box before it flips, so prefs and box agree
						// afterwards; an unchecked box stores true, then shows checked.
						clickPrefs.setSmsSyncChecked(!checkbox.isChecked());
						checkbox.setChecked(!checkbox.isChecked());
						CustomSourcesPreference.this.changed = true;
					}
				});
			} else {
				// No SMS adapter could be built, so the SMS separator line is hidden.
				itemView.findViewById(R.id.line1).setVisibility(View.GONE);
			}
		} else if (getContext().getPackageManager().hasSystemFeature("android.hardware.telephony")) {
			String smsNoPermissionLabel = getContext().getString(R.string.settings_no_permision, getContext().getString(R.string.sync_sms_label));
			// Placeholder entry of type sms whose label reads as a missing-permission notice;
			// tapping it opens the SMS permission guide.
			LabelledAccountInfoWithMeta labelledAccountInfoWithMeta = AccountsTools.INSTANCE.getLabelledAccountInfoWithMeta(new AccountInfoWithMeta(smsNoPermissionLabel, "sms", 0, true));
			Context smsNoPermissionContext = getContext();
			smsList.setAdapter(adapters.createNoPermissionAdapter(smsNoPermissionContext, labelledAccountInfoWithMeta));
			smsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					Context guideContext = CustomSourcesPreference.this.getContext();
					Activities.INSTANCE.startGuideAuthWithAction(guideContext, "ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS");
				}
			});
		}
		TextView textView = (TextView) itemView.findViewById(R.id.media_settings_label);
		// The media label always opens media sync settings; only its visibility depends on
		// permission and on the photo and video flags.
		textView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				Context activityContext = CustomSourcesPreference.this.getContext();
				activityContext.startActivity(new Intent(CustomSourcesPreference.this.getContext(), Activities.INSTANCE.getMediaSyncSettingsActivity()));
			}
		});
		Context mediaContext = getContext();
		if (permissions.isMediaPermissionGranted(mediaContext)) {
			Context mediaListContext = getContext();
			Preferences mediaPrefs = this.prefs;
			Objects.requireNonNull(mediaPrefs);
			// When the media list cannot be built, the media separator line is hidden and the
			// label's visibility is left as the layout set it.
			if (uiTools.createMediaList(mediaListContext, itemView, mediaPrefs) != null) {
				itemView.findViewById(R.id.mediaList).setVisibility(View.VISIBLE);
				Preferences visibilityPrefs = this.prefs;
				Objects.requireNonNull(visibilityPrefs);
				// Example: photos off and videos on shows it; both off hides it.
				textView.setVisibility((visibilityPrefs.getPhotosSyncEnabled() || visibilityPrefs.getVideosSyncEnabled()) ? View.VISIBLE : View.GONE);
			} else {
				itemView.findViewById(R.id.line2).setVisibility(View.GONE);
			}
		} else {
            // Without media permission, a separate placeholder list is shown whose tap opens the
            // media permission guide.
            ListView mediaNoPermissionList = (ListView) itemView.findViewById(R.id.mediaList_no_permission);
            mediaNoPermissionList.setVisibility(View.VISIBLE);
            String mediaNoPermissionLabel = getContext().getString(R.string.settings_no_permision, getContext().getString(R.string.mediaSync_media_label));
            LabelledAccountInfoWithMeta mediaNoPermissionInfo = AccountsTools.INSTANCE.getLabelledAccountInfoWithMeta(new AccountInfoWithMeta(mediaNoPermissionLabel, "media", 0, true));
            Context mediaNoPermissionContext = getContext();
			mediaNoPermissionList.setAdapter(adapters.createNoPermissionAdapter(mediaNoPermissionContext, mediaNoPermissionInfo));
			mediaNoPermissionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					Context guideContext = CustomSourcesPreference.this.getContext();
					Activities.INSTANCE.startGuideAuthWithAction(guideContext, "ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS");
				}
			});
		}
		ListView callLogList = (ListView) itemView.findViewById(R.id.callsList);
		Context callLogContext = getContext();
		// Same scheme as SMS but with no telephony check: line3 shows with a working adapter or
		// the no-permission row, and is hidden only when no adapter could be built.
		if (permissions.isCallLogPermissionGranted(callLogContext)) {
			ArrayAdapter<LabelledAccountInfoWithMeta> createCallLogAdapter = uiTools.createCallLogAdapter(itemView, list);
			if (createCallLogAdapter != null) {
				callLogList.setAdapter(createCallLogAdapter);
				Preferences callLogEnabledPrefs = this.prefs;
				Objects.requireNonNull(callLogEnabledPrefs);
				boolean callLogSyncEnabled = callLogEnabledPrefs.getCallLogSyncEnabled();
				Preferences callLogCheckedPrefs = this.prefs;
				Objects.requireNonNull(callLogCheckedPrefs);
				callLogCheckedPrefs.setCallLogSyncChecked(callLogSyncEnabled);
				callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
					{
						CompoundButton checkbox = (CheckBox) view.findViewById(R.id.checkBox);
						Preferences clickPrefs = CustomSourcesPreference.this.prefs;
						Objects.requireNonNull(clickPrefs);
						// Same inverse-then-flip order as the SMS handler, keeping the call log
						// checked flag and the box equal.
						clickPrefs.setCallLogSyncChecked(!checkbox.isChecked());
						checkbox.setChecked(!checkbox.isChecked());
						CustomSourcesPreference.this.changed = true;
					}
				});
				itemView.findViewById(R.id.line3).setVisibility(View.VISIBLE);
			} else {
				itemView.findViewById(R.id.line3).setVisibility(View.GONE);
			}
		} else {
			String callsNoPermissionLabel = getContext().getString(R.string.settings_no_permision, getContext().getString(R.string.overview_label_calls));
			LabelledAccountInfoWithMeta callsNoPermissionInfo = AccountsTools.INSTANCE.getLabelledAccountInfoWithMeta(new AccountInfoWithMeta(callsNoPermissionLabel, "phonecalls", 0, true));
			Context callLogNoPermissionContext = getContext();
			callLogList.setAdapter(adapters.createNoPermissionAdapter(callLogNoPermissionContext, callsNoPermissionInfo));
			callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					Context guideContext = CustomSourcesPreference.this.getContext();
					Activities.INSTANCE.startGuideAuthWithAction(guideContext, "ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS");
				}
			});
			itemView.findViewById(R.id.line3).setVisibility(View.VISIBLE);
		}
		// Removing the previous bind's listener first means this preference has at most one
		// listener registered at a time.
		unregisterListener();
		// Keeps the media settings label in sync with the photo and video sync switches
		this.listener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{

			@Override
			public void onSharedPreferenceChanged(SharedPreferences changedPreferences, String key)
			{
				Preferences keyPrefs = CustomSourcesPreference.this.prefs;
				Objects.requireNonNull(keyPrefs);
				// Only the photo and video enabled keys continue; any other key returns early
				// without touching the label or changed.
				if (!Objects.equals(key, keyPrefs.getPhotosSyncEnabledKey())) {
					Preferences videoKeyPrefs = CustomSourcesPreference.this.prefs;
					Objects.requireNonNull(videoKeyPrefs);
					if (!Objects.equals(key, videoKeyPrefs.getVideosSyncEnabledKey())) {
						return;
					}
				}
				Preferences photosPrefs = CustomSourcesPreference.this.prefs;
				Objects.requireNonNull(photosPrefs);
				int visibility;
				// Photos on shows the label whatever videos is; photos off defers to videos, so
				// both off hides it.
				if (!photosPrefs.getPhotosSyncEnabled()) {
					Preferences videosPrefs = CustomSourcesPreference.this.prefs;
					Objects.requireNonNull(videosPrefs);
					visibility = videosPrefs.getVideosSyncEnabled() ? View.VISIBLE : View.GONE;
				} else {
					visibility = View.VISIBLE;
				}
				// Updates the label captured from this bind's row.
				textView.setVisibility(visibility);
				CustomSourcesPreference.this.changed = true;
			}
		};
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences defaultSharedPreferences = this.sharedPreferences;
        if (defaultSharedPreferences != null) {
			defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this.listener);
		}
	}

	/**
	 * Removes the listener so a detached preference stops updating its old row and setting
	 * changed.
	 */
	@Override
	public void onDetached()
	{
		super.onDetached();
		unregisterListener();
	}

	/**
	 * Does nothing before the first bind, when sharedPreferences and listener are still null.
	 */
	private void unregisterListener()
	{
		if (this.sharedPreferences != null && this.listener != null) {
			this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this.listener);
		}
	}

    /**
     * These accessors return null until onBindViewHolder has run; after each bind they hold that
     * bind's views.
     */
    public final ListView getAccountList()
	{
        return this.accountList;
    }

    public final ArrayAdapter<LabelledAccountInfoWithMeta> getAdapter()
	{
        return this.adapter;
    }

    public final boolean getChanged()
	{
        return this.changed;
    }

    public final TextView getDefaultAccountError()
	{
        return this.defaultAccountError;
	}

    public final Spinner getDefaultAccountSpinner()
	{
        return this.defaultAccountSpinner;
	}

	/**
	 * Read by the spinner listener at selection time, so a later setPrefs changes where the
	 * default account is saved.
	 */
	public final Preferences getPrefs()
	{
		return this.prefs;
	}


	/**
	 * Each shorter constructor passes zero for the style arguments it lacks to the four-argument
	 * one.
	 */
	public CustomSourcesPreference(Context context)
	{
		this(context, null, 0, 0);
	}

	public CustomSourcesPreference(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0, 0);
	}

	public CustomSourcesPreference(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		this(context, attributeSet, defStyleAttr, 0);
	}

	public CustomSourcesPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
	{
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	public final void setAccountList(ListView listView)
	{
		this.accountList = listView;
	}

	public final void setAdapter(ArrayAdapter<LabelledAccountInfoWithMeta> arrayAdapter)
	{
		this.adapter = arrayAdapter;
	}

	public final void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	public final void setDefaultAccountError(TextView textView)
	{
		this.defaultAccountError = textView;
	}

	public final void setDefaultAccountSpinner(Spinner spinner)
	{
		this.defaultAccountSpinner = spinner;
	}

	public final void setPrefs(Preferences preferences)
	{
		this.prefs = preferences;
	}
}
