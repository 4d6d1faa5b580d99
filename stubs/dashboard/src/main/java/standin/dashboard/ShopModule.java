package standin.dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Dashboard stand-in, PickGuardShop's routes. POST /shop/heartbeat answers enabled, state, botAbsent, nextInMs, settings, actions and
 * snapshotWanted from what `set shop {...}` holds; the ackIds it receives take those actions off the list and are
 * kept under "acked". POST /shop/snapshot keeps the player-shop list under "snapshot" and clears snapshotWanted.
 * Both show in `show`.
 */
final class ShopModule implements Dashboard.Module {

    private static final String[] HEARTBEAT_FIELDS =
            {"enabled", "state", "botAbsent", "nextInMs", "settings", "actions", "snapshotWanted"};

    @Override
    public void install(Dashboard dashboard) {
        dashboard.route("POST", "/shop/heartbeat", request -> {
            JsonObject shop = dashboard.state("shop");
            synchronized (shop) {
                JsonElement acks = request.body.get("ackIds");
                if (acks != null && acks.isJsonArray() && acks.getAsJsonArray().size() > 0) {
                    JsonArray acked = shop.has("acked") ? shop.getAsJsonArray("acked") : new JsonArray();
                    JsonArray left = new JsonArray();
                    JsonArray actions = shop.has("actions") ? shop.getAsJsonArray("actions") : new JsonArray();
                    for (JsonElement action : actions) {
                        JsonElement id = action.getAsJsonObject().get("id");
                        if (id == null || !acks.getAsJsonArray().contains(id)) left.add(action);
                    }
                    acked.addAll(acks.getAsJsonArray());
                    shop.add("acked", acked);
                    shop.add("actions", left);
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("ok", true);
                for (String field : HEARTBEAT_FIELDS) {
                    if (shop.has(field)) reply.add(field, shop.get(field).deepCopy());
                }
                return Dashboard.ok(reply);
            }
        });
        dashboard.route("POST", "/shop/snapshot", request -> {
            JsonObject shop = dashboard.state("shop");
            synchronized (shop) {
                shop.add("snapshot", request.body.deepCopy());
                shop.remove("snapshotWanted");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("ok", true);
            return Dashboard.ok(reply);
        });
    }
}
