/*
 * Base for requests that call AvatarApi, built from the context held in DbHelper.sContext; each
 * subclass starts its work in execute.
 */
package com.lenovo.feedback.network.feedback;

import android.content.Context;

import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.util.avatar.AvatarApi;

public abstract class BaseAvatarRequest {

    protected Context getContext() {
        return DbHelper.sContext;
    }

    protected AvatarApi getAvatarApi() {
        return AvatarApi.getInstance(getContext());
    }

    public abstract void execute();
}
