/*
 * Loads the comment feed of one document through CompositionAPI and keeps commentsCount in step
 * with the server. A plain load, with newCommentsCount at zero, fetches the feed afresh. Setting
 * newCommentsCount before a reload uses the request variant that takes it and puts the previously
 * loaded comments in front of the new page. The finished flag then makes later such requests
 * return the cached feed untouched.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class CommentsLoader extends RetrofitLoader {
    public static final Uri COMMENTS_URI = Utils.buildContentUri("comments");

    public final long docId;
    public int commentsCount;
    public boolean finished;
    public boolean needsCommentsCount = true;
    public int newCommentsCount = 0;

    public final Pattern newlinePattern = Pattern.compile("\n+");

    public CommentsLoader(Context context, CompositionAPI api, long docId, int commentsCount) {
        super(context, api, COMMENTS_URI);
        this.docId = docId;
        this.commentsCount = commentsCount;
    }

    @Override
    public Object loadData(Object params) throws Exception {
        CompositionAPI api = (CompositionAPI) params;
        // The request size is consumed here, so each value set from outside applies to one load
        // only.
        int newCommentsCount = this.newCommentsCount;
        this.newCommentsCount = 0;

        List<CompositionAPI.Comment> oldComments = null;
        CompositionAPI.CommentFeed oldFeed = (CompositionAPI.CommentFeed) getLastData();
        if (oldFeed != null && !UtilsCommon.isEmpty(oldFeed.comments) && newCommentsCount > 0) {
            // Once the feed is finished, no request is made and the same feed object is returned.
            if (finished) return oldFeed;
            oldComments = new ArrayList<>(oldFeed.comments);
        }

        finished = false;

        Response<CompositionAPI.CommentFeed> response = (newCommentsCount == 0
                ? api.comments(docId)
                : api.comments(docId, newCommentsCount)).execute();

        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                throw new UnauthorizedResponse(response);
            } else {
                throw new ErrorServerResponse(response);
            }
        }

        CompositionAPI.CommentFeed feed = response.body();
        if (feed == null) {
            throw new IllegalServerAnswer();
        }

        // On any failure the flag stays true, so the count fetch is retried on the next load, and
        // the error does not fail the comments load.
        if (needsCommentsCount) { // fetch the comments count for the first time
            try {
                Response<CompositionAPI.Doc> docResponse = api.fetchDoc(docId).execute();
                CompositionAPI.Doc fusion = docResponse.body();
                if (fusion.amountComments != commentsCount) {
                    // update comments count event
                    commentsCount = fusion.amountComments;
                    EventBus.getDefault().post(new CommentsCountChangedEvent(docId, commentsCount));
                }
                needsCommentsCount = false;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        final boolean init = UtilsCommon.isEmpty(feed.comments);

        for (CompositionAPI.Comment comment : feed.comments) {
            // Collapses each run of line breaks to a single one, so text with three line breaks in
            // a row keeps just one.
            comment.text = newlinePattern.matcher(comment.text).replaceAll("\n");
        }

        if (!UtilsCommon.isEmpty(oldComments)) {
            if (init) {
                // An empty page leaves the previously loaded list as the feed's comments.
                feed.comments = oldComments;
            } else {
                feed.comments.addAll(0, oldComments);
            }
        }

        // For example, with commentsCount 25 and getCount() reporting 25 after merging, loading is
        // finished. An empty page also ends it.
        finished = init || feed.getCount() == commentsCount;

        return feed;
    }
}
