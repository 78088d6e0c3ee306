/*
 * Fetches the list from CompositionAPI.meFriends() and returns it as the loaded data, or throws
 * when the call fails.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;

import java.util.List;

import retrofit2.Response;

public class FbFriendsLoader extends RetrofitLoader {

    public FbFriendsLoader(Context context, CompositionAPI api) {
        // Passes null where CommentsLoader passes its content URI.
        super(context, api, null);
    }

    @Override
    public Object loadData(Object param) throws Exception {
        CompositionAPI api = (CompositionAPI) param;
        Response response = api.meFriends().execute();

        // A 401 status raises UnauthorizedResponse and any other failed status raises
        // ErrorServerResponse. A success with no body raises IllegalServerAnswer.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                throw new UnauthorizedResponse(response);
            } else {
                throw new ErrorServerResponse(response);
            }
        }

        List list = (List) response.body();
        if (list == null) {
            throw new IllegalServerAnswer();
        }

        return list;
    }
}
