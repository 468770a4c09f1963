/*
 * Stand-in for the Facebook SDK's game request content: message, title and the "to" ids.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameRequestContent {
    private final List<String> recipients;

    private GameRequestContent(List<String> recipients) {
        this.recipients = recipients;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    @Override
    public String toString() {
        return "request to " + recipients;
    }

    public static class Builder {
        private final List<String> recipients = new ArrayList<String>();

        /**
         * This stub drops the message and title, unlike the Facebook SDK, whose request content
         * keeps both.
         */
        public Builder setMessage(String message) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setTo(String to) {
            recipients.addAll(Arrays.asList(to.split(",")));
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(recipients);
        }
    }
}
