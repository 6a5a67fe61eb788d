/*
 * Collects an email address, password and terms agreement, checks them locally and asks
 * ConnectionService to create the account. The create button disables the form and runs
 * verifyForm, which runs verifyEmail first and toasts the first failed check. On success it starts
 * the service with ACTION_CREATEACC; on failure it re-enables the form. The result is broadcast by
 * the service to ConnectionFragment, whose frame swap replaces this form, so after a valid submit
 * the controls stay disabled. Tapping the link inside the terms sentence sends ACTION_SHOW_TERMS
 * rather than opening anything itself.
 */
package com.alterix.monitor_ble;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alterix.monitor_ble.webinterface.ConnectionService;

import java.util.regex.Pattern;

public final class CreateAccountFragment extends Fragment {
	
	/**
	 * Broadcast action for the terms link; ConnectionFragment's receiver listens for it and opens
	 * the terms page.
	 */
	public static final String ACTION_SHOW_TERMS = "com.alterix.monitor.CreateAccountFragment.action.SHOW_TERMS";
	
	private EditText mEmail, mEmailConfirm, mPassword, mPasswordConfirm;
	private CheckBox mTerms;
	private Button mCreate;
	private Button mCancel;
	
	/**
	 * Shared by all four text fields so tapping any of them toggles the soft keyboard through the
	 * host MainActivity.
	 */
	private final View.OnClickListener mEditTextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).toggleSoftKeyboard(v);
		}
	};
	
	/**
	 * This method and enableControls cover the same seven controls and must be kept in step when
	 * fields are added.
	 */
	private void disableControls () {
		mEmail.setEnabled(false);
		mEmailConfirm.setEnabled(false);
		mPassword.setEnabled(false);
		mPasswordConfirm.setEnabled(false);
		mTerms.setEnabled(false);
		mCreate.setEnabled(false);
		mCancel.setEnabled(false);
	}
	
	private void enableControls () {
		mEmail.setEnabled(true);
		mEmailConfirm.setEnabled(true);
		mPassword.setEnabled(true);
		mPasswordConfirm.setEnabled(true);
		mTerms.setEnabled(true);
		mCreate.setEnabled(true);
		mCancel.setEnabled(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_status, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.activity_newacc, container, false);
		
		mEmail = (EditText) v.findViewById(R.id.et_email);
		mEmail.setOnClickListener(mEditTextClickListener);
		
		mEmailConfirm = (EditText) v.findViewById(R.id.et_emailconfirm);
		mEmailConfirm.setOnClickListener(mEditTextClickListener);
		
		mPassword = (EditText) v.findViewById(R.id.et_password);
		mPassword.setOnClickListener(mEditTextClickListener);
		
		mPasswordConfirm = (EditText) v.findViewById(R.id.et_passwordconfirm);
		mPasswordConfirm.setOnClickListener(mEditTextClickListener);
		
		mTerms = (CheckBox) v.findViewById(R.id.cb_terms);
		
		mCreate = (Button) v.findViewById(R.id.btn_create);
		mCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling before validation stops a second tap from submitting twice; controls
				// come back only when validation fails, since on success the form waits for the
				// service's broadcast.
				disableControls();
				
				if (verifyForm()) {
					getActivity().setProgressBarIndeterminateVisibility(true);
					Intent intent = new Intent(ConnectionService.ACTION_CREATEACC, null, getActivity(), ConnectionService.class);
					intent.putExtra(ConnectionService.EXTRA_EMAIL, mEmail.getText().toString());
					intent.putExtra(ConnectionService.EXTRA_PASSWORD, mPassword.getText().toString());
					getActivity().startService(intent);
				} else
					enableControls();
			}
		});
		
		mCancel = (Button) v.findViewById(R.id.btn_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popBackStack returns to the LoginFragment this screen was pushed over; controls
				// stay disabled while the pop is pending.
				disableControls();
				
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		final TextView terms = (TextView) v.findViewById(R.id.tv_terms);
		SpannableString ss = new SpannableString(getResources().getString(R.string.web_agreeterms));
		String clickString = getResources().getString(R.string.web_agreeterms_link);
		
		int start = ss.toString().indexOf(clickString);
		int end = start + clickString.length();
		
		ClickableSpan cs = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				getActivity().sendBroadcast(new Intent(ACTION_SHOW_TERMS));
			}
		};
		
		if (start != -1)
			ss.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		terms.setText(ss);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		
		if (item.getItemId() == R.id.menu_settings)
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		else if (item.getItemId() == R.id.menu_about)
			startActivity(new Intent(getActivity(), LegalActivity.class));
		else
			success = super.onOptionsItemSelected(item);
		
		return success;
	}
	
	private boolean verifyEmail () {
		boolean success = false;
		final String email = mEmail.getText().toString();
		
		if (email.length() >= 3) {
			// A lone leading "@" does not count here; split with limit 2 cuts at the first "@", so
			// "@a@b" passes this test but leaves left empty, which fails the one-or-more pattern,
			// and any later "@" stays in right where the label check rejects it.
			if (email.substring(1).contains("@")) {
				String[] sides = email.split("@", 2);
				String left = sides[0];
				String right = sides[1];
				
				String allowedChars = "a-zA-Z0-9!#$%&'*+\\-/=?^_`{|}~.";
				
				if (Pattern.matches("^[" + allowedChars + "]+$", left)) {
					// Pattern.matches tests the whole string, so this rejects only a domain made
					// entirely of two or more dots.
					if (!Pattern.matches("[.]{2,}", right)) {
						// The address may not begin or end with whitespace or dots: stripping them
						// must leave it unchanged.
						if (email.replaceAll("^[\\s.]*", "").replaceAll("[\\s.]*$", "").equals(email)) {
							// split drops trailing empty strings but keeps inner ones, so "a@b..c"
							// yields an empty label that fails the pattern below.
							String[] subs = right.split("\\.");
							
							// every domain label must be alphanumeric/hyphen and not start or end with a hyphen
							for (String subdomain : subs)
								if (!subdomain.replaceAll("^[\\s-]*", "").replaceAll("[\\s-]*$", "").equals(subdomain) || !Pattern.matches("^[a-zA-Z0-9-]+$", subdomain))
									return success;
							
							success = true;
						}
					}
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Checks in order: email format, matching emails, matching passwords, terms ticked; toasts
	 * only the first failure and returns true only when all four pass.
	 */
	private boolean verifyForm () {
		boolean valid = false;
		
		if (verifyEmail()) {
			
			final String email = mEmail.getText().toString();
			final String emailConfirm = mEmailConfirm.getText().toString();
			
			if (email.equals(emailConfirm)) {
				
				final String password = mPassword.getText().toString();
				final String passwordConfirm = mPasswordConfirm.getText().toString();
				
				// Passwords are compared only with each other; no length or content rule is
				// applied here.
				if (password.equals(passwordConfirm)) {
					
					if (mTerms.isChecked())
						valid = true;
					else
						Toast.makeText(getActivity(), R.string.web_termsnoagree, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(getActivity(), R.string.web_passwordnotmatch, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(getActivity(), R.string.web_emailnotmatch, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(getActivity(), R.string.web_emailnotvalid, Toast.LENGTH_LONG).show();
		
		return valid;
	}
}
