/*
 * Reads a view's string tag as options separated by "|" and turns them into a thumbnail size in
 * pixels, an ImageView scale type and a flag that asks for height to be set to the minimum screen
 * size. tryCreate always returns an instance. With no view, a non-string tag or an empty tag, the
 * fields keep their defaults of 0, null and false.
 */
package com.cynovel.indoorroute.app.catalog.adapters;

import android.view.View;
import android.widget.ImageView;

import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;

import java.util.regex.Pattern;

public class ImageTagProcessor {
    /**
     * Pixels converted from the dp number of a size_ token; 0 when there is none or it cannot be
     * parsed.
     */
    int thumbSize;
    /**
     * The first recognized scale name wins; it stays null when the tag names none.
     */
    ImageView.ScaleType scaleType;
    /**
     * Set by the literal token setHeightAsMinScreenSize.
     */
    boolean setHeightAsMinScreenSize;


    /**
     * Example: the tag "size_48|centerCrop|fitXY" gives thumbSize Utils.dpToPx(48) and scaleType
     * CENTER_CROP, and fitXY is ignored because a scale type is already set.
     */
    public static ImageTagProcessor tryCreate(View view) {
        Object tagObj = view == null ? null : view.getTag();
        ImageTagProcessor itp = new ImageTagProcessor();
        if (tagObj instanceof String) {
            String tagStr = (String) tagObj;
            if (!Tools.isEmpty(tagStr)) {
                // split takes a regular expression, in which a bare | is alternation;
                // Pattern.quote makes it a literal separator.
                String[] tags = tagStr.split(Pattern.quote("|"));
                for (String tag : tags) {
                    if (tag != null)
                        if (tag.startsWith("size_")) {
                            String widthPointsStr = tag.substring("size_".length());
                            try {
                                // A later size_ token overwrites an earlier one. A token such as
                                // size_x fails to parse, and thumbSize keeps its previous value.
                                itp.thumbSize = Utils.dpToPx(Integer.valueOf(widthPointsStr));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // This token also goes through the scale-name switch below, but it
                            // matches no case.
                            if (tag.equals("setHeightAsMinScreenSize")) {
                                itp.setHeightAsMinScreenSize = true;
                            }

                            if (itp.scaleType == null)
                                switch (tag) {
                                    case "center":
                                        itp.scaleType = ImageView.ScaleType.CENTER;
                                        break;
                                    case "centerCrop":
                                        itp.scaleType = ImageView.ScaleType.CENTER_CROP;
                                        break;
                                    case "centerInside":
                                        itp.scaleType = ImageView.ScaleType.CENTER_INSIDE;
                                        break;
                                    case "fitCenter":
                                        itp.scaleType = ImageView.ScaleType.FIT_CENTER;
                                        break;
                                    case "fitEnd":
                                        itp.scaleType = ImageView.ScaleType.FIT_END;
                                        break;
                                    case "fitStart":
                                        itp.scaleType = ImageView.ScaleType.FIT_START;
                                        break;
                                    case "fitXY":
                                        itp.scaleType = ImageView.ScaleType.FIT_XY;
                                        break;
                                }//itp.scaleType == null
                        }//else thumbSize
                }//for
            }
        }

        return itp;
    }
}
