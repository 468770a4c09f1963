/*
 * Stand-in for the Adjust attribution SDK's event (a service, not rebuilt here).
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> partnerParameters = new LinkedHashMap<String, String>();
    private String revenue = "";

    public AdjustEvent(String eventToken) {
        // Any token is kept; the Adjust SDK rejects events with invalid tokens.
        this.eventToken = eventToken;
    }

    public void setRevenue(double amount, String currency) {
        revenue = amount + " " + currency;
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    @Override
    public String toString() {
        return eventToken + " revenue=" + revenue + " " + partnerParameters;
    }
}
