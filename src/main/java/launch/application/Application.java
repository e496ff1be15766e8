package launch.application;

import javax.swing.SwingUtilities;

import launch.download.JavaDownload;
import launch.download.ServerSession;
import launch.util.Constants;
import launch.util.OS;
import launch.util.ServerProfile;
import launch.util.Utils;

public class Application {
	
	public static OS os;
	public static ApplicationFrame frame;

	public static void main(String[] args) {
		os = Utils.getOs();

        // Build the UI synchronously so `frame` is guaranteed to exist below.
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    frame = new ApplicationFrame();
                    frame.createUI();
                    frame.setVisible(true);
                } catch (Exception uiError) {
                    System.err.println("UI init failed: " + uiError.getMessage());
                    uiError.printStackTrace();
                    frame = null;
                }
            });
        } catch (Exception e) {
            System.err.println("Could not start UI: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        // invokeAndWait returns normally when the inner catch has swallowed a UI error, so frame can
        // still be null here. The boot thread dereferences frame, so the launcher stops now instead.
        if (frame == null) {
            System.err.println("ApplicationFrame was not created.");
            System.exit(1);
        }

        // Boot pipeline off the EDT so the UI stays responsive.
        Thread boot = new Thread(() -> {
            // JavaDownload.check may block on a runtime download, and it calls System.exit when it
            // cannot install one.
            try {
                JavaDownload.check();
                frame.clearSystemStatus();
            } catch (Exception e) {
                e.printStackTrace();
                frame.setSystemStatus("Java runtime check failed");
            }

            if (Constants.isBeta()) {
                // Each session is stored on its panel before prepare starts on its own named
                // thread.
                ServerSession session = new ServerSession(ServerProfile.GHETTOSCAPE, frame.leftPanel());
                frame.leftPanel().session = session;
                new Thread(session::prepare, "ghettoscape-prepare").start();
            }

            ServerSession arkanis = new ServerSession(ServerProfile.ARKANIS, frame.rightPanel());
            frame.rightPanel().session = arkanis;
            new Thread(arkanis::prepare, "arkanis-prepare").start();
        }, "system-boot");
        // Non-daemon, so the JVM stays up while the runtime check and sessions are still being set
        // up.
        boot.setDaemon(false);
        boot.start();
	}

    public static void sleepQuietly(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
