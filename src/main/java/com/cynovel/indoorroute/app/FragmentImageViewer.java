/*
 * Full-screen image viewer: launch builds the title and URL arguments and pushes the fragment
 * through MainActivity, and onCreateView loads the image from that URL with a progress bar and an
 * error view.
 */
package com.cynovel.indoorroute.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;

public class FragmentImageViewer extends FragmentBase
{
    /**
     * A null or empty title falls back to the image_viewer string; a null or empty URL makes
     * _compileArguments return null, and nothing is launched.
     */
    public static void launch(Fragment fParent, String strTitle, String strUrl)
    {
        Bundle bundle = _compileArguments(Tools.isEmpty(strTitle)?
                Tools.getString(R.string.image_viewer): strTitle, strUrl);
        if(bundle == null)
            return;
        MainActivity.fragmentTransaction(fParent,
                new FragmentImageViewer(), bundle, null);
    }
    protected static Bundle _compileArguments(String strTitle, String strUrl)
    {
        if(strTitle == null || strUrl == null || strUrl.isEmpty())
            return null;

        Bundle retVal = new Bundle();
        retVal.putString(ARG.TITLE.toString(), strTitle);
        retVal.putString(ARG.URL.toString(), strUrl);
        return retVal;
    }
    /**
     * Keys for this fragment's arguments; inside this class, this nested ARG hides the
     * package-level ARG enum.
     */
    enum ARG
    {
        TITLE,
        URL
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        String strUrl = args.getString(ARG.URL.toString());
        resetAbTitle(args.getString(ARG.TITLE.toString()));
        View vi = inflater.inflate(R.layout.fragment_imageviewer, null);
        AQuery aq = new AQuery(vi);
        // Requests a width of twice Utils.minScreenSize(), which gives detail for the pinch zoom
        // the toast below mentions.
        new AQueryHelper(aq, aq.id(R.id.iv_full_image).getImageView(), strUrl).
                failView(R.id.tv_full_image_error, true).
                progress(R.id.pb_full_image).
                width(Utils.minScreenSize() * 2).
                loadImage();
        Tools.toast(R.string.image_viewer_use_pinch_for_zoom);
        return vi;
    }
}
