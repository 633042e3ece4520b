/*
 * A horizontal bar built in code: a text field taking the spare width, then cancel, barcode and
 * settings image buttons. User edits reach the listener through afterTextChanged, while
 * setSearchRequest raises m_settingText so text set in code is not reported as an edit. The search
 * action, an Enter key press or setSearchRequest with submit all end in submit, which passes the
 * whole text to onSearchRequestSubmited. Every listener call checks for null, so the view works
 * before setListener.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.indoorroute.app.MainActivityBase;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

/**
 * The search bar of the action bar: a text field, a button that clears it, one that scans a
 * barcode into it (bo_search_bar_qr_code_visible) and one that opens the settings
 * (bo_search_bar_settings_visible). The keyboard's search key submits the text.
 */
public class BarCodeAwareSearchView extends LinearLayout {

    public interface onSearchRequestEventsListener {
        /** The user edited the text. */
        void onSearchRequestChanged(String newText);
        /**
         * Gets the whole field text, whether from the keyboard or from setSearchRequest with
         * submit.
         */
        void onSearchRequestSubmited(String newText);
        /**
         * Only a request; nothing here scans or fills the field.
         */
        void onSearchBarCodeRequested();
    }

    private final EditText m_text;
    private final ImageButton m_cancel;
    private final ImageButton m_barcode;
    private final ImageButton m_settings;
    private onSearchRequestEventsListener m_listener;
    /**
     * True only while setSearchRequest is setting the text.
     */
    private boolean m_settingText;

    public BarCodeAwareSearchView(Context context) {
        this(context, null);
    }

    public BarCodeAwareSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        m_text = new EditText(context);
        m_text.setId(R.id.te_search_request);
        m_text.setHint(R.string.menu_search);
        m_text.setSingleLine(true);
        m_text.setInputType(InputType.TYPE_CLASS_TEXT);
        m_text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 gives the field all the width the visible buttons leave.
        addView(m_text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        m_cancel = addButton(R.id.bt_search_cancel, android.R.drawable.ic_menu_close_clear_cancel);
        m_barcode = addButton(R.id.bt_ab_scancode, R.drawable.btn_barcode);
        m_settings = addButton(R.id.bt_ab_settings, R.drawable.bt_ab_settings);
        // The field starts empty, so cancel starts hidden; afterTextChanged shows it on the first
        // character.
        Tools.gonev(m_cancel);
        if (!getResources().getBoolean(R.bool.bo_search_bar_qr_code_visible))
            Tools.gonev(m_barcode);
        if (!getResources().getBoolean(R.bool.bo_search_bar_settings_visible))
            Tools.gonev(m_settings);

        m_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Done before the guard, so text set in code also shows or hides cancel.
                m_cancel.setVisibility(s.length() == 0 ? GONE : VISIBLE);
                if (!m_settingText && m_listener != null)
                    m_listener.onSearchRequestChanged(s.toString());
            }
        });
        m_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A key event counts only on its down action, so one Enter press submits once, not
                // on both down and up.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                // Returning false leaves other editor actions to their default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter)
                    return false;
                submit();
                return true;
            }
        });
        m_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through afterTextChanged: cancel is hidden and the listener gets
                // onSearchRequestChanged with an empty string.
                m_text.setText("");
            }
        });
        m_barcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null)
                    m_listener.onSearchBarCodeRequested();
            }
        });
        m_settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any other context the click does nothing.
                if (getContext() instanceof MainActivityBase)
                    ((MainActivityBase) getContext()).onClickedSettings(v);
            }
        });
    }

    private ImageButton addButton(int id, int drawable) {
        ImageButton button = new ImageButton(getContext());
        button.setId(id);
        button.setImageResource(drawable);
        // Color 0 is transparent, which drops the button's default background.
        button.setBackgroundColor(0);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setListener(onSearchRequestEventsListener listener) {
        m_listener = listener;
    }

    public void hideSettingButton() {
        Tools.gonev(m_settings);
    }

    /** The text in the field, never null. */
    public String getSearchRequest() {
        return m_text.getText().toString();
    }

    /** Puts text in the field; with submit it is searched at once, as if the user submitted it. */
    public void setSearchRequest(String text, boolean submit) {
        // The finally resets the flag even if setText throws; a flag left true would hide every
        // later user edit from the listener.
        m_settingText = true;
        try {
            m_text.setText(text == null ? "" : text);
            // Puts the cursor after the new text.
            m_text.setSelection(m_text.length());
        } finally {
            m_settingText = false;
        }
        // Submits after the flag is cleared; the listener gets the submit but no change call for
        // this text.
        if (submit)
            submit();
    }

    private void submit() {
        ImeHandler.hideIme(m_text);
        if (m_listener != null)
            m_listener.onSearchRequestSubmited(getSearchRequest());
    }
}
