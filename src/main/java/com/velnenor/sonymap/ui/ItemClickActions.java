package com.velnenor.sonymap.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.GaeCommunication;
import com.velnenor.sonymap.cloud.SignInData;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.provider.CacheUtils;
import com.velnenor.sonymap.provider.ProviderContract;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.dialog.ShowPeopleWithTagDialogHelper;
import com.velnenor.sonymap.ui.dialog.ShowPersonDialogHelper;
import com.velnenor.sonymap.ui.dialog.ShowPlaceSearchDialogHelper;
import com.velnenor.sonymap.utils.FeedbackDialog;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.NotificationUtil;

import io.incubation.smartoffice.R;

/**
 * Click handlers for search result rows and favourite toggles.
 */
public class ItemClickActions {

	public static AdapterView.OnItemClickListener getPeopleSearchListClickListener(
			final SonyMapActivity act) {
		return new AdapterView.OnItemClickListener() {

			/**
			 * Callback method to be invoked when an item in this AdapterView
			 * has been clicked.
			 * <p>
			 * Implementers can call getItemAtPosition(position) if they need to
			 * access the data associated with the selected item.
			 *
			 * @param parent
			 *            The AdapterView where the click happened.
			 * @param v
			 *            The view within the AdapterView that was clicked (this
			 *            will be a view provided by the adapter)
			 * @param position
			 *            The position of the view in the adapter.
			 * @param id
			 *            The row id of the item that was clicked.
			 */
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position,
					final long id) {
				// Every row view must carry a SearchViewTag as its plain tag. Without one, tag is
				// null and the switch throws.
				final SearchViewTag tag = (SearchViewTag) v.getTag();
				switch (tag.mItemType) {
				case ProviderContract.Mixed.Types.TYPE_PERSON:
					// Person rows keep the user id under R.id.user_id. The name and email are read
					// from the row's text views and may be null.
					final String userId = (String) v.getTag(R.id.user_id);
					final String destinationName = getTextViewString(v, R.id.text1);
					// The email view id comes from com.velnenor.nlp.R, not the app's R.
					final String destinationEmail = getTextViewString(v,
							com.velnenor.nlp.R.id.text2);
					handlePersonItemClick(act, userId, destinationName, destinationEmail);
					break;
				case ProviderContract.Mixed.Types.TYPE_TAG:
					// Tag rows keep the tag name as a view tag keyed by R.id.text1, not as
					// displayed text.
					final String tagName = (String) v.getTag(R.id.text1);
					handleTagItemClick(act, tagName);
					break;
				case ProviderContract.Mixed.Types.TYPE_PLACE:
					final SearchData searchData = (SearchData) v.getTag(R.id.text1);
					// Publishes the clicked place, then search completion, then tells MIXED_URI
					// observers to refresh.
					PubSubMessenger.getInstance().offerMessage(
							new PubSubMessage(PubSubMessage.MessageType.PLACE_CLICKED, searchData));
					PubSubMessenger.getInstance().offerMessage(
							new PubSubMessage(PubSubMessage.MessageType.SEARCH_COMPLETE));
					act.getContentResolver().notifyChange(
							ProviderContract.Mixed.MIXED_URI, null);
					break;
				// Header rows and unknown types fall through and do nothing.
				case ProviderContract.Mixed.Types.TYPE_PLACE_MORE:
					final String search = (String) v.getTag(R.id.text1);
				    ShowPlaceSearchDialogHelper.launchNewShowPlaceSearchDialog(act, search);
					break;
				}
			}
		};

	}

	public static View.OnClickListener getFavoriteItemClickListener(final Context context,
			final String userId, final boolean favorite) {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The cache write runs on a new thread. Mixed and tag-user join observers are
				// notified only after it returns.
				new Thread() {

				    @Override
				    public void run() {
				        CacheUtils.setPersonFavorite(context, userId, favorite, null);

				        NotificationUtil.notifyChange(context, ProviderContract.Mixed.MIXED_URI);
	                    NotificationUtil.notifyChange(context, ProviderContract.TagUserJoin.URI);
				    }
				}.start();
			}
		};
	}

	/**
	 * Opens the person dialog only when signed in, but records the click as recent either way, off
	 * the UI thread.
	 */
	private static void handlePersonItemClick(final SonyMapActivity act, final String userId,
			final String destinationName, final String destinationEmail) {
	    boolean signedIn = false;
		final ApplicationContext context = act.getAppContext();
		final SignInData signInData = GaeCommunication.getInstance(context).getSignInData();
		if (signInData != null) {
		    signedIn = true;
		}
		if (!signedIn) {
			showWaitSignInDialog(act);
		} else {
			showShareDialog(act, userId, destinationName, destinationEmail);
		}

		new Thread() {

			@Override
			public void run() {
				CacheUtils.updateLastPersonClick(act, userId, ProviderContract.Mixed.MIXED_URI);

			}
		}.start();
	}

	/**
	 * Same sign-in rule as person clicks: the tag click is recorded even when not signed in.
	 */
	public static void handleTagItemClick(final SonyMapActivity act, final String tag) {
	    boolean signedIn = false;
		final ApplicationContext context = act.getAppContext();
		final SignInData signInData = GaeCommunication.getInstance(context).getSignInData();
		if (signInData != null) {
			signedIn = true;
		}
		if (!signedIn) {
			showWaitSignInDialog(act);
		} else {
			ShowPeopleWithTagDialogHelper.launchNewShowPeopleWithTagDialog(act,
					tag);
		}
		new Thread() {

          @Override
          public void run() {
              CacheUtils.updateLastTagClick(act, tag, ProviderContract.Mixed.MIXED_URI);

          }
      }.start();
	}

	private static void showShareDialog(final SonyMapActivity activity, final String userId,
			final String destinationName, final String destinationEmail) {
		// Falls back to the email when there is no name.
		final String userName = destinationName != null ? destinationName : destinationEmail;
		ShowPersonDialogHelper.launchPersonDialog(activity,
		        userId, userName, destinationEmail);
	}

	/**
	 * Shows dialog to inform user that we need a signed in Google Account
	 * @param act the Activity to show the alert on
	 */
	private static void showWaitSignInDialog(final SonyMapActivity act) {
		GATracker.trackScreen(act, "/SonyMap/ShowWaitSignInDialog");

		// Feedback dialog
		FeedbackDialog.show(act,
		        R.string.sonymap_click_not_signed_in_error_header,
		        R.string.sonymap_click_not_signed_in_error, null, true, null, null);
	}

	/**
	 * Returns null when the view is missing, is not a TextView, or reading it throws.
	 */
	private static String getTextViewString(final View v, final int id) {
	    String string = null;
	    try {
	       string = ((TextView) v.findViewById(id)).getText().toString();
	    } catch (Exception e) {
	        // Missing or unexpected view: return null.
	    }
        return string;
	}

}
