/*
 * Stand-in for the Answers analytics events (a service, not rebuilt here). One base holds the
 * attributes that every event type of the app sets; the log shows the event with them.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    protected AnswersEvent() {
        name = getClass().getSimpleName();
    }

    protected AnswersEvent(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    private T put(String key, Object value) {
        // Custom and predefined attributes share this one map, so a custom key such as "itemPrice"
        // overwrites the predefined one. No count or length limit is applied, unlike the real
        // Answers, which keeps them apart and caps custom attributes.
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    public T putCustomAttribute(String key, Number value) {
        return put(key, value);
    }

    public T putContentName(String contentName) {
        return put("contentName", contentName);
    }

    public T putContentType(String contentType) {
        return put("contentType", contentType);
    }

    public T putContentId(String contentId) {
        return put("contentId", contentId);
    }

    public T putMethod(String method) {
        return put("method", method);
    }

    public T putSuccess(boolean success) {
        return put("success", success);
    }

    public T putCurrency(Currency currency) {
        return put("currency", currency.getCurrencyCode());
    }

    public T putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public T putItemName(String itemName) {
        return put("itemName", itemName);
    }

    public T putItemType(String itemType) {
        return put("itemType", itemType);
    }

    public T putItemId(String itemId) {
        return put("itemId", itemId);
    }

    public T putTotalPrice(BigDecimal totalPrice) {
        return put("totalPrice", totalPrice);
    }

    public T putItemCount(int itemCount) {
        return put("itemCount", itemCount);
    }

    public T putRating(int rating) {
        return put("rating", rating);
    }

    public T putLevelName(String levelName) {
        return put("levelName", levelName);
    }

    public T putScore(Number score) {
        return put("score", score);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
