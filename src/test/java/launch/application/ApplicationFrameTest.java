/*
 * Drives a freshly shown launcher window the way a user would. Each test gets a new frame from
 * StandInHosts.frame(). It then sends synthetic left-button events to the frame's content pane on
 * the event thread. Finally it checks the window's size and position and the two side panels'
 * fields. The click points are fixed coordinates in the 1200 by 700 window, so the tests hold only
 * while the frame keeps that layout.
 */
package launch.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApplicationFrameTest {

    private ApplicationFrame frame;

    @BeforeEach
    void open() throws Exception {
        frame = StandInHosts.frame();
    }

    /** Dispatches a left-button event to the content pane, where the user's clicks arrive. */
    private void mouse(int id, int x, int y) throws Exception {
        // invokeAndWait returns only after the listeners have run, so the assertions after mouse()
        // see the event's result.
        SwingUtilities.invokeAndWait(() -> {
            JComponent content = (JComponent) frame.getContentPane();
            content.dispatchEvent(new MouseEvent(content, id, System.currentTimeMillis(),
                    MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Only a press and a release are sent, with no MOUSE_CLICKED event, so whatever handles these
     * clicks must act on one of those two.
     */
    private void click(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    @Test
    void startShowsTheWindowWithTheLeftServerComingSoon() {
        assertEquals(new Dimension(1200, 700), frame.getSize());
        assertTrue(frame.leftPanel().comingSoon);
        assertFalse(frame.rightPanel().comingSoon);
    }

    @Test
    void dragOnTheHeaderMovesTheWindow() throws Exception {
        // The X server reports the first placement late; wait until the location holds still.
        Point start;
        do {
            start = frame.getLocation();
            Thread.sleep(300);
        } while (!start.equals(frame.getLocation()));
        mouse(MouseEvent.MOUSE_PRESSED, 300, 50);
        mouse(MouseEvent.MOUSE_DRAGGED, 340, 70);
        mouse(MouseEvent.MOUSE_RELEASED, 340, 70);
        // The press at (300, 50) and the drag to (340, 70) make a move of 40 right and 20 down,
        // which the window must follow exactly.
        assertEquals(new Point(start.x + 40, start.y + 20), frame.getLocation());
    }

    @Test
    void toggleHalvesPickTheChoiceOnlyOnAnActivePanel() throws Exception {
        // x 1000 and x 800 at y 520 are the two halves of the right panel's toggle; 1000 picks no
        // update server, 800 picks it.
        click(1000, 520);
        assertFalse(frame.rightPanel().useUpdateServer());
        click(800, 520);
        assertTrue(frame.rightPanel().useUpdateServer());
        // The same right half on the coming-soon panel, which shows no toggle.
        click(400, 520);
        assertTrue(frame.leftPanel().useUpdateServer());
    }

    @Test
    void linkPillsOpenTheirServersPages() throws Exception {
        PrintStream err = System.err;
        // System.err is copied into log. The test expects each link to fail to open here, so the
        // error lines show which URL each click chose.
        ByteArrayOutputStream log = StandInHosts.copyOf(err, System::setErr);
        try {
            click(800, 135);
            click(160, 135);
            StandInHosts.await("both links", () -> log.toString().contains("Could not open https://server-two.example/vote:")
                    && log.toString().contains("Could not open https://server-one.example:"));
        } finally {
            System.setErr(err);
        }
    }
}
