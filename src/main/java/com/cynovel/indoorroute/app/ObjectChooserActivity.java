/*
 * Shows ObjectChooserFragment full screen in a container created in code. It passes the fragment a
 * callback that, when run, opens MainActivity and finishes this activity.
 */
package com.cynovel.indoorroute.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cynovel.utilslib.PermissionsHandler;

public class ObjectChooserActivity  extends Activity
        implements PermissionsHandler.Provider{

    public static final String KEY_API_LISTENER = "KEY_API_LISTENER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored: the callback in their arguments can't be read back from
        // a parcel, and the fragment is made anew below.
        super.onCreate(null);

        // The container gets R.id.stub so the fragment can be placed into it by id.
        FrameLayout stub = new FrameLayout(this);
        stub.setId(R.id.stub);

        ViewGroup.LayoutParams lpm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(stub, lpm);

        // The callback writes nothing to a parcel, so it works only while it stays an in-memory
        // object.
        IApiChooser callback =  new IApiChooser() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void run() {
                Intent mainActivity = new Intent(ObjectChooserActivity.this, MainActivity.class);
            startActivity(mainActivity);
                // Finishing removes the chooser, so back from MainActivity does not return to it.
                finish();
            }
        };

        Bundle args = new Bundle();
        args.putParcelable(KEY_API_LISTENER, callback);
        ObjectChooserFragment frag = new ObjectChooserFragment();
        frag.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.stub, frag, null).commit();
    }

    @Override
    public void onRequestPermissionsResult(int permReqCode, String[] permissions, int[] results)
    {
        // Forwarded so PermissionsHandler can deliver results for checks it started from this
        // activity.
        PermissionsHandler.onRequestPermissionsResult(this, permReqCode, permissions, results); //let a handler know too
        super.onRequestPermissionsResult(permReqCode, permissions, results);
    }

    /**
     * Combines Runnable and Parcelable so the callback can be stored in a Bundle with
     * putParcelable.
     */
    public static interface IApiChooser extends Runnable, Parcelable
    {
    }

}
