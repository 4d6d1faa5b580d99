package standin.dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Dashboard stand-in, PickGuardReboot's routes. POST /reboot/heartbeat answers what `set reboot {...}` holds (plan, maintenance,
 * settings.tz, state, enabled, botAbsent, update, nextInMs…) and prints the blocked joins it reports;
 * POST /reboot/plan sets or cancels the plan under a new rev and answers with it, so later heartbeats carry it.
 */
final class RebootModule implements Dashboard.Module {

    @Override
    public void install(Dashboard dashboard) {
        dashboard.route("POST", "/reboot/heartbeat", request -> {
            JsonObject info = request.body.getAsJsonObject("info");
            JsonElement joins = info == null ? null : info.get("blockedJoins");
            if (joins != null && joins.isJsonArray()) {
                for (JsonElement join : joins.getAsJsonArray()) {
                    JsonObject j = join.getAsJsonObject();
                    dashboard.print("reboot: blocked join " + text(j, "name") + " " + text(j, "uuid")
                            + " at " + text(j, "at"));
                }
            }
            JsonObject reply;
            synchronized (dashboard) { // the lock operator lines (`set reboot`) run under
                reply = dashboard.state("reboot").deepCopy();
            }
            reply.addProperty("ok", true);
            reply.addProperty("now", System.currentTimeMillis());
            return Dashboard.ok(reply);
        });
        dashboard.route("POST", "/reboot/plan", request -> {
            String action = text(request.body, "action");
            JsonObject actor = request.body.getAsJsonObject("actor");
            boolean set = "set".equals(action);
            if (!set && !"cancel".equals(action)) {
                return Dashboard.error(400, "bad_action", "action 은 set 또는 cancel 이에요.");
            }
            if (set && (!request.body.has("at") || request.body.get("at").getAsLong() <= System.currentTimeMillis())) {
                return Dashboard.error(400, "bad_time", "예약 시각이 지났어요.");
            }
            JsonObject plan = new JsonObject();
            if (set) plan.addProperty("at", request.body.get("at").getAsLong());
            plan.addProperty("by", actor == null ? null : text(actor, "name"));
            plan.addProperty("kind", "reboot");
            JsonArray info = new JsonArray();
            if (set && request.body.has("reason")) info.add(text(request.body, "reason"));
            plan.add("info", info);
            long rev;
            synchronized (dashboard) {
                JsonObject state = dashboard.state("reboot");
                JsonObject old = state.getAsJsonObject("plan");
                rev = old != null && old.has("rev") ? old.get("rev").getAsLong() + 1 : 1;
                plan.addProperty("rev", rev);
                state.add("plan", plan.deepCopy());
            }
            dashboard.print("reboot: plan " + action + " by " + text(plan, "by") + " rev " + rev
                    + (set ? " at " + plan.get("at").getAsLong() : ""));
            JsonObject reply = new JsonObject();
            reply.addProperty("ok", true);
            reply.add("plan", plan);
            return Dashboard.ok(reply);
        });
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
