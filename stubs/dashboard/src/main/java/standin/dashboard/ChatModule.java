package standin.dashboard;

/** Dashboard stand-in, PickGuardChat's routes: POST /chat/heartbeat answers from what `set chat {...}` holds. */
final class ChatModule implements Dashboard.Module {

    @Override
    public void install(Dashboard dashboard) {
        dashboard.route("POST", "/chat/heartbeat", request -> Dashboard.ok(dashboard.state("chat").deepCopy()));
    }
}
