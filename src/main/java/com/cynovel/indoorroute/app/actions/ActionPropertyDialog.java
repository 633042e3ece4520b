/*
 * Builds a dialog for one action page showing its title, description, an optional QR code and an
 * optional show-on-map button. launch copies the page fragment's arguments into the dialog, and
 * onCreateDialog reads the action position and id from them. All content comes from the
 * FragmentActions found in the activity's R.id.stub container. If that fragment, the id or a valid
 * position is missing, or the row has no title, no description and no barcode, it returns through
 * emergencyDissmis instead of building the dialog.
 */
package com.cynovel.indoorroute.app.actions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.dialog.DialogBase;
import com.cynovel.indoorroute.app.ui.Utils;
import com.cynovel.indoorroute.utils.Tools;
import com.google.common.base.Preconditions;
import com.google.zxing.BarcodeFormat;

public class ActionPropertyDialog extends DialogBase {
    public static final String ARG_POS = "ARG_POS";

    public static void launch(FragmentActionsPage f) {
        Preconditions.checkArgument(f != null);
        ActionPropertyDialog d = new ActionPropertyDialog();
        // new Bundle(...) gives the dialog its own copy, so clearing the dialog's arguments later
        // leaves the page fragment's arguments untouched.
        d.setArguments(new Bundle(f.getArguments()));
        d.show(f.getFragmentManager());
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Only a FragmentActions in the stub container can supply the row data; any other
        // fragment, or none, leaves fA null and the dialog bails out below.
        Fragment fActions = getActivity().getSupportFragmentManager().findFragmentById(R.id.stub);
        FragmentActions fA = (fActions instanceof FragmentActions) ? ((FragmentActions) fActions) : null;
        final int pos;
        final Bundle args = getArguments();
        // Defaults to -1 when the argument or the whole bundle is absent, so the pos < 0 check
        // below rejects it.
        pos = args != null ? args.getInt(FragmentActionsPage.ARG.ACTION_POSITION.toString(), -1) : -1;
        String actionId = (args == null) ? null : args.getString(FragmentActionsPage.ARG.ACTION_ID.toString());
        if (Tools.isEmpty(actionId) || fA == null || pos < 0) {
            return emergencyDissmis();
        }
        // This is the copy made in launch, so the clear does not reach the page fragment.
        if (args != null) {
            args.clear();
        }


        final View customView = View.inflate(getActivity(), R.layout.dialog_fragment_actions_item_property, null);
        final AQuery aq = new AQuery(customView);

        final TextView tvTitle = (TextView) customView.findViewById(R.id.tv_title_code);
        final TextView tvDescr = (TextView) customView.findViewById(R.id.tv_descr_code);
        ImageView ivCode = (ImageView) customView.findViewById(R.id.iv_code);
        final View btOnMap = customView.findViewById(R.id.bt_show_on_map);
        final String title = fA.getTitle(pos);
        String descr = fA.getDescr(pos);
        boolean hasBarcode = fA.hasBarcode(pos);

        // A row with nothing to show yields no dialog; a barcode alone is enough to continue.
        if (Tools.isEmpty(title) && Tools.isEmpty(descr) && !hasBarcode) {
            return emergencyDissmis();
        }

        // pos and fA are captured as finals so the click handler can dismiss first and then ask
        // the same FragmentActions to show that row on the map.
        if (fA.hasMapLink(pos)) {
            btOnMap.setVisibility(View.VISIBLE);
            final FragmentActions ffFA = fA;
            btOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionPropertyDialog.this.dismiss();
                    ffFA.showOnMap(pos);
                }
            });
        } else {
            btOnMap.setVisibility(View.GONE);
        }


        // QR Code
        final int code_img_size = Tools.getDimensionPixelSize(R.dimen.qr_code_image);
        Bitmap bmp = null;
        String qrStr = null;
        // The payload joins prefix, action id and Tools.myMac() with colons; for example prefix
        // "P" and id "42" give "P:42:" followed by the myMac value.
        if (hasBarcode) qrStr = fA.getBarcodePrefix(pos) + ":" + actionId + ":" + Tools.myMac();

        if (!Tools.isEmpty(qrStr)) {
            bmp = Utils.encodeBarcode(qrStr, BarcodeFormat.QR_CODE, code_img_size, code_img_size);
        }
        // The image view is hidden whenever there is no barcode or encoding returns no bitmap.
        if (bmp != null) {
            ivCode.setVisibility(View.VISIBLE);
            ivCode.setImageBitmap(bmp);
        } else {
            ivCode.setVisibility(View.GONE);
        }

        tvTitle.setText(title);
        // The dialog reports the title with the flag true, while FragmentActions reports page
        // views with false.
        Tools.gaTrackerPostNews(title, true);
        tvDescr.setText(descr);
        aq.id(R.id.bt_ok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionPropertyDialog.this.dismiss();
            }
        });
        // The inflated layout is the whole dialog body; only bt_ok or the map button dismiss it
        // from inside.
        return new AlertDialog.Builder(getActivity()).setView(customView).create();
    }
}
