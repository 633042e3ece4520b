/*
 * Shows a list of MAC address entries and lets the user choose which of them are selected, keeping
 * both the list and the selection in shared preferences. DataAdapter loads the list as JSON from
 * its own preference file and seeds defaults when it is empty. It loads the selection from the app
 * settings and serves as both the row source and the click handler. Rows 0 and 1 act as "add
 * entry" and "clear selection" actions, and every other row toggles its MAC in the selection. Both
 * the list and the selection are written back when the dialog is dismissed.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogMacSelector extends DialogBase {
    public static final String TITLE = "title";
    public static final String MAC = "mac";
    public static final String REM = "removable";
    /**
     * One of the eight MAC entries seeded into an empty list.
     */
    public static final String MAC_IM_HERE = "11:11:11:11:11:11";

    /**
     * Built anew in each onCreateDialog, so the dismiss listener saves whichever adapter the
     * current dialog uses.
     */
    private DataAdapter adapter;

    public DialogMacSelector() {
        Logger.log("created");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);

        this.adapter = new DataAdapter(getActivity());

        View dialogView = View.inflate(getActivity(), R.layout.dialog_mac_selector, null);
        ListView list = (ListView) dialogView.findViewById(R.id.lv_mac_selector);
        // The adapter is both the row source and the click handler, so row clicks reach
        // onItemClick with the same list positions that getView uses.
        list.setOnItemClickListener(adapter);
        list.setAdapter(adapter);

        // Edits to the list and selection stay in memory while the dialog is open and reach
        // storage only through this dismiss hook.
        listenDismiss(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (adapter != null) adapter.saveData();
            }
        });

        return
            new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .create();
    }

    /**
     * Holds the entry list and the selection in memory. Rows are drawn from `data`, and `selected`
     * decides which rows show as checked.
     */
    private static class DataAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * Key of the JSON list inside the adapter's private preference file, not the app-wide
         * settings.
         */
        public static final String DATA = "DATA";
        Data data;
        Selected selected;
        private final SharedPreferences mPrefs;

        private FragmentActivity activity;

        public DataAdapter(FragmentActivity activity) {
            this.activity = activity;

            mPrefs = getPrefs();

            Gson gson = new GsonBuilder().create();
            // When nothing is stored or the stored JSON yields null, a fresh empty list is used
            // instead.
            data = gson.fromJson(mPrefs.getString(DATA, ""), Data.class);
            if (data == null) {
                data = new Data();
            }

            // Seeding happens only for an empty list. The two action rows carry their label in the
            // MAC field with an empty title, and every seeded entry is non-removable, so none of
            // them gets a delete button.
            if (data.isEmpty()) {
                _addEntry(data, "", "< Добавить запись + >", false);
                _addEntry(data, "", "< Показать всех >", false);
                _addEntry(data, "Волшебный мак - \"Я здесь\"", MAC_IM_HERE, false);
                _addEntry(data, "Петров Андройд", "02:00:00:00:00:01", false);
                _addEntry(data, "Сидоров Nexus4", "02:00:00:00:00:02", false);
                _addEntry(data, "Кузнецов Nexus4", "02:00:00:00:00:03", false);
                _addEntry(data, "dev iPhone 5c", "02:00:00:00:00:04", false);
                _addEntry(data, "dev HTC", "02:00:00:00:00:05", false);
                _addEntry(data, "dev Sony Experia Z", "02:00:00:00:00:06", false);
                _addEntry(data, "dev Sony говнофон", "02:00:00:00:00:07", false);
            }

            // The selection lives in the app-wide settings under its own key, separate from the
            // list file, and an absent or unparsable value starts an empty selection.
            selected = gson.fromJson(Tools.getSettingString(R.string.prefs_dbg_mac_set, null), Selected.class);
            if (selected == null)
                selected = new Selected();
        }

        /**
         * Writes both stores with asynchronous apply(), the list to the adapter's own file and the
         * selection to the app settings.
         */
        public void saveData() {
            Gson gson = new GsonBuilder().create();
            mPrefs.edit().putString(DATA, gson.toJson(data)).apply();
            Tools.getSharedPreferences().edit()
                    .putString(Tools.getString(R.string.prefs_dbg_mac_set), gson.toJson(selected)).apply();
        }

        private SharedPreferences getPrefs() {
            // The preference file is named after the adapter's fully qualified class name, so
            // every instance reads and writes the same file.
            return Utils.getApplicationContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        }

        /**
         * Each entry is a map with three string keys, and the removable flag is stored as "true"
         * or "false" text that getView reads back with Boolean.valueOf.
         */
        private static void _addEntry(ArrayList<HashMap<String, String>> l, String title, String mac, boolean removable) {
            HashMap<String, String> e = new HashMap<String, String>();
            e.put(TITLE, title);
            e.put(MAC, mac);
            e.put(REM, String.valueOf(removable));
            l.add(e);
        }

        @Override
        public int getCount() { return data == null ? 0 : data.size(); }

        @Override
        public Object getItem(int i) { return data == null ? null : data.get(i); }

        @Override
        public long getItemId(int i) { return 0; }

        /**
         * Caches the row's child views and stores itself as the row's tag, so recycled rows skip
         * the findViewById lookups.
         */
        private static class Holder {
            TextView title;
            TextView mac;
            View remove;
            CheckBox checkBox;

            public Holder(View v) {
                mac = (TextView) v.findViewById(R.id.tv_mac_mac);
                title = (TextView) v.findViewById(R.id.tv_mac_title);
                remove = v.findViewById(R.id.bt_mac_delete);
                checkBox = ((CheckBox) v.findViewById(R.id.cb_mac_enabled));

                v.setTag(this);
            }
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            Holder h;
            // The delete listener is attached only when a row is first inflated, and it reads the
            // position that each later bind writes into the button's tag.
            if (v == null) {
                v = View.inflate(Utils.getApplicationContext(), R.layout.dialog_mac_selector_list_item, null);
                h = new Holder(v);

                h.remove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // the row view may be recycled, so the current position is kept in the tag
                        final int rowPosition = (Integer) v.getTag();
                        new DialogSimple()
                                .title(R.string.dlg_delete_title)
                                .descr(R.string.dlg_areyousure)
                                .confirmed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The selection entry is removed first, because its
                                        // lowercase MAC key is read from the row that the next
                                        // statement deletes.
                                        selected.remove(data.get(rowPosition).get(MAC).toLowerCase());
                                        data.remove(rowPosition);
                                        notifyDataSetChanged();
                                    }
                                })
                                .show(activity);
                    }
                });
            } else
                h = (Holder) v.getTag();

            final HashMap<String, String> e = (HashMap<String, String>) getItem(position);

            if (v == null || h == null || e == null) return null;

            // Refreshed on every bind, so a recycled row's delete button always points at the row
            // it currently shows.
            h.remove.setTag(position);
            h.mac.setText(e.get(MAC));
            String title = e.get(TITLE);
            h.title.setText(title);
            // Entries with an empty title show only the MAC line.
            Tools.setVisibility(h.title, Tools.iss(title) ? View.VISIBLE : View.GONE);

            // the first two rows are the "add" and "show all" actions
            if (position == 0 || position == 1) {
                // Action rows get neither a checkbox nor a delete button.
                Tools.gonev(h.checkBox);
                Tools.gonev(h.remove);
            } else {
                Tools.showv(h.checkBox);
                // Only entries created with removable true, which here means those added through
                // the input dialog, can be deleted.
                Tools.setVisibility(h.remove,
                        Boolean.valueOf(e.get(REM)) ? View.VISIBLE : View.GONE);
            }
            ((ListView)parent).setItemChecked(position, selected.containsKey(e.get(MAC).toLowerCase()));

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
            // Row 0 opens a text input. Its listener's return value is either an error that keeps
            // the input dialog open or null, which closes it.
            if (i == 0) {
                new DialogSimpleInput()
                        .title("<mac>[ описание]")
                        .listen(new DialogSimpleInput.Listener() {
                            @Override
                            public void onCanceled() {

                            }

                            @Override
                            public String onInputDone(String input) {
                                // Accepts six colon-separated pairs of uppercase hex digits,
                                // optionally followed by whitespace and a description. For
                                // example, "02:00:00:00:00:0A Test phone" passes, while
                                // "02:00:00:00:00:0a" is rejected.
                                if (!input.matches("^([0-9A-F]{2}[:]){5}([0-9A-F]{2})(\\s.*)?$")) {
                                    return "Ввод должен соответствовать:\n\"<mac>[ описание]\"";
                                }
                                // A limit of 2 keeps any spaces inside the description.
                                // "02:00:00:00:00:0A Test phone" splits into the MAC and "Test
                                // phone".
                                String split[] = input.split("\\s", 2);
                                if (split.length == 0) {
                                    Tools.toast("Что-то пошло не так :(");
                                } else {
                                    // Duplicates are found by exact string comparison against the
                                    // stored MAC values.
                                    for (HashMap<String, String> mac : data) {
                                        if (mac.get(MAC).equals(split[0])) {
                                            return "Такой мак уже есть в списке";
                                        }
                                    }

                                    // User-added entries are marked removable, so they get a
                                    // delete button.
                                    _addEntry(data, split.length > 1 ? split[1] : "", split[0], true);

                                    notifyDataSetChanged();
                                }
                                // Null tells the input dialog that the value was accepted and it
                                // may close.
                                return null;
                            }
                        })
                        .show(activity);
            } else if (i == 1) {
                // An empty selection stands for "show all", as the toast below tells the user.
                selected.clear();

                notifyDataSetChanged();

                Tools.toast("Будут видны все устройства в слое Wi-Fi");
            } else {
                // Any other row toggles its MAC in the selection, keyed in lowercase with the row
                // title as the value.
                HashMap<String, String> item = (HashMap<String, String>)getItem(i);
                String mac = item == null ? null : item.get(MAC);
                if (Tools.isEmpty(mac)) return;

                if (selected.containsKey(mac.toLowerCase())) {
                    selected.remove(mac.toLowerCase());
                } else {
                    selected.put(mac.toLowerCase(), item.get(TITLE));
                }
            }
        }
    }

    /**
     * Maps lowercase MAC to entry title, and is given a named type so Gson can deserialize it from
     * JSON.
     */
    public static class Selected extends HashMap<String, String> {}
    /**
     * The ordered entry list, whose positions match list rows, is given a named type so Gson can
     * deserialize it.
     */
    protected static class Data extends ArrayList<HashMap<String, String>> {}
}
