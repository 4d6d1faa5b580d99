/*
 * Holds the JSON shapes exchanged with the link service: outgoing event batches and inbox cursor
 * requests, incoming inbox pages, and bridge settings with per-event toggles. The settings types
 * read missing booleans as defaults instead of failing. Their sameSettings and sameToggles helpers
 * compare field by field with null-aware equality, so two parsed settings can be checked for
 * change. parseEnabled is a separate entry point that reduces loosely typed JSON flags to a single
 * boolean.
 */
package com.zendeno.pickguard.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public final class LinkJson {

    // Gson leaves missing fields null; null toggles fall back to the defaults below.
    public static final class BridgeSettings {
        public Boolean enabled;
        public EventToggles events;
        /**
         * An absent flag means the bridge is off.
         */
        public boolean isEnabled() { return enabled != null && enabled; }
        public boolean isEventEnabled(String eventType) {
            if (!isEnabled()) return false;
            // Without an events object, a fresh all-null EventToggles applies, so chat, join and
            // quit are on while death and advancement are off.
            return (events == null ? new EventToggles() : events).isEventOn(eventType);
        }
        static boolean sameSettings(BridgeSettings left, BridgeSettings right) {
            // Both null counts as equal, and exactly one null counts as different.
            if (left == null || right == null) return left == right;
            return objectsEqual(left.enabled, right.enabled)
                    && EventToggles.sameToggles(left.events, right.events);
        }
    }

    public static final class EventToggles {
        public Boolean chat;
        public Boolean join;
        public Boolean quit;
        public Boolean death;
        public Boolean advancement;
        boolean isEventOn(String eventType) {
            // Null means on for chat, join and quit but off for death and advancement; any other
            // type string is off.
            if ("chat".equals(eventType)) return chat == null || chat;
            if ("join".equals(eventType)) return join == null || join;
            if ("quit".equals(eventType)) return quit == null || quit;
            if ("death".equals(eventType)) return death != null && death;
            if ("advancement".equals(eventType)) return advancement != null && advancement;
            return false;
        }
        static boolean sameToggles(EventToggles left, EventToggles right) {
            if (left == null || right == null) return left == right;
            return objectsEqual(left.chat, right.chat)
                    && objectsEqual(left.join, right.join)
                    && objectsEqual(left.quit, right.quit)
                    && objectsEqual(left.death, right.death)
                    && objectsEqual(left.advancement, right.advancement);
        }
    }

    public static final class LinkEvent {
        public String type;
        public String uuid;
        public String name;
        public String message;
        public long ts;
        public LinkEvent() {}
        public LinkEvent(String type, String uuid, String name, String message, long ts) {
            this.type = type;
            this.uuid = uuid;
            this.name = name;
            this.message = message;
            this.ts = ts;
        }
    }

    public static final class EventBatchRequest {
        public List<LinkEvent> events;
        public EventBatchRequest(List<LinkEvent> events) {
            this.events = events;
        }
    }

    public static final class InboxRequest {
        public String cursor;
        public InboxRequest(String cursor) {
            this.cursor = cursor;
        }
    }

    public static final class InboxItem {
        public String type;
        public String author;
        public String text;
        public String uuid;
        public String name;
        public String reason;
        public String command;
    }

    public static final class InboxResponse {
        public String cursor;
        public List<InboxItem> items;
    }

    /**
     * primitive 값과 객체 형태({"enabled": true})를 모두 이 한 지점에서 boolean 으로 정규화한다.
     * enabled 가 없는 객체는 true 인 boolean 필드가 하나라도 있으면 true 다.
     * 알 수 없는 값은 false 로 본다.
     */
    public static boolean parseEnabled(JsonElement element) {
        if (element == null || element.isJsonNull()) return false;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            // Any nonzero number is true: 1 and 0.5 are true, while 0 and 0.0 are false.
            if (primitive.isNumber()) return primitive.getAsDouble() != 0.0D;
            if (primitive.isString()) {
                // The match is case-insensitive after trimming, so " TRUE " is true, while the
                // strings "yes" or "1" are false.
                return Boolean.parseBoolean(primitive.getAsString().trim());
            }
            return false;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            JsonElement nested = object.get("enabled");
            // A JSON null under "enabled" arrives as JsonNull, not Java null, so {"enabled": null}
            // recurses and returns false instead of scanning the other fields.
            if (nested != null) return parseEnabled(nested);
            // Only direct boolean members count. {"chat": false, "join": true} is true, but string
            // "true" values and nested objects are not examined.
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement value = entry.getValue();
                if (value != null && value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isBoolean()
                        && value.getAsBoolean()) {
                    return true;
                }
            }
        }
        // Arrays, and objects without a true boolean member, end here.
        return false;
    }

    /**
     * Null-safe equality on boxed flags, so a null toggle and a false toggle count as different
     * even where both mean off.
     */
    private static boolean objectsEqual(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }
}
