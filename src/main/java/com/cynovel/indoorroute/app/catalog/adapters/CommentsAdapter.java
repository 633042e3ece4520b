/*
 * Fetches the comments for one catalog item from the server on a background thread and shows them
 * through a list adapter with two row types: row 0 is the user's own rating bar and the rows after
 * it are comments. Construction and refresh first resolve the signed-in social account, from cache
 * or by an asynchronous fetch, and then start a thread that builds the request, parses the JSON
 * array and posts the result to the UI thread. There the list is replaced, the user's own comment
 * is found by social name and id, and the list is redrawn. Changing the rating in row 0 runs
 * authorization, opens a comment dialog, sends the comment and reloads the list when the send
 * succeeds.
 */
package com.cynovel.indoorroute.app.catalog.adapters;

import android.app.Activity;
import android.net.Uri;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.cache.jsondb.Refreshable;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.dialog.DialogBase;
import com.cynovel.indoorroute.app.dialog.DialogCatalogComment;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.indoorroute.social.AuthorizationProcessor;
import com.cynovel.indoorroute.social.CommentItem;
import com.cynovel.indoorroute.social.IRError;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.social.IRSocialHelperBase;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;
import com.cynovel.utilslib.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Loads the comments of a catalog item and shows them in a list; the first row holds the user's own rating.
 */
public class CommentsAdapter extends BaseAdapter implements Refreshable {

    /**
     * Used to reload comments, to show the progress and comment dialogs, and as the context for
     * authorization.
     */
    private final FragmentActivity m_activity;
    /**
     * Its getItemId value identifies the item in the comments request and in sendComment.
     */
    PathItem m_pathItem;
    /**
     * Null until the first successful load, and also when a response held no valid comments;
     * getCount treats null as an empty list.
     */
    private ArrayList<CommentItem> mComments;
    /**
     * Signed-in account, taken from the account cache, from an asynchronous fetch or from the
     * result of authorization; resetMyComment compares comments against it.
     */
    private IRSocialAccountInfo mMe = null;
    /**
     * The entry in mComments written by mMe, compared by reference in getView; its rating seeds
     * row 0 and its text presets the dialog.
     */
    private CommentItem mMeComment = null;
    /**
     * Static, so it is shared by every CommentsAdapter instance; it is set when a load thread
     * starts and cleared on the UI thread when that load ends.
     */
    private static boolean m_bInProgress = false;


    /**
     * Loading starts at once; until it finishes the list shows only the rating row.
     */
    public CommentsAdapter(PathItem pathItem, FragmentActivity activity) {
        m_activity = activity;
        m_pathItem = pathItem;
        startGetComments(activity);
    }


