/*
 * Stand-in for the Facebook SDK's share dialog: it can show links, and a share succeeds at once
 * with a new post id.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    @Override
    protected Sharer.Result resultFor(ShareLinkContent content) {
        return new Sharer.Result(UUID.randomUUID().toString());
    }
}
