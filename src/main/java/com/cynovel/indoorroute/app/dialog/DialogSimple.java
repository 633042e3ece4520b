/*
 * Builds a message dialog with up to two buttons from settings chained onto the instance before it
 * is shown. onCreateDialog reads those fields to fill the layout, hide the parts that were not set
 * and wire the buttons. Each button saves the remembered answer, runs the confirmed or canceled
 * callback and then dismisses. An optional checkbox is bound to a preference key. With
 * neverShowAgain(), that key is derived from the calling stack frame, and show() skips the dialog
 * and replays the stored answer once the key exists.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.PreferenceAwareCheckBox;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;

public final class DialogSimple extends DialogBase {
    public static final String VAL = "_VALUE";
    private String m_checkboxPrefKey;
    private String m_checkboxTitle;

    private int m_resImage = 0;
    private int m_resLayout = R.layout.dialog_fragment_simple;
    private Runnable m_confirmed;
    private java.lang.Runnable m_canceled;
    private String m_descr;
    private String m_imgUrl;
    /**
     * Both button labels default to yes/no. Setting either to null hides that button.
     */
    private String m_negative = Tools.getString(R.string.no);
    private String m_positive = Tools.getString(R.string.yes);
    private String m_title;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // With neither a title nor a description there is nothing to show, so the fragment
        // dismisses itself and hands back a bare Dialog.
        if (m_title == null && m_descr == null) {
            dismiss();
            return new Dialog(getActivity());
        }

        setCancelable(true);

        View view = View.inflate(getActivity(), m_resLayout, null);

        AQuery aq = new AQuery(view);
        if (m_title == null) {
            aq.id(R.id.tv_dlg_title).gone();
        } else
            aq.id(R.id.tv_dlg_title).text(m_title);

        if (m_descr == null) {
            aq.id(R.id.tv_dlg_descr).gone();
        } else
            aq.id(R.id.tv_dlg_descr).text(m_descr);

        if (m_positive != null) aq.id(R.id.bt_yes).text(m_positive);
        if (m_negative != null) aq.id(R.id.bt_no).text(m_negative);

        Button btNo = aq.id(R.id.bt_no)
                        .clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The remembered answer is stored before the callback runs, so the
                                // callback can rely on the preference already being written.
                                _trySaveState(false);
                                onCanceled();
                                dismiss();
                            }
                        })
                        .getButton();

        Button btYes = aq.id(R.id.bt_yes).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _trySaveState(true);
                        onConfirmed();
                        dismiss();
                    }
                })
                .getButton();

        if (m_positive == null) {
            Tools.gonev(btYes);
        }
        if (m_negative == null) {
            Tools.gonev(btNo);
        }

        if (m_resImage == 0) {
            aq.id(R.id.iv_dlg_image).gone();
        } else
            aq.id(R.id.iv_dlg_image).image(m_resImage).visible();

        // A URL is loaded only when a placeholder resource is also set, and that placeholder is
        // reused as the failure image. imageUrl() sets both values together.
        if (!Tools.isEmpty(m_imgUrl) && m_resImage != 0) {
            AQueryHelper aqh = new AQueryHelper(aq, aq.id(R.id.iv_dlg_image).getImageView(), m_imgUrl);
            aqh.failDrawable(m_resImage).failScale(ImageView.ScaleType.FIT_CENTER).succScale(ImageView.ScaleType.FIT_CENTER).width(Utils.minScreenSize());
            aqh.loadImage();
        }

        PreferenceAwareCheckBox cb = (PreferenceAwareCheckBox) aq.id(R.id.cb_option)
                                        .visibility(Tools.isEmpty(m_checkboxTitle) ? View.GONE : View.VISIBLE)
                                        .text(m_checkboxTitle)
                                        .getView();
        // _trySaveState later reads this same key as a boolean to decide whether to remember the
        // answer.
        cb.setPreferenceKey(m_checkboxPrefKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onStart() { super.onStart(); makeDialogTransparent(getDialog()); }

    /**
     * Walks the current stack from index 4 and skips frames of this method, then uses the first
     * other frame's text, which includes class, method, file and line. The result is a key tied to
     * one call site, for example "__NSA_" followed by that frame. It returns null when no such
     * frame is found.
     */
    public String compileNeverShowAgainKey() {
        StackTraceElement elem = null;

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 4; i < stack.length; ++i) {
            elem = stack[i];
            String mName = elem == null ? null : elem.getMethodName();
            if (mName == null || mName.equals("compileNeverShowAgainKey")) elem = null;
            else break;
        }

        return elem == null ? null : "__NSA_" + elem.toString();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Once the key exists in preferences, the dialog is never shown. The stored answer under
        // key + VAL is replayed instead, defaulting to false, which runs the canceled callback.
        if (neverShowAgain) {
            if (Tools.getSharedPreferences().contains(m_checkboxPrefKey)) {
                if (Tools.getSharedPreferences().getBoolean(m_checkboxPrefKey + VAL, false))
                    onConfirmed(); else onCanceled();
                return;
            }
        }
        super.show(manager, tag);
    }

    private void _trySaveState(boolean value) {
        // The answer is recorded only when the checkbox preference reads true. If the key is
        // "__NSA_x" and Yes is pressed, "__NSA_x_VALUE" becomes true.
        if (neverShowAgain && !Tools.isEmpty(m_checkboxPrefKey) && Tools.getSharedPreferences().getBoolean(m_checkboxPrefKey, false))
            Tools.getSharedPreferences().edit().putBoolean(m_checkboxPrefKey + VAL, value).apply();
    }

    /**
     * Hides the negative button, leaving one OK button.
     */
    public DialogSimple justOk() {
        return negative(null).positive(R.string.ok);
    }

    public DialogSimple justClose() {
        return negative(null).positive(R.string.close);
    }

    public DialogSimple yesNo() {
        return negative(R.string.no).positive(R.string.yes);
    }

    private void onConfirmed() { if (m_confirmed != null) m_confirmed.run(); }
    private void onCanceled() { if (m_canceled != null) m_canceled.run(); }

    public DialogSimple negative(int str) { return negative(Tools.getString(str)); }
    public DialogSimple positive(int str) { return positive(Tools.getString(str)); }
    public DialogSimple descr(int str) { return descr(Tools.getString(str)); }
    public DialogSimple title(int str) { return title(Tools.getString(str)); }
    public DialogSimple checkbox(int str, int pref) {
        checkbox(Tools.getString(str), Tools.getString(pref)); return this;
    }
    /**
     * Sets the flag first, then installs a checkbox whose preference key comes from the caller's
     * stack frame.
     */
    public DialogSimple neverShowAgain() { neverShowAgain = true;
        return checkbox(Tools.getString(R.string.dlg_do_not_show_anymore), compileNeverShowAgainKey());
    }

    public DialogSimple canceled(java.lang.Runnable r) { m_canceled = r; return this; }
    public DialogSimple checkbox(String text, String prefKey) {
        m_checkboxTitle = text;
        m_checkboxPrefKey = prefKey;
        return this;
    }
    public DialogSimple confirmed(Runnable r) { m_confirmed = r; return this; }
    public DialogSimple descr(String d) { m_descr = d; return this; }
    /**
     * Clears any URL so that a plain image never triggers a network load.
     */
    public DialogSimple image(int image) { m_resImage = image; m_imgUrl = null; return this; }
    public DialogSimple imageUrl(int placeholderId, String url) { m_resImage = placeholderId; m_imgUrl = url; return this; }
    public DialogSimple layout(int layoutId) { m_resLayout = layoutId; return this; }
    public DialogSimple negative(String s) { m_negative = s; return this; }
    public DialogSimple positive(String s) { m_positive = s; return this; }
    public DialogSimple title(String t) { m_title = t; return this; }

    /**
     * Read by both show() and _trySaveState, so remembering an answer depends on neverShowAgain()
     * having been called.
     */
    private boolean neverShowAgain = false;

}
