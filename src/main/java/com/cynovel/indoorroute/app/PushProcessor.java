/*
 * Turns push payloads into DataHolder objects and shows them as an in-app dialog. preProcessDh
 * sets the title and icons from the payload type and rejects unknown types; onPushAppeared then
 * shows the dialog only while the main activity is visible. compilePushIntent packs the JSON into
 * an Intent aimed at MainActivity, and checkIntent unpacks such an Intent and replays it through
 * onPushAppeared on a posted runnable. createDataHolderInstance, confirmed, canceled and
 * preProcessDh are overridable hooks for subclasses.
 */
package com.cynovel.indoorroute.app;

import android.content.Context;
import android.content.Intent;

import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.actions.ActionsAdapter;
import com.cynovel.indoorroute.app.actions.FragmentActions;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.app.messages.FragmentMessages;
import com.cynovel.indoorroute.maps.bookmarks.MapBookmarksHandler;
import com.cynovel.indoorroute.utils.Tools;
import org.jsonIR.JSONObject;
import com.cynovel.utilslib.Logger;

public class PushProcessor
{
    /**
     * Carries one push's parsed fields plus the dialog and notification resources that
     * preProcessDh may overwrite.
     */
    public static class DataHolder
    {
        public String          type;
        public int             actionId;
        public String          message;
        public String          imgUrl;
        public String          descr;
        public JSONObject      jsonObject;
        public boolean         playSound;

        // set defaults
        public int titleDialog        = R.string.dlg_title_push_info;
        public int iconDialog         = R.drawable.ic_dlg_push_info;
        public int titleNotification  = R.string.app_name;
        public int iconNotification   = R.drawable.ic_dlg_push_action;

        /**
         * type is read with getString while the others use the safe helpers, which are given -1 as
         * the fallback for action_id.
         */
        public DataHolder(JSONObject obj, String message, boolean playSound)
        {
            this.type     = obj.getString("type");
            this.actionId = Tools.getJsonIntSafe(obj, "action_id", -1);
            this.imgUrl   = Tools.getJsonStringSafe(obj, "image");
            this.descr    = Tools.getJsonStringSafe(obj, "descr");
            this.jsonObject = obj;
            this.message    = message;
            this.playSound  = playSound;
        }

        @Override
        public String toString()
        {
            return " type[" + type + "] actionId[" + actionId + "] imgUrl[" + imgUrl + "] descr[" + descr + "] playSound[" + playSound + "]";
        }
    }

    public DataHolder createDataHolderInstance(JSONObject obj, String message, boolean playSound)
    {
        return new DataHolder(obj, message, playSound);
    }

    public boolean onPushAppeared(final DataHolder dh)
    {
        // Unknown types stop here, before any sound or dialog.
        if(!preProcessDh(dh))
            return false;

        MainActivityBase acitivty = MainActivityBase.getInstance();
        // When the activity is missing or hidden, false is returned so the caller can take another
        // route.
        if(acitivty != null && acitivty.isVisible())
        {
            if(dh.playSound)
                Tools.playSound(2);
            Logger.log("show dialog");
            new DialogSimple()
                    .confirmed(confirmed(dh))
                    .canceled(canceled(dh))
                    .title(dh.titleDialog)
                    .descr(dh.descr)
                    .imageUrl(dh.iconDialog, Tools.isEmpty(dh.imgUrl) ? null : "https://" + ClientConfig.getServerIP() + dh.imgUrl)
                    .positive(dh.actionId > 0 || "complain".equals(dh.type) ? Tools.getString(R.string.dlg_push_bt_more) : null)
                    .negative(R.string.close)
                    .show();
            return true;
        }
        Logger.log("Main activity is invisible");
        return false;
    }

    protected Runnable canceled(final DataHolder dh)
    {
        // No action runs on cancel unless a subclass overrides this.
        return null;
    }

    protected Runnable confirmed(final DataHolder dh)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The type test is case-sensitive here while preProcessDh ignores case, so a type
                // of "Action" passes preprocessing but opens the EVENTS list.
                if ("complain".equals(dh.type))
                    FragmentMessages.launch();
                else
                    FragmentActions.launch(String.valueOf(dh.actionId), "action".equals(dh.type) ? ActionsAdapter.TYPE.ACTIONS : ActionsAdapter.TYPE.EVENTS);
            }
        };
    }

    public boolean preProcessDh(DataHolder dh)
    {
        if("action".equalsIgnoreCase(dh.type))
        {
            // Action and event pushes get their own dialog title and icon; the notification icon
            // follows the dialog icon.
            dh.titleDialog    = R.string.drawer_menu_actions;
            dh.iconDialog     = R.drawable.ic_dlg_push_action;
            dh.iconNotification = dh.iconDialog;
            return true;
        }
        if("event".equalsIgnoreCase(dh.type))
        {
            dh.titleDialog      = R.string.drawer_menu_events;
            dh.iconDialog       = R.drawable.ic_dlg_push_event;
            dh.iconNotification = dh.iconDialog;
            return true;
        }
        if("text".equalsIgnoreCase(dh.type))
        {
            // Text pushes keep the default dialog title from DataHolder.
            dh.iconDialog = R.drawable.ic_dlg_push_info;
            dh.iconNotification = dh.iconDialog;
            return true;
        }
        // Any other type, including "complain", is rejected by this base implementation.
        return false;
    }

    public Intent compilePushIntent(Context ctx, JSONObject jsonDataHolder)
    {
        return compilePushIntent(ctx, jsonDataHolder, null);
    }

    public Intent compilePushIntent(Context ctx, JSONObject jsonDataHolder, String message)
    {
        // A null context or payload yields no Intent rather than an exception.
        if(jsonDataHolder == null || ctx == null)
            return null;
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(INTENT.IR_ACTION_PUSH.toString());
        // The JSON travels as a string extra and is parsed again in checkIntent.
        intent.putExtra(INTENT.IR_ACTION_PUSH_JSON.toString(), jsonDataHolder.toString());
        if(message != null)
            intent.putExtra(INTENT.IR_ACTION_PUSH_MSG.toString(), message);
        return intent;
    }

    public boolean checkIntent(Intent intent)
    {
        if(intent == null)
            return false;
        Logger.log("checkIntent " + intent);
        // Bookmark intents are checked first and take precedence over push intents.
        if(MapBookmarksHandler.Receiver.checkIntent(intent))
            return true;
        if(INTENT.IR_ACTION_PUSH.toString().equals(intent.getAction()))
        {
            final JSONObject json = new JSONObject(intent.getStringExtra(INTENT.IR_ACTION_PUSH_JSON.toString()));
            final String msg = intent.getStringExtra(INTENT.IR_ACTION_PUSH_MSG.toString());
            // The dialog is shown from a posted runnable rather than inside checkIntent, and a
            // replayed push never plays a sound.
            Tools.post(new Runnable() {
                @Override
                public void run()
                {
                    onPushAppeared(createDataHolderInstance(json, msg, false));
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The constant names, via toString, serve as the Intent action and extra keys.
     */
    enum INTENT { IR_ACTION_PUSH, IR_ACTION_PUSH_JSON, IR_ACTION_PUSH_MSG }
}
