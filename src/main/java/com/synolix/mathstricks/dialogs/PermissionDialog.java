/*
 * Builds a non-cancellable permission dialog from one shared layout in one of two modes. The
 * settings prompt's button opens the app's details screen in system settings. The rationale
 * prompt's button closes the dialog and calls the callback. Both modes fill a title, an
 * HTML-rendered subtitle and a list built from a string array and an icon array. The dialog field
 * keeps the most recently shown dialog, and isShowing and dismiss act on that one.
 */
package com.synolix.mathstricks.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.adapters.PermissionMessageAdapter;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;

public class PermissionDialog {
	private Activity activity;
	/**
	 * Null until one of the show methods runs; isShowing and dismiss both guard against that.
	 */
	private AlertDialog dialog;
	private PermissionDialogCallback callback;

	/**
	 * Leaves callback null, while the rationale prompt's button calls it, so showRationalePrompt
	 * needs the two-argument constructor.
	 */
	public PermissionDialog(Activity activity) {
		this.activity = activity;
	}

	public PermissionDialog(Activity activity, PermissionDialogCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void showSettingsPrompt() {
		// Returns without showing anything when there is no activity or it is finishing, so no
		// window is attached to an activity that is going away.
		if (activity == null || activity.isFinishing())
			return;
		dialog = AppHelper.createDialog(activity, R.layout.permissions_view);
		// Back presses and outside taps cannot close it, so only the rationale button or dismiss()
		// takes it down.
		dialog.setCancelable(false);
		// Shown before the views are looked up, because the dialog's content views are only
		// created once it is shown.
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.permission_title);
		TextView subTitle = (TextView) dialog.findViewById(R.id.permission_sub_title);
		ListView listView = (ListView) dialog.findViewById(R.id.permission_list_view);
		Button ok = (Button) dialog.findViewById(R.id.permission_setting_button);

		title.setText(activity.getResources().getString(R.string.permission_text));
		title.setMaxLines(3);
		// Html.fromHtml turns markup in the resource string into spans, and the SPANNABLE buffer
		// keeps them.
		subTitle.setText(Html.fromHtml(activity.getResources().getString(R.string.permission_sub_text)),
				TextView.BufferType.SPANNABLE);
		subTitle.setMaxLines(3);
		listView.setAdapter(new PermissionMessageAdapter(activity, activity.getResources().getStringArray(
				R.array.permission_text_array), AppConstants.permissionIcons));

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens this app's own page in system settings, addressed by a "package:<name>"
				// URI, where the user can grant permissions that can no longer be requested; the
				// dialog stays open behind it.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				activity.startActivity(intent);
			}
		});
	}


	public void showRationalePrompt() {
		if (activity == null || activity.isFinishing())
			return;
		dialog = AppHelper.createDialog(activity, R.layout.permissions_view);
		dialog.setCancelable(false);
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.permission_title);
		TextView subTitle = (TextView) dialog.findViewById(R.id.permission_sub_title);
		ListView listView = (ListView) dialog.findViewById(R.id.permission_list_view);
		Button ok = (Button) dialog.findViewById(R.id.permission_setting_button);

		// Same layout as the settings prompt, with the button relabelled and different texts.
		ok.setText("Ok");
		title.setText(activity.getResources().getString(R.string.permission_text2));
		title.setMaxLines(3);
		subTitle.setText(Html.fromHtml(activity.getResources().getString(R.string.permission_sub_text2)),
				TextView.BufferType.SPANNABLE);
		subTitle.setMaxLines(3);
		listView.setAdapter(new PermissionMessageAdapter(activity, activity.getResources().getStringArray(
				R.array.permission_text_array), AppConstants.permissionIcons));

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the callback runs, so the callback can show another dialog or
				// request permissions straight away.
				dialog.dismiss();
				callback.onConfirmed();
			}
		});
	}

	/**
	 * Returns false until a prompt has been shown.
	 */
	public boolean isShowing() {
		if (dialog != null)
			return dialog.isShowing();
		return false;
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}


	public interface PermissionDialogCallback {
		void onConfirmed();
	}
}
