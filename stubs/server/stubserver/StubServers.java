// Starts the stand-in servers the app talks to on this machine: the web API (WebApiStub, port 8089) and the messenger (MessengerStub, port 8090).
package stubserver;

public class StubServers {
    public static final int WEB_API_PORT = 8089, MESSENGER_PORT = 8090;

    private static WebApiStub webApi;
    private static MessengerStub messenger;

    /** Starts both servers in this process, with fresh state from the seed data; does nothing when they run. */
    public static synchronized void start() {
        if (webApi != null)
            return;
        try {
            webApi = new WebApiStub(WEB_API_PORT, MESSENGER_PORT);
            webApi.start();
            messenger = new MessengerStub(MESSENGER_PORT, webApi::messengerUser);
            messenger.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub servers: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (messenger != null)
            messenger.stop();
        if (webApi != null)
            webApi.stop();
        messenger = null;
        webApi = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("web API on http://localhost:" + WEB_API_PORT + "/ws/, messenger on wss://localhost:" + MESSENGER_PORT + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
        Thread.currentThread().join();
    }
}
