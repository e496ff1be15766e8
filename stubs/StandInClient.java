/*
 * Stand-in for the game client that ServerSession.startClient runs with
 * "<java> <JVM flags> -jar <client jar> --use-update-server=<true|false>". stubs/run packs it as
 * Arkanis-Client.jar and GhettoScape-Client.jar.
 */
public class StandInClient {

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Stand-in client started with: " + String.join(" ", args));
        System.out.println("Stand-in client runs under java.home " + System.getProperty("java.home"));
        // Stays up a few seconds, so the launcher's RUNNING pill shows, then exits.
        Thread.sleep(4000);
        System.out.println("Stand-in client exits");
    }
}
