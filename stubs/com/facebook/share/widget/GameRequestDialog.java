/*
 * Stand-in for the Facebook SDK's game request dialog: a request succeeds at once, with a new
 * request id and the content's "to" ids as its recipients.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.List;
import java.util.UUID;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {

    public GameRequestDialog(Activity activity) {
    }

    @Override
    protected Result resultFor(GameRequestContent content) {
        return new Result(UUID.randomUUID().toString(), content.getRecipients());
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