    @Override
    public int getCount() {
        // One extra row for the rating header at position 0, so an empty or not yet loaded list
        // still has a count of 1.
        return (mComments == null ? 0 : mComments.size()) + 1;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public Object getItem(int position) {
        // Skip the header row: position 1 maps to index 0, and position 0 becomes -1 and yields
        // null.
        position--;
        if(mComments != null) {
            if (position >= 0 && position < mComments.size()) {
                return mComments.get(position);
            }
        }

        return null;
    }


    @Override
    public void refresh() {
        // Drops a refresh while a load is running; the constructor and a successful comment send
        // call startGetComments directly and do not check this flag.
        if(m_bInProgress)
            return;

        startGetComments(m_activity);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Separate types keep the two layouts apart, so a recycled view passed back to getView
        // always has the layout of the row being bound.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        Preconditions.checkState(position >= 0);

        ViewHolder viewHolder = null;

        // A recycled comment view carries the ViewHolder stored in its tag by an earlier call; the
        // header view never gets a tag, but it never uses a holder either.
        if (view == null) {
            int id = position == 0 ?
                    R.layout.fragment_catalog_page_comment_my
                    : R.layout.fragment_catalog_page_comment_list_item;

            view = View.inflate(Utils.getApplicationContext(), id, null);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if(position == 0) {
            RatingBar ratingBar = new AQuery(view).id(R.id.rb_whole_item_stars).getRatingBar();
            if (ratingBar != null) {

                // Shows 0 stars when no comment of the user has been found.
                ratingBar.setRating(mMeComment == null ? 0 : mMeComment.rating);

                // The listener is set again on every bind of the header.
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(final RatingBar ratingBar, final float rating,
                                                final boolean fromUser) {

                        // setRating calls made while binding also fire this listener, and only a
                        // change made by the user should open the comment flow.
                        if (!fromUser) {
                            return;
                        }

                        comment(rating);
                    }
                });
            }
        }
        else {
            if (mComments == null) {
                return null;
            }

            // The first bind of a newly inflated comment view looks up its children once and
            // stores them in the tag.
            if (viewHolder == null) {
                viewHolder = new ViewHolder();

                viewHolder.tvAuthor = (TextView) view.findViewById(R.id.tv_author);
                viewHolder.tvDate = (TextView) view.findViewById(R.id.tv_date);
                viewHolder.tvText = (TextView) view.findViewById(R.id.tv_comment);
                viewHolder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
                viewHolder.status = (TextView) view.findViewById(R.id.tv_comment_status);

                view.setTag(viewHolder);
            }
            // Minus one for the header: position 1 reads comment index 0.
            CommentItem item = mComments.get(position - 1);

            // The moderation status is shown only on the user's own comment; a status that matches
            // none of the cases still shows the view but leaves its text unchanged.
            if(mMeComment == item && !Tools.isEmpty(item.status)) {
                switch (item.status) {
                    case "approved":
                        viewHolder.status.setText(R.string.comment_approved);
                        break;
                    case "rejected":
                        viewHolder.status.setText(R.string.comment_rejected);
                        break;
                    case "new":
                        viewHolder.status.setText(R.string.comment_approve_pending);
                        break;
                }
                Tools.showv(viewHolder.status);
            }
            else
                Tools.gonev(viewHolder.status);

            if (viewHolder.tvAuthor != null) {
                viewHolder.tvAuthor.setText(item == null ? "" : item.author);
            }
            if (viewHolder.tvDate != null) {
                viewHolder.tvDate.setText(item == null ? "" : item.date);
            }
            if (viewHolder.tvText != null) {
                viewHolder.tvText.setText(item == null ? "" : item.text);
            }
            if (viewHolder.ratingBar != null) {
                viewHolder.ratingBar.setRating(item == null ? 0 : item.rating);
            }
        }

        return view;
    }

    /**
     * If an account is authorized but has no cached info, the info is fetched first and the thread
     * starts in the callback, whether or not the fetch returned a profile. Otherwise the thread
     * starts at once. With no authorized account, mMe keeps the value it already had.
     */
    public void startGetComments(final Activity activity)
    {
        IRSocialManager manager = IRSocialManager.sharedManager();

        IRSocialManager.SOCIAL social = manager.authorizedSocial(activity);
        if (social != IRSocialManager.SOCIAL.UNKNOWN) {
            mMe = manager.getCachedAccountInfo(activity, social);
            if (mMe == null) {
                manager.getAccountInfo(activity, social, new IRSocialHelperBase.GetAccountInfoCompletionListener() {
                    @Override
                    public void completed(IRSocialAccountInfo profile, IRError err) {
                        if(profile != null)
                            mMe = profile;

                        startGetCommentsThread();
                    }
                });
                return;
            }
        }

        startGetCommentsThread();
    }

    private void startGetCommentsThread()
    {
        // Set before the thread starts, so a refresh arriving before the result is posted is
        // ignored.
        m_bInProgress = true;
        // The item id is read here and passed to the retriever as a string.
        CommentsRetriever commentsReceiver = new CommentsRetriever(m_pathItem.getItemId());
        new Thread(commentsReceiver).start();
    }

    private class CommentsRetriever implements Runnable {

        /**
         * Shadows the adapter's list and holds the parsed result until the UI thread copies it in.
         */
        private ArrayList<CommentItem> mComments = null;
        private String mGoodId;

        public CommentsRetriever(long goodId) {
            mGoodId = String.valueOf(goodId);
        }

