/*
 * Shows a chat screen backed by the shared MessagesListAdapter instance and sends new messages,
 * with an optional photo, to the server. onResume starts the adapter, attaches it to the list and
 * registers a listener and an observer. onStop stops the adapter and detaches both, and
 * onDestroyView destroys it. Sending runs through AuthorizationProcessor, then a progress dialog,
 * then sendMessage, whose callback clears the form and refreshes the list on success. A photo
 * picked through onActivityResult is kept in mPhotoPath until it is sent or removed.
 */
package com.cynovel.indoorroute.app.messages;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.cache.CacheUtils;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.FragmentImageViewer;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.app.ui.ImeHandler;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.social.AuthorizationProcessor;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FragmentMessages extends FragmentBase{
	private RefreshMenuHandler    m_refreshMenuHandler = null;
	private AdapterListener       m_adapterListener;
	/**
	 * Local path of the picked photo; null or empty means no photo is attached, which decides
	 * whether the photo button picks or removes.
	 */
	private String 					mPhotoPath = null;
	private Boolean					showToastSuccess = true;
	/**
	 * The observer currently registered on the adapter, kept so it can be unregistered before
	 * another is added or when the fragment stops.
	 */
	private DataSetObserver         m_observer = null;

	public static void launch(){
		launch(null);
	}
	public static void launch(Fragment target){
		launch(target, null);
	}
	public static void launch(Fragment target, String message_prefix){
		launch(target, message_prefix, true);
	}
	/**
	 * The prefix is stored only when non-empty, while the success-toast flag is always stored, so
	 * onCreateView can read it back.
	 */
	public static void launch(Fragment target, String message_prefix, Boolean showToastSuccess){
		final Bundle args = new Bundle();

		if (!Tools.isEmpty(message_prefix))
			args.putString(ARG.MESSAGE_PREFIX.toString(), message_prefix);

		args.putBoolean(ARG.MESSAGE_SHOW_SUCCESS_MSG.toString(), showToastSuccess);
		MainActivity.fragmentTransaction(target, new FragmentMessages(), args, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		MessagesListAdapter.getInstance().destroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view;
		final Bundle args = getArguments();
		final String messagePrefix = args == null ? null : args.getString(ARG.MESSAGE_PREFIX.toString()); 
		showToastSuccess = args == null ? null : args.getBoolean(ARG.MESSAGE_SHOW_SUCCESS_MSG.toString());

		final FragmentActivity activity = getActivity();

		m_refreshMenuHandler = new RefreshMenuHandler(activity, new Runnable() {
			@Override
			public void run() {
				MessagesListAdapter.getInstance().refresh();
			}
		});

		view = inflater.inflate(R.layout.fragment_messages, null);

		final AQuery fragment = new AQuery(view);

		// One button toggles: with no photo path it opens the image picker, otherwise it clears
		// the attached photo.
		fragment.id(R.id.iv_message_photo_add).clickable(true).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tools.isEmpty(mPhotoPath)){
					// Request code 1150 is handed to the picker; the result comes back through
					// onActivityResult and Tools.onPickupImageResult.
					startActivityForResult(Tools.pickUpImage(), 1150);
				}else
					removePhoto();
			}
		});
		fragment.id(R.id.bt_message_send).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the message from the fragment's current view and does nothing once the
				// view is gone.
				final View view = FragmentMessages.this.getView();
				if (view == null)
					return;
				final String message = new AQuery(view).id(R.id.et_message).getText().toString();
				if(Tools.isEmpty(message)){
					Tools.toast(R.string.message_cant_be_empty);
					return;
				}

				AuthorizationProcessor.doAuthAction(activity, false, new AuthorizationProcessor.Listener() {
					
					@Override
					public void onFail() {
						Tools.toast(R.string.message_send_error);
					}

					@Override
					public void onAuthComplete(final IRSocialAccountInfo info, final String firstName, final String lastName) {
						if (firstName == null && lastName == null){
							onFail();
						}

						final DialogFragment dialog = new DialogProgress().show(activity);
						FragmentMessages.this.sendMessage(firstName, lastName, dialog);
					}
					
					@Override
					public void onCanceled() {
					}
				});
			}
		});
		
		// A non-empty prefix is put into the message field and the soft keyboard is shown so the
		// user can continue typing after it.
		if (!Tools.isEmpty(messagePrefix)){
			final ImeHandler imeHandler = new ImeHandler(activity, fragment.id(R.id.et_message).text(messagePrefix).getView());
			imeHandler.setImeVisibility(true);
		}

		return view;
	}

	@Override
	@SuppressWarnings({"unchecked","rawtypes"})
	public void onResume() {
		MessagesListAdapter.getInstance().start();

		final View view = getView();
		if (view != null){
			resetAbTitle(R.string.title_chat);
			
			final AQuery fragment = new AQuery(view);
			final MessagesListAdapter adapter = MessagesListAdapter.getInstance();
			
			fragment.id(R.id.lv_messages).getListView().setAdapter(adapter);
			setHasOptionsMenu(true);
			
			adapter.setListener(m_adapterListener = new AdapterListener());
			// Swaps between the empty-state text and the list by item count; with 0 items the
			// empty text shows, and with 5 items the list shows and scrolls to position 4.
			final DataSetObserver observer = new DataSetObserver() {
				@Override
				public void onChanged() {
					if (adapter.getCount() < 1){
						fragment.id(R.id.tv_messages_empty).visible();
						fragment.id(R.id.lv_messages).gone();
					}
					else{
						fragment.id(R.id.tv_messages_empty).gone();
						fragment.id(R.id.lv_messages).visible();
						final ListView lv = fragment.id(R.id.lv_messages).getListView();
						// The scroll is posted so it runs after the list has laid out the new
						// items.
						Tools.post(new Runnable() {
							
							@Override
							public void run() {
								lv.smoothScrollToPosition(adapter.getCount() - 1);
							}
						});
					}
					super.onChanged();
				}
			};
			// Runs once right away so the visibility matches the current contents before any
			// change arrives.
			observer.onChanged();
			// Drops the previous observer so a repeated onResume does not leave two observers
			// toggling the same views.
			if (m_observer != null)
				adapter.unregisterDataSetObserver(m_observer);
			adapter.registerDataSetObserver(m_observer = observer);
		}
		super.onResume();
	}
	
	@Override
	public void onStop() {
		MessagesListAdapter.getInstance().stop();
		if (m_observer != null){
			MessagesListAdapter.getInstance().unregisterDataSetObserver(m_observer);
			m_observer = null;
		}
		// Deactivating stops a listener still held by the shared adapter from opening the image
		// viewer for a stopped fragment.
		if (m_adapterListener != null){
			m_adapterListener.deactivate();
			m_adapterListener = null;
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		m_refreshMenuHandler.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void removePhoto() {
		resetImage(null);
		mPhotoPath = null;
	}

	/**
	 * Builds a GET-style URL with the object ID, names, device id and message, each value
	 * URI-encoded; a null first or last name becomes an empty value.
	 */
	private void sendMessage(final String firstName, final String lastName, final DialogFragment dialog) {
		final View view = getView();
		if (view == null)
			return;
		
		final AQuery fragment = new AQuery(view);
		final StringBuilder b = new StringBuilder();
		
		b.append("https://");
		b.append(ClientConfig.getServerIP());
		b.append("/wk/api_v1/complaint?id=");
		b.append(ClientConfig.getCurrentObjectID());
		b.append("&firstName=").append(firstName == null ? "" : Uri.encode(firstName));
		b.append("&lastName=").append(lastName == null ? "" : Uri.encode(lastName));
		b.append("&uuid=").append(Uri.encode(Tools.myMac()));
		b.append("&message=");
		b.append(Uri.encode(fragment.id(R.id.et_message).getText().toString()));
		Log.i("IRO", "url: " + b.toString());
		// The Authorization header is taken from the stored auth property for the current object
		// ID.
		final String authdata = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());
		final AjaxCallback<String> cb = new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// The progress dialog is closed before the view check, so it closes even if the
				// fragment's view is already gone.
				if (dialog != null)
					dialog.dismiss();
				final View view = FragmentMessages.this.getView();
				if (view == null)
					return;
				// 200 and 201 count as success: the field and photo are cleared, the keyboard
				// hidden and the list refreshed. A 429 shows the sent toast without clearing
				// anything.
				if (status.getCode() == 201 || status.getCode() == 200){
					if(showToastSuccess)
						Tools.toast(R.string.message_sent);
					removePhoto();
					final AQuery fragment = new AQuery(view);
					fragment.id(R.id.et_message).text("");
					final InputMethodManager inputMethodManager = (InputMethodManager) Utils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
					MessagesListAdapter.getInstance().refresh();
				}else{
					if(status.getCode() == 429){
						Tools.toast(R.string.message_sent);
					}else
						Tools.toast(R.string.message_send_error);
				}
			}
		};
		cb.header("Authorization", authdata);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("first", "test");
		// The photo is attached as a File in the request parameters only when a non-empty path is
		// set.
		if (mPhotoPath != null && !mPhotoPath.isEmpty())
			params.put("photo", new File(mPhotoPath));
		
		fragment.ajax(b.toString(), params, String.class, cb);
	}

	@Override
	public void onPause() {
		// Hides the soft keyboard so it does not stay open over the next screen.
		super.onPause();
		
		View v = getView();
		if (v == null)
			return;
		
		final InputMethodManager inputMethodManager = (InputMethodManager) Utils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tools.onPickupImageResult(requestCode, resultCode, data, new Tools.OnPickupImageListener() {
			@Override
			public void onPickupImage(String path) {
				// The new path replaces any earlier photo, and the thumbnail is decoded at the
				// size given by R.dimen.thumb_60.
				if (path == null)
					return;
				Log.i("iroute", "choose photo: " + path);
				mPhotoPath = path;
				try {
					Bitmap b = CacheUtils.decodeFileToBitmap(path, Tools.getResources().getDimensionPixelSize(R.dimen.thumb_60));
					resetImage(b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * A bitmap shows a center-cropped thumbnail and the delete icon. Null restores the placeholder
	 * and the plus icon, which matches the toggle on the photo button.
	 */
	private void resetImage(Bitmap bitmap){
		View view = getView();
		if (view == null)
			return;
		AQuery fragment = new AQuery(view);
		if (bitmap != null){
			fragment.id(R.id.iv_message_photo_button).image(R.drawable.checkdelete);
			fragment.id(R.id.iv_message_photo_add).image(bitmap).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
		}else{
			fragment.id(R.id.iv_message_photo_button).image(R.drawable.checkplus);
			ImageView iv = fragment.id(R.id.iv_message_photo_add).getImageView();
			if (iv == null)
				return;
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.placeholder_small);
		}
	}


	/**
	 * Opens the image viewer for a photo tapped in the list. Requests are ignored after
	 * deactivate(), and an empty photo also sets the deactivated flag.
	 */
	private class AdapterListener implements MessagesListAdapter.Listener{
		private boolean 				m_deactivated = false;

		@Override
		public void onImageViewerRequested(String photo){
			if (m_deactivated || Tools.isEmpty(photo)){
				m_deactivated = true;
				return;
			}
			FragmentImageViewer.launch(FragmentMessages.this, "", photo);
		}
		
		public void deactivate(){
			m_deactivated = true;
		}
	}
}
