package launch.application;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

import launch.download.ServerSession;
import launch.util.Constants;
import launch.util.ServerProfile;

public class ApplicationFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/* ===================== Window geometry ===================== */

	/** Window size (px). */
	private static final int W = 1200, H = 700;
	/** Height of the header band above the two panels. */
	private static final int BAND_H = 104;
	/** Horizontal offset of the seam from the window centre at its top and bottom. */
	private static final int SEAM_LEAN = 36;
	/** Corner radius of the whole window shell. */
	private static final int CORNER = 22;

	/* ===================== Palette (shared "system" accent) ===================== */

	// Purple shared by the heading/lines across both panels.
	private static final Color SYS_PURPLE = new Color(0x8B, 0x5C, 0xF6);
	private static final Color SYS_PURPLE_DEEP = new Color(0x5B, 0x21, 0xB6);

	/* ===================== Link buttons ===================== */

	private static final String[] LINKS_FULL_LABELS = { "DISCORD", "VOTE", "STORE" };
	/**
	 * Labels and paths are paired by index and must stay the same length; linkRects and linkHover
	 * are sized from the labels.
	 */
	private static final String[] LINKS_FULL_PATHS = { "/discord", "/vote", "/store" };
	private static final String[] LINKS_SOON_LABELS = { "DISCORD", "WEBSITE" };
	/**
	 * An empty path opens siteBase() unchanged.
	 */
	private static final String[] LINKS_SOON_PATHS = { "/discord", "" };

	/* ===================== Fonts and art ===================== */

	private static Font ANTON_BASE;

	private BufferedImage panelArtL, panelArtR;
	private BufferedImage logoL, logoR;

	private final long t0 = System.nanoTime();
	private Timer renderTimer;

	/* ===================== System status line ===================== */

	/**
	 * Text shown under the heading in place of the "TWO WORLDS. ONE SYSTEM."
	 * tagline; null shows the tagline.
	 */
	private volatile String systemStatus = null;

	private JPanel content;
	private SidePanel left, right;

	/* ===================== Panels (state + behaviour) ===================== */

	/** Per-panel state - left and right are instances of this class. */
	public final class SidePanel implements ServerSession.SideUI {
		// --- identity / layout ---
		final ServerProfile profile;
		final int cx; // horizontal centre of this panel
		volatile ServerSession session; // session started by this panel's launch button
		final Rectangle toggleRect, btnRect, barRect;
		final boolean comingSoon;
		final String[] linkLabels, linkPaths;
		final Rectangle[] linkRects;
		final float[] linkHover;
		volatile int linkHoverIdx = -1;
		// --- ServerSession.SideUI mutable state ---
		volatile String statusText = "Starting...";
		volatile boolean statusError = false;
		volatile String runNote = null;
		volatile boolean barVisible = false;
		volatile int barTarget = 0;
		float barShown = 0f;
		volatile boolean btnVisible = true;
		volatile boolean btnEnabled = false;
		volatile int toggleIndex = 0; // 0 = Update Server (default), 1 = Download Cache
		float togglePill = 0f;
		// --- hover, eased ---
		float panelHover = 0f, btnHover = 0f;
		volatile float hoverPanelTarget = 0f, hoverBtnTarget = 0f;
		// --- input state ---
		int toggleHoverIdx = -1; // -1 none, 0 left, 1 right
		boolean btnPressed = false;
		float logoPhase; // phase offset for the logo bob and art drift

		void hoverTargets(boolean panelHovered, boolean btnHovered) {
			hoverPanelTarget = panelHovered ? 1f : 0f;
			hoverBtnTarget = btnHovered ? 1f : 0f;
		}

		SidePanel(ServerProfile p, int cx, float logoPhase, boolean comingSoon) {
			this.profile = p;
			this.cx = cx;
			this.logoPhase = logoPhase;
			this.comingSoon = comingSoon;
			this.linkLabels = comingSoon ? LINKS_SOON_LABELS : LINKS_FULL_LABELS;
			this.linkPaths = comingSoon ? LINKS_SOON_PATHS : LINKS_FULL_PATHS;
			this.linkRects = new Rectangle[linkLabels.length];
			this.linkHover = new float[linkLabels.length];

			// Control slots in the lower part of the panel, centred on cx.
			this.toggleRect = new Rectangle(cx - 130, 506, 260, 34);
			this.btnRect = new Rectangle(cx - 140, 576, 280, 58);
			// The bar sits inside the button's slot. busy() hides the button and shows the bar,
			// and ready() does the reverse, so they never show together.
			this.barRect = new Rectangle(cx - 160, 584, 320, 10);

			// Link row at y=120: Ghettoscape's starts at the left edge, Arkanis's just
			// right of the seam.
			int lw = 92, lh = 30, gap = 10;
			// Three 92-px pills with 10-px gaps span 296 px. For Ghettoscape they run 18-314;
			// otherwise 658-954, just right of the seam's top x of 636.
			int rx = p == ServerProfile.GHETTOSCAPE ? 18 : 658;
			for (int i = 0; i < linkRects.length; i++) {
				linkRects[i] = new Rectangle(rx + i * (lw + gap), 120, lw, lh);
			}
		}

		/**
		 * Returns the first rect containing p, or -1 when none does.
		 */
		int linkAt(Point p) {
			for (int i = 0; i < linkRects.length; i++)
				if (linkRects[i].contains(p))
					return i;
			return -1;
		}

		/* ----- ServerSession.SideUI implementation ----- */

		@Override
		public void status(String msg) {
			this.statusText = msg;
			this.statusError = false;
		}

		@Override
		public void progress(int pct) {
			this.barTarget = pct;
		}

		@Override
		public void ready(boolean launchReady) {
			this.barVisible = false;
			this.btnVisible = true;
			this.btnEnabled = launchReady;
		}

		@Override
		public void busy() {
			this.btnVisible = false;
			// Resetting barShown as well makes the bar grow from empty instead of easing down from
			// the previous run's value.
			this.barTarget = 0;
			this.barShown = 0f;
			this.barVisible = true;
		}

		@Override
		public void error(String message) {
			this.barVisible = false;
			this.statusText = message;
			this.statusError = true;
		}

		@Override
		public void running(int count) {
			// A count of 0 or less sets runNote to null, which hides the RUNNING pill.
			this.runNote = count > 0 ? "\u25CF " + count + " RUNNING" : null;
		}

		@Override
		public boolean useUpdateServer() {
			// The toggle index and the update flag map 0 <-> true and 1 <-> false, both here and
			// in applySavedToggle.
			return toggleIndex == 0;
		}

		@Override
		public void applySavedToggle(boolean useUpdate) {
			this.toggleIndex = useUpdate ? 0 : 1;
		}
	}

	public void createUI() throws IOException {
		setUndecorated(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("The RSPS System");

		loadFonts();

		BufferedImage artLeft = loadImage("side-ghettoscape.png");
		BufferedImage artRight = loadImage("side-arkanis.png");
		logoL = loadImage("logo-ghettoscape.png");
		logoR = loadImage("logo-arkanis.png");

		// Pre-scale the side art 6% larger than a panel so it has room to drift.
		int portion = (int) (636 * 1.06);
		int portionH = (int) (596 * 1.06);
		panelArtL = prescaleCover(artLeft, portion, portionH);
		panelArtR = prescaleCover(artRight, portion, portionH);

		// Purple "system" icon for the dock / taskbar (falls back to the default
		// icon if the asset is missing, rather than aborting startup).
		try {
			setIconImage(loadImage("icon-system.png"));
		} catch (IOException e) {
			// keep the default icon
		}

		// On non-beta builds the left panel is coming-soon: no toggle, status, bar or launch
		// button, only links. Beta builds instead show a BETA pill there.
		left = new SidePanel(ServerProfile.GHETTOSCAPE, W / 4, 0.0f, !Constants.isBeta());
		// Phase 2.1 keeps the right logo bob and art drift out of step with the left.
		right = new SidePanel(ServerProfile.ARKANIS, 3 * W / 4, 2.1f, false);

		content = new JPanel(null) {
			@Override
			protected void paintComponent(Graphics g) {
				// Working on a copy keeps these rendering hints from leaking into Swing's own
				// painting; the copy is disposed after use.
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				paintWindow(g2d, getWidth(), getHeight());
				g2d.dispose();
				// Flushes the graphics pipeline so each timer frame reaches the screen promptly.
				Toolkit.getDefaultToolkit().sync();
			}
		};
		content.setOpaque(false);
		content.setPreferredSize(new Dimension(W, H));
		setContentPane(content);

		// Input: close X + manual drag; button/toggle/link clicks resolved on release
		// by panel body.
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Point p = e.getPoint();
				// A press on the close X neither drags nor selects; the exit happens on release.
				if (closeRect.contains(p)) {
					return;
				}
				SidePanel sp = panelAt(p);
				// Press a clickable control (launch button / toggle / link) -> let the
				// release decide; otherwise drag the window.
				if (sp != null && !sp.comingSoon && sp.btnVisible && sp.btnEnabled && sp.btnRect.contains(p)) {
					// Only a visible, enabled launch button arms a press. The launch itself waits
					// for the release.
					sp.btnPressed = true;
					return;
				}
				// Presses on toggles and links return early so they never start a window drag.
				if (sp != null && ((!sp.comingSoon && sp.toggleRect.contains(p)) || sp.linkAt(p) != -1)) {
					return;
				}
				dragStart = p;
				dragging = true;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				Point p = e.getPoint();
				dragging = false;
				dragStart = null;
				// Exits on any release over the X, wherever the press began.
				if (closeRect.contains(p)) {
					System.exit(0);
				}

				for (SidePanel sp : new SidePanel[] { left, right }) {
					// Launch needs a press armed on this same panel, with the release still over a
					// button that is still visible and enabled. Dragging off the button cancels
					// it.
					if (sp.btnPressed && !sp.comingSoon && sp.btnRect.contains(p) && sp.btnVisible && sp.btnEnabled) {
						ServerSession session = sp.session;
						if (session != null) {
							// Runs on its own thread, named after the profile, so the launch never
							// blocks the EDT. With no session attached the click does nothing.
							new Thread(session::launch, sp.profile.name().toLowerCase() + "-launch").start();
						}
					}
					// Cleared for both panels on every release, so no armed press survives into
					// the next click.
					sp.btnPressed = false;
					// The left half selects 0 (Update Server) and the right half selects 1
					// (Download Cache).
					if (!sp.comingSoon && sp.toggleRect.contains(p) && panelAt(p) == sp) {
						sp.toggleIndex = p.x < (sp.toggleRect.x + sp.toggleRect.width / 2) ? 0 : 1;
					}
					int li = sp.linkAt(p);
					// The panelAt check means a link only responds when the release point lies
					// inside this panel's shape.
					if (li != -1 && panelAt(p) == sp) {
						openUrl(sp.profile.siteBase() + sp.linkPaths[li]);
					}
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragging && dragStart != null) {
					Point w = getLocation();
					// The content pane moves with the window, so event coordinates stay relative
					// to the same grab point. Adding the offset from dragStart keeps that point
					// under the cursor.
					setLocation(w.x + e.getX() - dragStart.x, w.y + e.getY() - dragStart.y);
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				updateHover(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// A point above and left of everything matches no rect and no panel, so all hover
				// state clears.
				updateHover(new Point(-100, -100));
			}
		};
		content.addMouseListener(mouse);
		content.addMouseMotionListener(mouse);

		// A fully transparent frame background lets the corners outside the rounded clip show
		// through. This needs the undecorated frame set earlier, before pack() makes the frame
		// displayable.
		setBackground(new Color(0, 0, 0, 0));

		pack();
		setLocationRelativeTo(null);
		toFront();
		requestFocus();

		// Frame loop, ~60fps.
		renderTimer = new Timer(16, e -> content.repaint());
		// The Swing Timer fires on the EDT. Every 16 ms (about 62 fps) it repaints, and that
		// repaint is what drives all animation and easing.
		renderTimer.start();
	}

	/**
	 * Which side a point is over: anything above BAND_H is the header band, not
	 * either panel. Below it the boundary is the slanted seam.
	 */
	private SidePanel panelAt(Point p) {
		// The link row starts at y = 120, just below BAND_H, so links still resolve to a panel.
		if (p.y < BAND_H)
			return null;
		return p.x < seamXAt(p.y) ? left : right;
	}

	/** Updates hover targets and the cursor for a point. */
	private void updateHover(Point p) {
		overClose = closeRect.contains(p);
		// Toggle halves split at toggleRect.x + 130, half of the 260-px width set in SidePanel.
		// This is the same point mouseReleased finds with width / 2.
		SidePanel over = panelAt(p);
		// Toggle hover index (button halves).
		left.toggleHoverIdx = (over == left && left.toggleRect.contains(p)) ? (p.x < left.toggleRect.x + 130 ? 0 : 1)
				: -1;
		right.toggleHoverIdx = (over == right && right.toggleRect.contains(p))
				? (p.x < right.toggleRect.x + 130 ? 0 : 1)
				: -1;
		// Link hover indices.
		left.linkHoverIdx = over == left ? left.linkAt(p) : -1;
		right.linkHoverIdx = over == right ? right.linkAt(p) : -1;
		// Clickable = the close X, a launch button, a toggle, or a link pill.
		boolean clickable = overClose
				|| (over != null && ((!over.comingSoon && over.btnVisible && over.btnEnabled
						&& over.btnRect.contains(p))
						|| (!over.comingSoon && over.toggleRect.contains(p)) || over.linkAt(p) != -1));
		content.setCursor(clickable ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
		left.hoverTargets(over == left, over == left && left.btnRect.contains(p));
		right.hoverTargets(over == right, over == right && right.btnRect.contains(p));
	}

	/** Panel accessors; each panel implements ServerSession.SideUI. */
	public SidePanel leftPanel() {
		return left;
	}

	public SidePanel rightPanel() {
		return right;
	}

	/**
	 * Text under the heading: {@link #setSystemStatus} replaces the tagline,
	 * {@link #clearSystemStatus} brings it back.
	 */
	public void setSystemStatus(String status) {
		this.systemStatus = status;
	}

	public void clearSystemStatus() {
		this.systemStatus = null;
	}

	/* ===================== Geometry ===================== */

	/** X of the seam at height y: from W/2 + SEAM_LEAN at the band down to W/2 - SEAM_LEAN at the foot. */
	private double seamXAt(double y) {
		// Worked example: y = BAND_H (104) gives f = 0 and x = 636; y = H (700) gives f = 1 and x
		// = 564; halfway down, at y = 402, x = 600.
		double f = (y - BAND_H) / (H - BAND_H);
		return (W / 2 + SEAM_LEAN) * (1 - f) + (W / 2 - SEAM_LEAN) * f;
	}

	/* ===================== Paint ===================== */

	private void paintWindow(Graphics2D g2d, int w, int h) {
		double t = (System.nanoTime() - t0) / 1e9;
		// All easing advances here, once per paint, on the EDT. Panel and session state only sets
		// the targets.
		left.panelHover = ease(left.panelHover, left.hoverPanelTarget, 0.14f);
		right.panelHover = ease(right.panelHover, right.hoverPanelTarget, 0.14f);
		left.btnHover = ease(left.btnHover, left.hoverBtnTarget, 0.22f);
		right.btnHover = ease(right.btnHover, right.hoverBtnTarget, 0.22f);
		left.togglePill = ease(left.togglePill, left.toggleIndex, 0.25f);
		right.togglePill = ease(right.togglePill, right.toggleIndex, 0.25f);
		left.barShown = ease(left.barShown, left.barTarget, 0.18f);
		right.barShown = ease(right.barShown, right.barTarget, 0.18f);
		closeHover = ease(closeHover, overClose ? 1f : 0f, 0.25f);
		for (int i = 0; i < left.linkHover.length; i++) {
			left.linkHover[i] = ease(left.linkHover[i], left.linkHoverIdx == i ? 1f : 0f, 0.25f);
		}
		for (int i = 0; i < right.linkHover.length; i++) {
			right.linkHover[i] = ease(right.linkHover[i], right.linkHoverIdx == i ? 1f : 0f, 0.25f);
		}
		RoundRectangle2D.Float clip = new RoundRectangle2D.Float(0, 0, w, h, CORNER, CORNER);

		// Both panels sit below the header band, split along the slanted seam; the
		// right shape is the area below the band minus the left shape (even-odd).
		Path2D leftShape = new Path2D.Double();
		leftShape.moveTo(0, BAND_H);
		leftShape.lineTo(W / 2 + SEAM_LEAN, BAND_H);
		leftShape.lineTo(W / 2 - SEAM_LEAN, h);
		leftShape.lineTo(0, h);
		leftShape.closePath();
		// Even-odd fill makes the overlap between the band-height rectangle and leftShape a hole,
		// so the right panel is exactly the rest of the area below the band.
		Path2D rightShape = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		rightShape.append(new Rectangle(0, BAND_H, w, h - BAND_H), false);
		rightShape.append(leftShape, false);

		paintPanel(g2d, clip, leftShape, panelArtL, logoL, left, t);
		paintPanel(g2d, clip, rightShape, panelArtR, logoR, right, t);

		g2d.setClip(clip);

		// Shared seam, drawn on the slanted boundary between the panels.
		double xSeamTop = seamXAt(BAND_H);
		float pulse = (float) (0.5 + 0.5 * Math.sin(t * 1.6));
		Color seamCol = SYS_PURPLE;
		// Seam tints toward the hovered panel's accent.
		if (left.panelHover > 0.05f)
			seamCol = blend(SYS_PURPLE, left.profile.accentTop(), left.panelHover * 0.6f);
		// Applied after the left tint, so while both panels are above the threshold the right
		// accent wins.
		if (right.panelHover > 0.05f)
			seamCol = blend(SYS_PURPLE, right.profile.accentTop(), right.panelHover * 0.6f);
		// Glow strokes go from widest (10.4 px) to narrowest (2.6 px), each at alpha 14-24, so the
		// overlap builds a brighter core. They spill above BAND_H, and the header band painted
		// after them covers that.
		for (int i = 4; i >= 1; i--) {
			g2d.setStroke(new BasicStroke(i * 2.6f));
			g2d.setColor(withAlpha(seamCol, (int) (14 + pulse * 10)));
			g2d.drawLine((int) xSeamTop, BAND_H, (int) seamXAt(h), h);
		}
		g2d.setStroke(new BasicStroke(1.8f));
		g2d.setColor(withAlpha(seamCol, (int) (180 + pulse * 60)));
		g2d.drawLine((int) xSeamTop, BAND_H, (int) seamXAt(h), h);

		// Heading band: #100d1b -> #18122b, plus a gentle radial glow.
		g2d.setPaint(new GradientPaint(0, 0, new Color(0x10, 0x0d, 0x1b), 0, BAND_H, new Color(0x18, 0x12, 0x2b)));
		g2d.fillRect(0, 0, w, BAND_H);
		double breathe = 40 + 22 * Math.sin(t * 0.9);
		g2d.setPaint(new RadialGradientPaint(new Point(w / 2, BAND_H), 430f, new float[] { 0f, 1f },
				new Color[] { withAlpha(SYS_PURPLE, (int) Math.max(0, breathe)), new Color(0, 0, 0, 0) }));
		g2d.fillRect(0, 0, w, BAND_H);

		// Heading.
		drawCentered(g2d, "THE RSPS SYSTEM", display(40), Color.WHITE, w / 2, 52, 0.06f);

		// Animated gradient line with a periodic light sweep.
		float sweepPhase = (float) ((t * 0.35) % 1.6) - 0.3f; // periodic, starts and ends off the line
		int lineX = w / 2 - 110, lineW = 220;
		g2d.setPaint(new GradientPaint(lineX, 0, SYS_PURPLE, lineX + lineW, 0, SYS_PURPLE_DEEP));
		g2d.fill(new RoundRectangle2D.Float(lineX, 64, lineW, 3.5f, 4, 4));
		// moving white highlight; the cyclic gradient fades it out at both edges
		float sx = lineX + sweepPhase * lineW;
		// Cyclic paint mirrors the ramp past sx, so alpha rises from sx - 26 to a peak at sx and
		// falls back to 0 at sx + 26.
		g2d.setPaint(new GradientPaint(sx - 26, 0, new Color(255, 255, 255, 0), sx, 0,
				new Color(255, 255, 255, 160), true));
		g2d.setClip(new RoundRectangle2D.Float(lineX, 64, lineW, 3.5f, 4, 4));
		g2d.fill(new Rectangle2D.Float(sx - 26, 64, 52, 4));
		g2d.setClip(clip);

		drawCentered(g2d, systemStatus != null ? systemStatus.toUpperCase() : "TWO WORLDS. ONE SYSTEM.", body(Font.BOLD, 13),
				systemStatus != null ? new Color(0xd8, 0xc8, 0xff) : new Color(255, 255, 255, 145), w / 2, 90, 0.26f);
		// Divider under the header band, brightest in the middle and fading to both
		// edges.
		g2d.setPaint(new GradientPaint(0, 0, withAlpha(SYS_PURPLE, 0), w / 2f, 0, withAlpha(SYS_PURPLE, 170), true));
		g2d.fillRect(0, BAND_H - 1, w, 1);

		// Close X - circular red chip fades in on hover.
		int closeA = (int) (closeHover * 150);
		// Skips the fill while it would be nearly invisible.
		if (closeA > 3) {
			g2d.setColor(new Color(226, 59, 59, closeA));
			g2d.fillOval(closeRect.x, closeRect.y, closeRect.width, closeRect.height);
		}
		g2d.setColor(new Color(255, 255, 255, 110 + (int) (closeHover * 130)));
		g2d.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		int cp = 11;
		g2d.drawLine(closeRect.x + cp, closeRect.y + cp, closeRect.x + closeRect.width - cp,
				closeRect.y + closeRect.height - cp);
		g2d.drawLine(closeRect.x + closeRect.width - cp, closeRect.y + cp, closeRect.x + cp,
				closeRect.y + closeRect.height - cp);

		// The outline is drawn unclipped so its antialiased edge is not cut by the rounded clip.
		g2d.setClip(null);
		g2d.setStroke(new BasicStroke(1.2f));
		g2d.setColor(withAlpha(SYS_PURPLE, 110));
		g2d.draw(new RoundRectangle2D.Float(0.6f, 0.6f, w - 1.2f, h - 1.2f, CORNER, CORNER));
	}

	/**
	 * One half: drifting background art + shade + logo + link buttons + one state
	 * of the control column (coming-soon block OR toggle/status/bar/button). The
	 * art is clipped to this half's shape below {@code BAND_H}.
	 */
	private void paintPanel(Graphics2D g2d, Shape panelClip, Shape shape, BufferedImage art, BufferedImage logo,
			SidePanel p, double t) {
		g2d.setClip(panelClip);
		g2d.clip(shape);

		// --- Background asset ---
		double availX = art.getWidth() - 636.0;
		double availY = art.getHeight() - 596.0;
		double driftX = availX / 2 * (1 + Math.sin(t * 0.11 + p.logoPhase));
		double driftY = availY / 2 * (1 + Math.cos(t * 0.09 + p.logoPhase));
		// The left art starts at x = 0. The right art starts at 564, the seam's x at the bottom,
		// which is the right panel's leftmost point.
		g2d.drawImage(art, AffineTransform.getTranslateInstance((p == left ? 0 : 564) - Math.min(driftX, availX),
				BAND_H - Math.min(driftY, availY)), null);

		// Shade so the logo + controls read against any art; it lightens when this
		// panel is hovered and darkens when the other one is.
		float hover = p.panelHover;
		// Base alpha is 80. Hovering this panel removes up to 55 and hovering the other adds up to
		// 50. Example: own panel hovered gives 25, other panel hovered gives 130.
		int shadeA = Math.min(225, Math.max(0,
				(int) (80 - 55 * hover) + (int) (50 * (p == left ? right.panelHover : left.panelHover))));
		g2d.setColor(new Color(6, 7, 10, shadeA));
		// Covers the whole area below the band; the clip set above limits it to this half.
		g2d.fillRect(0, BAND_H, W, 596);
		// Darken toward the bottom edge.
		g2d.setPaint(new GradientPaint(0, 450, new Color(0, 0, 0, 0), 0, H, new Color(0, 0, 0, 238)));
		g2d.fillRect(0, 450, W, 250);

		// Accent bleeding up from the bottom edge on hover.
		if (hover > 0.02f) {
			Color ac = p.profile.accentTop();
			g2d.setPaint(new GradientPaint(0, H - 200, withAlpha(ac, 0), 0, H, withAlpha(ac, (int) (55 * hover))));
			g2d.fillRect(0, H - 200, W, 200);
		}

		// --- Top logo, rendered at ~440px wide, bobbing. ---
		double logoTarget = 440.0;
		// Scales the logo to 440 px wide, up to 4% larger on hover. Example: an 880 x 400 logo
		// gives s = 0.5 and lh = 200, so lyBase = 200, centred in the 150-450 band, and the bob
		// adds ±5 px.
		double s = (logoTarget / logo.getWidth()) * (1 + hover * 0.04);
		double lw = logo.getWidth() * s, lh = logo.getHeight() * s;
		double lx = p.cx - lw / 2;
		double lyBase = 150.0 + (300.0 - lh) / 2.0;
		double ly = lyBase + 5 * Math.sin(t * 0.9 + p.logoPhase);
		AffineTransform at = AffineTransform.getTranslateInstance(lx, ly);
		at.scale(s, s);
		g2d.drawImage(logo, at, null);

		// --- Link buttons (pills): dark surface, faint white border, light label -
		//     on hover the pill fills with the panel accent. ---
		g2d.setFont(tracked(body(Font.BOLD, 12), 0.08f));
		FontMetrics lfm = g2d.getFontMetrics();
		for (int i = 0; i < p.linkRects.length; i++) {
			Rectangle r = p.linkRects[i];
			float linkHover = p.linkHover[i];
			Color ac = p.profile.accentTop();
			// Base surface, darker on hover.
			g2d.setColor(new Color(0, 0, 0, 150 + (int) (30 * linkHover)));
			g2d.fill(new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, r.height, r.height));
			// Accent fill, eased in on hover.
			if (linkHover > 0.02f) {
				g2d.setColor(withAlpha(ac, (int) (200 * linkHover)));
				g2d.fill(new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, r.height, r.height));
			}
			// Border: faint white at rest -> accent outline as it fills.
			g2d.setStroke(new BasicStroke(1f));
			g2d.setColor(linkHover > 0.4f ? withAlpha(ac, 220) : new Color(255, 255, 255, 45));
			g2d.draw(new RoundRectangle2D.Float(r.x + 0.5f, r.y + 0.5f, r.width - 1f, r.height - 1f, r.height,
					r.height));
			String lbl = p.linkLabels[i];
			// Label: light grey at rest, blending to the accent text colour on hover.
			g2d.setColor(blend(new Color(226, 226, 230), p.profile.accentText(), linkHover));
			// Adding ascent and subtracting descent before halving centres the glyph box
			// vertically in the pill. The tracked font's metrics keep the horizontal centring
			// right.
			g2d.drawString(lbl, r.x + (r.width - lfm.stringWidth(lbl)) / 2f,
					r.y + (r.height + lfm.getAscent() - lfm.getDescent()) / 2);
		}

		// --- Beta pill (beta builds, GHETTOSCAPE half only), right-aligned to
		//     x=566 on the link row. ---
		if (Constants.isBeta() && p.profile == ServerProfile.GHETTOSCAPE) {
			g2d.setFont(body(Font.BOLD, 12));
			FontMetrics bfm = g2d.getFontMetrics();
			String beta = "BETA";
			int pw = bfm.stringWidth(beta) + 22, ph = 24;
			int px = 566 - pw, py = 120;
			g2d.setColor(new Color(0, 0, 0, 175));
			g2d.fill(new RoundRectangle2D.Float(px, py, pw, ph, ph, ph));
			g2d.setStroke(new BasicStroke(1f));
			g2d.setColor(SYS_PURPLE);
			g2d.draw(new RoundRectangle2D.Float(px + 0.5f, py + 0.5f, pw - 1f, ph - 1f, ph, ph));
			g2d.drawString(beta, px + 11, py + 17);
		}

		// --- "N RUNNING" pill, below the link row. ---
		if (p.runNote != null) {
			g2d.setFont(body(Font.BOLD, 12));
			FontMetrics rfm = g2d.getFontMetrics();
			int pw = rfm.stringWidth(p.runNote) + 22, ph = 24;
			int px = p.linkRects[0].x, py = BAND_H + 56; // directly under the header link row
			g2d.setColor(new Color(0, 0, 0, 170));
			g2d.fill(new RoundRectangle2D.Float(px, py, pw, ph, ph, ph));
			g2d.setColor(p.profile.accentTop());
			g2d.drawString(p.runNote, px + 11, py + 17);
		}

		if (p.comingSoon) {
			// The launcher-controls column becomes a notice block: hazard-striped
			// bar + pulsing COMING SOON title + blurb. The stripes are slanted
			// parallelograms clipped to a slim rounded bar.
			Color sa = p.profile.accentTop();
			int bx = p.cx - 150, by = 532, bw = 300, bh = 8;
			Shape prev = g2d.getClip();
			g2d.clip(new RoundRectangle2D.Float(bx, by, bw, bh, 4, 4));
			// Stripes are 12-px parallelograms every 24 px, each slanting 8 px across the bar's
			// 8-px height. Starting 20 px early and running 20 px late leaves no gap at the
			// clipped ends.
			for (int sxStart = bx - 20; sxStart < bx + bw + 20; sxStart += 24) {
				g2d.setColor(withAlpha(sa, 200));
				g2d.fillPolygon(new int[] { sxStart, sxStart + 12, sxStart + 12 - 8, sxStart - 8 },
						new int[] { by, by, by + bh, by + bh }, 4);
			}
			// Restores the panel clip so the title and blurb are not cut to the stripe bar.
			g2d.setClip(prev);
			// Pulsing title: the panel accent breathing toward white.
			float pulse = (float) (0.5 + 0.5 * Math.sin(t * 1.4));
			g2d.setFont(tracked(display(34), 0.08f));
			FontMetrics csfm = g2d.getFontMetrics();
			String cs = "COMING SOON";
			float csx = p.cx - csfm.stringWidth(cs) / 2f;
			g2d.setColor(new Color(0, 0, 0, 160));
			g2d.drawString(cs, csx + 2, 584);
			g2d.setColor(blend(sa, Color.WHITE, 0.12f * pulse));
			g2d.drawString(cs, csx, 582);
			g2d.setFont(body(Font.BOLD, 13));
			FontMetrics bfm = g2d.getFontMetrics();
			String blurb = "The block opens soon. Pull up to the Discord.";
			g2d.setColor(new Color(235, 235, 240, 210));
			g2d.drawString(blurb, p.cx - bfm.stringWidth(blurb) / 2f, 608);
		} else {
			// --- Toggle pill (two fixed halves; the highlight pill slides between them) ---
			paintToggle(g2d, p);

			// --- Status line ---
			paintStatus(g2d, p);

			// --- Progress bar ---
			if (p.barVisible) {
				paintBar(g2d, p, t);
			}

			// --- Launch button ---
			if (p.btnVisible) {
				paintButton(g2d, p, t);
			}
		}
	}

	private void paintToggle(Graphics2D g2d, SidePanel p) {
		Rectangle tr = p.toggleRect;
		// A pill spanning half the toggle slides left -> right between the options.
		int halfW = tr.width / 2;
		float r = tr.height;
		int pad = 3;
		g2d.setColor(new Color(0, 0, 0, 165));
		g2d.fill(new RoundRectangle2D.Float(tr.x, tr.y, tr.width, tr.height, r, r));
		g2d.setColor(new Color(255, 255, 255, 28));
		g2d.setStroke(new BasicStroke(1f));
		g2d.draw(new RoundRectangle2D.Float(tr.x + 0.5f, tr.y + 0.5f, tr.width - 1f, tr.height - 1f, r, r));
		// Tint the hovered option if it isn't the selected one.
		if (p.toggleHoverIdx != -1 && p.toggleHoverIdx != p.toggleIndex) {
			int hx = p.toggleHoverIdx == 0 ? pad : halfW;
			g2d.setColor(new Color(255, 255, 255, 16));
			g2d.fill(new RoundRectangle2D.Float(tr.x + hx, tr.y + pad, halfW - pad, tr.height - pad * 2, r, r));
		}
		float pillW = halfW - pad;
		// togglePill 0 puts the pill at tr.x + 3 and 1 puts it at tr.x + 130, covering one half
		// minus the padding.
		float pillX = tr.x + pad + p.togglePill * (halfW - pad);
		g2d.setPaint(new GradientPaint(0, tr.y + pad, p.profile.accentTop(), 0, tr.y + tr.height - pad,
				p.profile.accentBottom()));
		g2d.fill(new RoundRectangle2D.Float(pillX, tr.y + pad, pillW, tr.height - pad * 2, r, r));
		g2d.setFont(body(Font.BOLD, 13));
		FontMetrics tf = g2d.getFontMetrics();
		// Each label blends toward the accent text colour as the pill passes under it.
		String[] opts = { "Update Server", "Download Cache" };
		for (int i = 0; i < 2; i++) {
			// Option 0 is fully accent-coloured at togglePill 0 and option 1 at togglePill 1; in
			// between both are partly blended.
			float o = i == 0 ? (1f - p.togglePill) : p.togglePill;
			Color base = new Color(210, 210, 214), ac = p.profile.accentText();
			g2d.setColor(blend(base, ac, o));
			float tx = tr.x + i * halfW + (halfW - tf.stringWidth(opts[i])) / 2f;
			int ty = tr.y + (tr.height + tf.getAscent() - tf.getDescent()) / 2;
			g2d.drawString(opts[i], tx, ty);
		}
	}

	private void paintStatus(Graphics2D g2d, SidePanel p) {
		g2d.setFont(body(Font.BOLD, 15));
		g2d.setColor(p.statusError ? new Color(0xff, 0x60, 0x60) : new Color(0xee, 0xee, 0xf2));
		FontMetrics fm = g2d.getFontMetrics();
		String s = p.statusText;
		g2d.drawString(s, p.cx - fm.stringWidth(s) / 2f, 566);
	}

	private void paintBar(Graphics2D g2d, SidePanel p, double t) {
		Rectangle bar = p.barRect;
		float r = bar.height;
		// Track
		g2d.setColor(new Color(255, 255, 255, 34));
		g2d.fill(new RoundRectangle2D.Float(bar.x, bar.y, bar.width, bar.height, r, r));
		// Example: barShown 50 on the 320-px bar gives fillW = 160. The value is capped at 100
		// percent.
		int fillW = (int) (bar.width * Math.min(100f, p.barShown) / 100f);
		// The fill is skipped until it is wider than the bar is tall (10 px, about 3.2%), so the
		// rounded ends never overlap. Zero or negative progress draws only the track.
		if (fillW > bar.height) {
			Color a1 = p.profile.accentTop(), a2 = p.profile.accentBottom();
			// Soft accent glow under the fill.
			g2d.setColor(withAlpha(a1, 55));
			g2d.fill(new RoundRectangle2D.Float(bar.x - 2, bar.y - 2, fillW + 4, bar.height + 4, r, r));
			g2d.setPaint(new GradientPaint(bar.x, 0, a1, bar.x + fillW, 0, a2));
			g2d.fill(new RoundRectangle2D.Float(bar.x, bar.y, fillW, bar.height, r, r));
			// Traveling shine, clipped to the fill.
			float sx = bar.x + (float) ((t * 160) % (fillW + 80)) - 40;
			g2d.setClip(new RoundRectangle2D.Float(bar.x, bar.y, fillW, bar.height, r, r));
			g2d.setPaint(
					new GradientPaint(sx - 20, 0, new Color(255, 255, 255, 0), sx, 0, new Color(255, 255, 255, 120), true));
			g2d.fill(new Rectangle2D.Float(sx - 20, bar.y, 40, bar.height));
			g2d.setClip(null);
		}
	}

	private void paintButton(Graphics2D g2d, SidePanel p, double t) {
		Rectangle br = p.btnRect;
		float r = 14;
		boolean enabled = p.btnEnabled;
		float hover = p.btnHover;
		Color a1 = p.profile.accentTop(), a2 = p.profile.accentBottom();

		float py = p.btnPressed ? 2f : 0f;
		float ly = br.y - (2f * hover - py); // hover lifts 2px; press sinks 2px below that
		// Glow sits slightly below the button; stacked offset translucent layers
		// approximate a soft falloff.
		if (enabled) {
			// Glow alpha runs 10-18 from the pulse plus up to 22 on hover, so 10-40 in total.
			int glow = (int) (10 + 8 * (0.5 + 0.5 * Math.sin(t * 2.2)) + 22 * hover);
			// The outermost layer (k = 3) is widest and faintest at glow / 3; each inner layer is
			// brighter.
			for (int k = 3; k >= 1; k--) {
				g2d.setColor(withAlpha(a1, glow / k));
				int grow = k * 3;
				g2d.fill(new RoundRectangle2D.Float(br.x - grow, ly - grow + 3, br.width + grow * 2,
						br.height + grow * 2, r + grow, r + grow));
			}
		}
		if (!enabled) {
			g2d.setColor(new Color(70, 70, 76, 180));
		} else if (p.btnPressed) {
			g2d.setPaint(new GradientPaint(br.x, ly, a1.darker(), br.x, ly + br.height, a2.darker()));
		} else {
			// highlight slides with hover: lighten the top stop
			Color top = blend(a1, a1.brighter(), hover);
			g2d.setPaint(new GradientPaint(br.x, ly, top, br.x, ly + br.height, a2));
		}
		g2d.fill(new RoundRectangle2D.Float(br.x, ly, br.width, br.height, r, r));
		// top sheen
		if (enabled) {
			g2d.setColor(new Color(255, 255, 255, 45));
			g2d.fill(new RoundRectangle2D.Float(br.x + 2, ly + 2, br.width - 4, br.height / 2f - 2, r, r));
		}
		g2d.setFont(tracked(display(24), 0.10f));
		g2d.setColor(enabled ? p.profile.accentText() : new Color(150, 150, 155));
		FontMetrics bf = g2d.getFontMetrics();
		String s = "LAUNCH";
		g2d.drawString(s, br.x + (br.width - bf.stringWidth(s)) / 2f,
				ly + (br.height + bf.getAscent() - bf.getDescent()) / 2);
	}

	/**
	 * Opens a URL in the default browser. Fire-and-forget, off the EDT, so a
	 * missing browser never stalls the UI - worst case the click does nothing.
	 */
	private static void openUrl(String url) {
		// Any failure is caught and logged, including a platform without Desktop browse support.
		new Thread(() -> {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				System.err.println("Could not open " + url + ": " + e.getMessage());
			}
		}, "open-url").start();
	}

	/** Exponential ease toward target; snaps when close enough. */
	private static float ease(float cur, float target, float rate) {
		// The step is a fixed fraction per paint, not per second, so easing speed follows the
		// frame rate. Example: cur 0, target 1, rate 0.14 gives 0.14, then 0.26, then 0.36. The
		// snap stops endless approach once within 0.002.
		float next = cur + (target - cur) * rate;
		return Math.abs(target - next) < 0.002f ? target : next;
	}

	/* ===================== Paint helpers ===================== */

	/** Same color with a new alpha. */
	private static Color withAlpha(Color c, int a) {
		// Clamps alpha to 0-255, so callers may pass computed values without range checks.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
	}

	/* ===================== Fonts: Anton for display text, Arial for UI ===================== */

	private static void loadFonts() {
		try (InputStream is = ApplicationFrame.class.getResourceAsStream("Anton-Regular.ttf")) {
			if (is != null) {
				ANTON_BASE = Font.createFont(Font.TRUETYPE_FONT, is);
				// Registered so the font is also available by name. If loading fails, ANTON_BASE
				// stays null and display() falls back.
				GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(ANTON_BASE);
			}
		} catch (Exception e) {
			System.err.println("Anton font unavailable, falling back: " + e.getMessage());
		}
	}

	/** Display font (heading, button label): plain Anton if loaded, else bold Arial Black. */
	private static Font display(int size) {
		return ANTON_BASE != null ? ANTON_BASE.deriveFont(Font.PLAIN, size) : new Font("Arial Black", Font.BOLD, size);
	}

	private static Font body(int style, int size) {
		return new Font("Arial", style, size);
	}

	private static Font tracked(Font f, float em) {
		Map<TextAttribute, Object> attrs = new HashMap<>();
		// Tracking is in ems: 0.08 adds 8% of the font size between characters.
		attrs.put(TextAttribute.TRACKING, em);
		return f.deriveFont(attrs);
	}

	/*
	 * ===================== Corner close X (fades in on hover) =====================
	 */

	private final Rectangle closeRect = new Rectangle(1154, 12, 32, 32);
	private boolean overClose = false;
	private float closeHover = 0f;

	private static void drawCentered(Graphics2D g, String text, Font font, Color color, int cx, int cy, float tracking) {
		g.setFont(tracked(font, tracking));
		g.setColor(color);
		g.drawString(text, cx - g.getFontMetrics().stringWidth(text) / 2f, cy);
	}

	/* ===================== Drag ===================== */

	private Point dragStart;
	private boolean dragging;

	/** Cover-fill pre-scaling so each paint does one drawImage at the clip. */
	private static BufferedImage prescaleCover(BufferedImage src, int pw, int ph) {
		// TYPE_INT_RGB drops any source alpha; the result is opaque.
		BufferedImage out = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Cover scale is the larger ratio, so both sides fill and the excess is centred and
		// cropped. Example: 1920 x 1080 into 674 x 631 gives s ≈ 0.584, drawn at 1122 x 631 from x
		// = -224.
		double s = Math.max(pw / (double) src.getWidth(), ph / (double) src.getHeight());
		int dw = (int) Math.ceil(src.getWidth() * s), dh = (int) Math.ceil(src.getHeight() * s);
		g.drawImage(src, (pw - dw) / 2, (ph - dh) / 2, dw, dh, null);
		g.dispose();
		return out;
	}

	/*
	 * ===================== Colors and resources =====================
	 */

	private static Color blend(Color a, Color b, float t) {
		t = Math.max(0, Math.min(1, t));
		// t is clamped to 0-1. The result is always opaque, because input alpha is dropped.
		return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
				(int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				(int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
	}

	private static BufferedImage loadImage(String name) throws IOException {
		try (InputStream is = ApplicationFrame.class.getResourceAsStream(name)) {
			// A missing or undecodable resource throws. createUI lets this abort for the art and
			// logos, and catches it only for the icon.
			if (is == null)
				throw new IOException("Resource not found: " + name);
			BufferedImage img = ImageIO.read(is);
			if (img == null)
				throw new IOException("Could not decode image: " + name);
			return img;
		}
	}
}