        /**
         * Reads a JSON array of objects and skips unknown keys. An entry is kept only when it has
         * an author, a date and a text. Returns null instead of an empty list when no entry
         * qualifies. A read error is logged and whatever was collected before it is returned.
         */
        private ArrayList<CommentItem> parseJsonAnswer(InputStream inputStream) {
            ArrayList<CommentItem> comments2 = null;
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                reader.beginArray();

                while (reader.hasNext()) {
                    reader.beginObject();
                    CommentItem comment = new CommentItem();

                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        switch (name) {
                            case "date_t":
                                // date_t holds a timestamp in seconds and is stored already
                                // formatted for display.
                                comment.date = Tools.formatTimeStampInSecs(reader.nextString());
                                break;

                            case "author":

                                comment.author = reader.nextString();
                                break;

                            case "comment":
                                comment.text = reader.nextString();
                                break;

                            case "rating":
                                // The rating is parsed from a string, and a non-numeric value
                                // throws, which ends the whole parse at this entry.
                                comment.rating = Float.valueOf(reader.nextString());
                                break;

                            case "social":
                                comment.social = reader.nextString();
                                break;

                            case "socialId":
                                comment.socialId = reader.nextString();
                                break;

                            // Names in the nested data object replace the author: firstName "A"
                            // with lastName "B" gives "A B", and firstName alone gives "A " with a
                            // trailing space. Whichever of the author and data keys comes later in
                            // the object wins.
                            case "data":
                                reader.beginObject();
                                String firstName = null, lastName = null;
                                while (reader.hasNext()) {
                                    switch (reader.nextName()) {
                                        case "firstName":
                                            firstName = reader.nextString();
                                            break;
                                        case "lastName":
                                            lastName = reader.nextString();
                                            break;
                                        default:
                                            reader.skipValue();
                                    }
                                }

                                reader.endObject();
                                if(firstName != null || lastName != null) {
                                    comment.author = "";
                                    if(firstName != null)
                                        comment.author += firstName + " ";

                                    if(lastName != null)
                                        comment.author += lastName;
                                }
                                break;

                            case "status":
                                comment.status = reader.nextString();
                                break;

                            default:
                                reader.skipValue();
                        }
                    }

                    reader.endObject();

                    // Entries missing any of these three fields are dropped.
                    if (comment.author != null && comment.date != null && comment.text != null) {
                        if (comments2 == null) {
                            comments2 = new ArrayList<>();
                        }

                        comments2.add(comment);
                    }

                }
                reader.endArray();
            } catch (Exception e) {
                Logger.log(e);
            }
            return comments2;
        }

        @Override
        public void run() {

            HttpClient httpclient = null;
            boolean failed = false;
            try {
                // The query carries the current object id from ClientConfig, the encoded item id,
                // the fixed model name Goods and the encoded device identifier from Tools.myMac.
                String url = "https://" + ClientConfig.getServerIP() + "/api_v1/getComments"
                        + "?id=" + ClientConfig.getCurrentObjectID()
                        + "&itemId=" + Uri.encode(mGoodId)
                        + "&modelId=Goods"
                        + "&uuid=" + Uri.encode(Tools.myMac());

                BasicHttpParams params = new BasicHttpParams();
                // 5000 ms each for connecting and for waiting on data; on timeout the exception is
                // caught and the list already shown is kept.
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                httpclient = new DefaultHttpClient(params);
                HttpGet httpGet = new HttpGet(url);
                // The Authorization header is built from the same object id that is used in the
                // query.
                httpGet.addHeader("Authorization", AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID()));
                Logger.log("get comments url: " + url);

                HttpResponse response = httpclient.execute(httpGet);
                // The status code is only logged, and the body is parsed whatever the status; a
                // body that is not a comment array parses to null, and the list then becomes
                // empty.
                Logger.log("comment code: " + response.getStatusLine().getStatusCode() + " phrase: " + response.getStatusLine().getReasonPhrase());

                HttpEntity resultEntity = response.getEntity();
                if (resultEntity != null) {
                    InputStream content = resultEntity.getContent();
                    try {
                        mComments = parseJsonAnswer(content);
                    } finally {
                        // The stream is closed even if parsing fails.
                        content.close();
                    }
                }
            }
            catch (Exception e) {
                failed = true;
                Logger.log(e);
            }
            finally {
                if (httpclient != null) {
                    // The connection manager is shut down on success and on failure alike, because
                    // each load creates its own client.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            // Posted even after a failure, so m_bInProgress is always cleared; the list is
            // replaced only when the request succeeded.
            final boolean keepOld = failed;
            Tools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_bInProgress = false;
                    if (!keepOld) {
                        // This reads the retriever's own list, not the adapter's field.
                        setNewComments(mComments);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread. The user's comment is found before notifyDataSetChanged, so the
     * redraw already shows row 0 and the status for it.
     */
    private void setNewComments(ArrayList<CommentItem> comments) {
        mComments = comments;
        resetMyComment();
        notifyDataSetChanged();
    }

    /**
     * Returns true when a comment matches mMe on both the social name (as its toString value) and
     * the id. Entries without social data are skipped. When nothing matches, mMeComment keeps its
     * earlier value.
     */
    private boolean resetMyComment() {
        if(mMe == null || mMe.social == null || mComments == null)
            return false;

        for(CommentItem comment : mComments) {
            if(comment.social == null || comment.socialId == null)
                continue;

            if(comment.social.equals(mMe.social.toString()) &&
                comment.socialId.equals(mMe.id)) {

                mMeComment = comment;
                return true;
            }
        }

        return false;
    }

    /**
     * Called when the user moves the header rating bar; the rating becomes the dialog's starting
     * value.
     */
    private void comment(float rating) {
        AuthorizationProcessor.doAuthAction(m_activity, true, new AuthorizationProcessor.Listener() {
            @Override
            public void onFail() {onCanceled(); }


            @Override
            public void onCanceled() {
                // The redraw sets the bar back to the stored rating, which undoes the user's
                // unsent change.
                notifyDataSetChanged();
            }

            @Override
            public void onAuthComplete(final IRSocialAccountInfo profile, String token, String token_secret) {
                if(profile == null) {
                    onFail();
                    return;
                }

                final String commentSocialId = profile.id;
                final String commentAuthor = profile.fullName();

                // Takes the newly authorized profile when no account was known, then looks for
                // that user's comment in the list already loaded.
                if(mMe == null) {
                    mMe = profile;
                    if (resetMyComment())
                        notifyDataSetChanged();
                }

                // The dialog starts with the user's earlier comment text, or an empty string, and
                // the rating just chosen.
                new DialogCatalogComment()
                        .preset(profile, mMeComment == null ? "" : mMeComment.text, rating)
                        .listen(new DialogCatalogComment.Listener(){

                            @Override
                            public void onCommentCommit(String text, int rating) {
                                // A null text means there is nothing to send.
                                if(text == null)
                                    return;

                                final DialogBase progress = new DialogProgress()
                                        .cancelable(true)
                                        .show(m_activity);

                                // The rating sent is the dialog's int value, which shadows the
                                // float passed into comment.
                                IRSocialManager.sendComment(
                                        String.valueOf(m_pathItem.getItemId()),
                                        "Goods",
                                        profile.social.toString(),
                                        commentSocialId,
                                        commentAuthor,
                                        rating,
                                        text,
                                        new IRSocialManager.OnCommentSendedListener() {
                                            @Override
                                            public void OnCommentSent(IRError error) {
                                                int stringId;
                                                progress.dismiss();

                                                // Code 0 means success and reloads the list, 1 means
                                                // an error and 2 a duplicate; any other code is
                                                // reported as sent but does not reload.
                                                switch (error.code) {
                                                    case 0:
                                                        stringId = R.string.comment_sent;
                                                        startGetComments(m_activity);
                                                        break;
                                                    case 1:
                                                        stringId = R.string.comment_error;
                                                        break;
                                                    case 2:
                                                        stringId = R.string.comment_duplicate;
                                                        break;
                                                    default:
                                                        stringId = R.string.comment_sent;
                                                        break;
                                                }

                                                Tools.toast(stringId);

                                                // The redraw happens after every result, so the bar
                                                // shows the stored rating until a reload brings the
                                                // new comment.
                                                notifyDataSetChanged();
                                            }
                                        }
                                );
                            }

                            @Override
                            public void onCanceled() {
                                notifyDataSetChanged();
                            }
                        }).show(m_activity);

            }
        });
    }

    /**
     * Holds the child views of one comment row so that findViewById runs only once for each
     * inflated view.
     */
    private static class ViewHolder {
        TextView tvAuthor;
        TextView tvDate;
        TextView tvText;
        RatingBar ratingBar;
        TextView status;
    }
}
