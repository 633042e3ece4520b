/*
 * Base for the app's dialog fragments: chainable show overloads fall back to the main activity's
 * fragment manager and skip showing when a fragment already holds the same tag, and onDismiss
 * fires any extra listeners added through listenDismiss. On start the window is made see-through
 * by makeDialogTransparent. Subclasses build content in onCreateDialog and call emergencyDissmis
 * when they lack what they need.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class DialogBase  extends DialogFragment  {
	/**
	 * Created lazily on the first listenDismiss call, so it stays null when nobody listens;
	 * onDismiss checks for that.
	 */
	private ArrayList<DialogInterface.OnDismissListener> listenersDismiss;
	public static final String dialogFrameTag = "dialogFrame";
	
	/**
	 * Set only by a show call that went ahead; a skipped show leaves it unchanged.
	 */
	protected String m_tag;
	
	interface Listener {
		void onCanceled();
	}
	
	/**
	 * Chainable; listeners run in the order added, and one listener added twice runs twice.
	 */
	public final DialogBase listenDismiss(DialogInterface.OnDismissListener listener){
		if (listenersDismiss == null){
			listenersDismiss = new ArrayList<DialogInterface.OnDismissListener>();
		}
		listenersDismiss.add(listener);
		return this;
	}
	
	@Override
	public void dismiss() {
		if (getFragmentManager() == null){
			return; // never shown (show skipped it while its tag was taken): nothing to dismiss
		}
		if (!isResumed()){
			dismissAllowingStateLoss();
		}
		super.dismiss();
	}

	public DialogBase show(Fragment fragment){
		Preconditions.checkNotNull(fragment);
		return show(fragment.getFragmentManager());
	}
	
	public DialogBase show(FragmentActivity activity){
		Preconditions.checkNotNull(activity);
		return show(activity.getSupportFragmentManager());
	}
	
	public DialogBase show(){
		return show((FragmentManager)null);
	}
	
	/**
	 * The concrete class name is the tag, so a second instance of the same dialog class is skipped
	 * while the first is still attached.
	 */
	public DialogBase show(FragmentManager manager){
		show(manager, getClass().getName());
		return this;
	}
	
	public void show(FragmentManager manager, String tag) {
	
		// A null manager, as passed by show(), means the current one from MainActivity.
		if (manager == null){
			manager = MainActivity.getCurrentFragmentManager();
		}
		
		//check whether there is some other dialog already being shown
		//if yes then we don't want to show it twice
		Fragment dialog = manager.findFragmentByTag(tag);
		if (tag != null && dialog != null){
			Logger.logw("Dialog with  tag[" + tag + "] is already shown. Skipping call...");
			return;
		}
		
		m_tag = tag;
		super.show(manager, tag);
	}

	
	public static boolean tryDismissByTag(FragmentManager manager, String tag){
		if (Tools.isEmpty(tag)){
			return false;
		}
		// Any DialogFragment under the tag is dismissed, not only subclasses of this class.
		Fragment fragment = manager.findFragmentByTag(tag);
		if ((fragment != null) && (fragment instanceof DialogFragment)){
			((DialogFragment)fragment).dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
	    super.onStart();
	    
	    makeDialogTransparent(getDialog());
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (listenersDismiss != null){
			for(DialogInterface.OnDismissListener listener : listenersDismiss){
				listener.onDismiss(dialog);
			}
		}
	}
	
	
	public static void makeDialogTransparent(Dialog dialog){
		View dialogView = null;
		if((dialog != null) && (dialog.getWindow() != null)){ //it means that we want whole dialog to be made transparent
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialogView = dialog.getWindow().getDecorView();
		}
	
		if (dialogView == null)
			return;
		
		// Breadth-first walk: each nested ViewGroup gets the shared transparent background and is
		// queued, while each plain view child is set INVISIBLE, so it keeps its layout space.
		ArrayDeque<ViewGroup> queue = new ArrayDeque<ViewGroup>();
		ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);
		
		if (dialogView instanceof ViewGroup){
			queue.addLast((ViewGroup)dialogView);
			
			dialogView.setBackgroundDrawable(transparentBackground);
		}
			
		while (!queue.isEmpty()){
			ViewGroup group = queue.pollFirst();
			// A group tagged dialogFrame ends the whole walk, not just its branch: its own
			// children keep their look, and groups still queued keep the transparent background
			// but their children are not visited.
			if ((group.getTag() != null) && (group.getTag() instanceof String) && (dialogFrameTag.equals(group.getTag()))){
				break;
			}
			for(int i = 0; i < group.getChildCount(); i++){
				View child = group.getChildAt(i);
				if (child instanceof ViewGroup){
					queue.addLast((ViewGroup)child);
					child.setBackgroundDrawable(transparentBackground);
				} else {
					child.setVisibility(View.INVISIBLE);
				}
			}
		}
			
	}
	
	/**
	 * Returns a blank Dialog so onCreateDialog still has something to return after starting the
	 * dismiss.
	 */
	protected Dialog emergencyDissmis(){
		dismiss();
		return new Dialog(getActivity());
	}
}
