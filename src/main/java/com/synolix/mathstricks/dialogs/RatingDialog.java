/*
 * Shows a book rating dialog. It displays the book's name and a banner, and prefills the bar from
 * a JSON reply describing an earlier rating. When the user picks a value, it posts that value in
 * the background. ratingQuery is built in show, extended in the rating listener, and then sent by
 * SubmitRatingTask. Three share buttons, guarded by productLink and book, send a text with the
 * product link to one app, to a social app or its web sharer, or to a chooser, and each click logs
 * a tracking event when tracking is enabled.
 */
package com.synolix.mathstricks.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.data.BookInfo;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDialog {
	private Activity activity;
	private AlertDialog dialog;
	private RatingBar ratingBar;
	private TextView ratingText;
	private String productLink;
	/**
	 * A form-encoded body, for example "product_id=12&customer_id=7&login_source=..." plus an
	 * optional "&review_id=..." and a final "&rating=4.0".
	 */
	private String ratingQuery;

	public RatingDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * rating is a JSON string or null; it is read as
	 * {"status":true,"rating":{"rating":"4.5","review_id":"..."}}.
	 */
	public void show(final String customerId, final BookInfo book, String rating) {
		if (activity == null || activity.isFinishing())
			return;
		dialog = AppHelper.createDialog(activity, R.layout.product_rating_dialog);
		// Shown first, because the layout's views can only be found after the dialog is shown.
		dialog.show();
		ratingText = (TextView) dialog.findViewById(R.id.selected_rating_text_view);
		ratingBar = (RatingBar) dialog.findViewById(R.id.product_rating_bar);

		ImageButton cancelButton = (ImageButton) dialog
				.findViewById(R.id.product_rating_dialog_close_image_button);
		TextView productName = (TextView) dialog.findViewById(R.id.product_name_text_view);

		ImageView shareAndEarnImageView = (ImageView) dialog.findViewById(R.id.share_and_earn_image_view);
		ImageView shareAndEarnOnWhatsApp = (ImageView) dialog.findViewById(R.id.share_and_earn_on_whatsApp);
		ImageView shareAndEarnOnFacebook = (ImageView) dialog.findViewById(R.id.share_and_earn_on_facebook);
		ImageView shareAndEarnOnAllApps = (ImageView) dialog.findViewById(R.id.share_and_earn_on_all);

		// With a null book, the name, banner, link and query are all left unset.
		if (book != null) {
			productName.setText(Html.fromHtml(book.getName()));
			AppHelper.getImageLoader(activity)
					.displayImage("https://static.bookstore.example/image/data/Site/banner/refer_n_earn_app.png"
							.replaceAll(" ", "%20"), shareAndEarnImageView);
			productLink = book.getProductLink();


			try {
				// Each value is URL-encoded as UTF-8, so an "&" or "=" inside an id cannot split
				// the form fields.
				ratingQuery = "product_id=" + URLEncoder.encode(book.getProductId(), "UTF-8")
						+ "&customer_id=" + URLEncoder.encode(customerId, "UTF-8")
						+ "&login_source=" + URLEncoder.encode("android_app_MATHSTRICKS", "UTF-8");

				if (rating != null) {
					JSONObject object = new JSONObject(rating);
					if (object.getBoolean("status") && object.has("rating")) {
						JSONObject ratingObject = object.getJSONObject("rating");
						// An empty rating object means there is no earlier rating, and the bar
						// keeps its default.
						if (ratingObject.length() > 0) {
							// For example, "4.5" sets the bar to 4.5 and the text to "You have
							// rated 4.5".
							float rVal = Float.valueOf(ratingObject.getString("rating"));
							ratingBar.setRating(rVal);
							ratingText
									.setText("You have rated " + String.format("%.1f", rVal));
							ratingText.setTextColor(Color.parseColor("#FF8F00"));
							// Sends the existing review's id along with the new rating.
							ratingQuery = ratingQuery + "&review_id="
									+ ratingObject.getString("review_id");
						}
					}
				}
			} catch (JSONException e) {
				// A malformed reply is only printed; the dialog stays open without a prefill, and
				// the query built before the failure is kept.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowing()) {
					dismiss();
				}
			}
		});

		// Registered after the prefill, so setting the earlier rating above does not post it
		// again.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Locks the bar after the first choice, so no second "&rating=" is appended and
				// posted.
				RatingDialog.this.ratingBar.setIsIndicator(true);
				// Shows the raw float, so 4 appears as "4.0", not through the one-decimal format
				// used for the prefill.
				ratingText.setText("You have rated " + rating);
				ratingText.setTextColor(Color.parseColor("#FF8F00"));
				try {
					ratingQuery = ratingQuery + "&rating="
							+ URLEncoder.encode(String.valueOf(rating), "UTF-8");
					// Runs on the shared thread pool rather than the default serial executor.
					new SubmitRatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							ratingQuery);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		shareAndEarnOnWhatsApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every share button requires a non-empty link and a book.
				if (productLink == null || productLink.equals("") || book == null) {
					AppConstants.showMessage("Something went wrong. Can't Share!", activity);
					return;
				}
				String shareText = "I am reading " + book.getName() + " by " + book.getAuthor();
				String shareTextWithLink = shareText + "\n\nGet your copy now @ " + book.getProductLink();
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// Limits the intent to that one package; if it is not installed, startActivity
				// throws ActivityNotFoundException, which shows a message instead.
				sharingIntent.setPackage("com.whatsapp");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTextWithLink);
				try {
					activity.startActivity(sharingIntent);
				} catch (ActivityNotFoundException e) {
					AppConstants
							.showMessage("Can't Share! WhatsApp have not been installed.", activity);
				}

				// Logged whether or not the share actually started.
				if (AppHelper.isTrackingEnabled(activity)) {
					AppHelper.trackEvent("Refer_And_Earn_Product", book.getProductId(), customerId);
				}
			}
		});

		shareAndEarnOnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (productLink == null || productLink.equals("") || book == null) {
					AppConstants.showMessage("Something went wrong. Can't Share!", activity);
					return;
				}
				String shareText = "I am reading " + book.getName() + " by " + book.getAuthor();
				String shareTextWithLink = shareText + "\n\nGet your copy now @ " + book.getProductLink();

				try {
					final Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, shareTextWithLink);
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse(productLink));

					// Gives the intent an explicit component from the first activity whose package
					// name contains the given string.
					boolean found = false;
					PackageManager pm = activity.getPackageManager();
					List<ResolveInfo> resInfos = pm.queryIntentActivities(share, 0);
					for (ResolveInfo info : resInfos) {
						if (info.activityInfo.packageName
								.contains("com.facebook.katana")) {
							final ActivityInfo activityInfo = info.activityInfo;
							final ComponentName componentName = new ComponentName(
									activityInfo.applicationInfo.packageName,
									activityInfo.name);
							share.addCategory(Intent.CATEGORY_LAUNCHER);
							share.setComponent(componentName);
							found = true;
							break;
						}
					}
					// Without the Facebook app, fall back to the web sharer.
					if (!found) {
						final String url = "https://www.facebook.com/sharer/sharer.php?u="
								+ productLink;
						final Uri webpage = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						activity.startActivity(intent);
					} else {
						activity.startActivity(share);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (AppHelper.isTrackingEnabled(activity)) {
					AppHelper.trackEvent("Refer_And_Earn_Product", book.getProductId(), customerId);
				}
			}
		});

		shareAndEarnOnAllApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (productLink == null || productLink.equals("") || book == null) {
					AppConstants.showMessage("Something went wrong. Can't Share!", activity);
					return;
				}
				try {
					String shareText = "I am reading " + book.getName() + " by " + book.getAuthor();
					String shareTextWithLink =
							shareText + "\n\nGet your copy now @ " + book.getProductLink();
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this out at Bookstore.example");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTextWithLink);
					// The chooser lets the user pick any app that accepts plain text.
					activity.startActivity(
							Intent.createChooser(sharingIntent, "Share Books Via :"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (AppHelper.isTrackingEnabled(activity)) {
					AppHelper.trackEvent("Refer_And_Earn_Product", book.getProductId(), customerId);
				}
			}
		});
	}

	public boolean isShowing() {
		if (dialog != null)
			return dialog.isShowing();
		return false;
	}

	/**
	 * Does nothing when no dialog has been shown or it is already closed.
	 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Posts the query passed as params[0] to the rating endpoint off the main thread; the response
	 * is only logged, and failures are printed without any change to the UI.
	 */
	private class SubmitRatingTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				String response = AppHelper.postRequest(activity,
						"https://www.bookstore.example/index.php?route=product/product/addRating",
						params[0]);
				Log.e("Add Product Rating: ", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
