// Part of the server stand-in: see Server.java. (Filled in with its area's calls.)
package stubserver;

final class TelematicsApi {
    private TelematicsApi() {
    }

    static void register(Server s) {
    }
}
