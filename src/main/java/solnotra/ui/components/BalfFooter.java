package solnotra.ui.components;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * JPanel with a footer.
 */
public class BalfFooter extends JPanel {

	private final JLabel label;
	private Color backgroundColour;
	private Color foregroundColour;
	private final Color orgBackgroundColour;
	private final Color orgForegroundColour;
	private boolean darkMode = false;
	private String statusText = "";

	/**
	 * @param text The message to show in the footer.
	 * @param background The background colour.
	 * @param foreground The foreground colour (for the text).
	 * @param rounding The rounding.
	 */
	public BalfFooter(final String text, Color background, Color foreground, int rounding, final JFrame frame) {
		this.rounding = rounding;
		this.backgroundColour = background;
		this.foregroundColour = foreground;
		// The original colours are kept so the footer can return to them when the theme is set
		// back to null.
		this.orgBackgroundColour = background;
		this.orgForegroundColour = foreground;
		this._frame = frame;

		// Focus changes clear the cache because the fill turns grey while the window is unfocused,
		// and the cache check alone would not notice that.
		if (this._frame != null) {
			this._frame.addWindowFocusListener(new WindowFocusListener() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					hasFocus = true;
					cachedBackground = null;
					_frame.repaint();
				}

				@Override
				public void windowLostFocus(WindowEvent e) {
					hasFocus = false;
					cachedBackground = null;
					_frame.repaint();
				}
			});
		}

		setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
		setLayout(new BorderLayout());
		setOpaque(false);
		setDoubleBuffered(true);

		this.label = new JLabel(text, SwingConstants.CENTER);
		this.label.setForeground(foreground);
		this.label.setOpaque(false);
		this.label.setBackground(new Color(255, 255, 255, 0));
		this.label.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.PLAIN, 12f));

		add(label, BorderLayout.CENTER);

		// Registering calls the listener at once, so darkMode is correct before the first paint.
		BalfLafManager.getInstance().addDarkModeListener(isDarkMode -> {
			darkMode = isDarkMode;
			label.setForeground(textColour());
			repaint();
		});

		// Called once during registration as well, so colours follow any theme already set.
		BalfLafManager.getInstance().addThemeChangeListener(() -> {
			if (BalfLafManager.getInstance().getTheme() == null) {
				this.backgroundColour = orgBackgroundColour;
				this.foregroundColour = orgForegroundColour;
			} else {
				this.backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
				this.foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();
			}

			label.setForeground(textColour());

			repaint();
		});
	}

	private int rounding;

	public void setRounding(int rounding) {
		this.rounding = rounding;
	}

	public void setText(String text) {
		label.setText(text);
	}

	/**
	 * Sets the status text displayed at the right of the footer,
	 * in a small monospaced font using the footer's foreground colour (the dark one in dark mode).
	 *
	 * @param text The status text to display, or null/empty to hide.
	 */
	public void setStatusText(String text) {
		this.statusText = text;
		repaint();
	}

	@Override
	public void setBackground(Color color) {
		this.backgroundColour = color;
		cachedBackground = null;

		if (label != null) {
		}
		repaint();
	}

	@Override
	public void setForeground(Color color) {
		this.foregroundColour = color;
		if (label != null) {
		}
		repaint();
	}

	/**
	 * Starts true so the footer is painted in its normal colour before any focus event arrives.
	 */
	boolean hasFocus = true;

	private BufferedImage cachedBackground;
	private int lastWidth = -1;
	private int lastHeight = -1;
	private int lastRounding = -1;
	private boolean lastDarkMode = false;
	private Color lastBackground = null;
	private final JFrame _frame;

	@Override
	protected void paintComponent(Graphics g) {
		final int w = getWidth();
		final int h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}

		// The corner radius is the rounding minus 10, capped at half the height; for example,
		// rounding 20 and height 30 give r = 10. A rounding under 10 gives a negative r.
		final int r = (int) Math.min(rounding - 10, h / 2.0);

		// In dark mode the manager's dark background replaces the footer or theme colour.
		Color fill = darkMode ? BalfLafManager.getInstance().getDarkColorBackground() : backgroundColour;

		// The colour check is skipped while lastBackground is null, so the first paint relies on
		// cachedBackground being null.
		boolean needsRepaint = cachedBackground == null
				|| w != lastWidth
				|| h != lastHeight
				|| r != lastRounding
				|| darkMode != lastDarkMode
				|| lastBackground != null && !fill.equals(lastBackground);

		if (needsRepaint) {
			// Use a BufferedImage to cache the background
			cachedBackground = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = cachedBackground.createGraphics();

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);



			//If the window loses focus, make the footer grey.
			if (!this.hasFocus && this._frame != null) {
				fill = UIUtils.transformToGrayscaleColour(fill);
			}

			g2.setColor(fill);

			// Square bottom-left area
			g2.fillRect(0, h / 2, w / 2, h / 2 - r);

			// Footer shape with rounded bottom corners
			final Path2D.Double path = new Path2D.Double();
			// Square top edge, with quadratic curves rounding only the two bottom corners by r.
			path.moveTo(0, 0);
			path.lineTo(w, 0);
			path.lineTo(w, h - r);
			path.quadTo(w, h, w - r, h);
			path.lineTo(r, h);
			path.quadTo(0, h, 0, h - r);
			path.closePath();

			g2.fill(path);
			g2.dispose();

			lastWidth = w;
			lastHeight = h;
			lastRounding = r;
			lastDarkMode = darkMode;
			// Stores the fill after greying, so a later focused paint sees a different colour and
			// rebuilds the cache.
			lastBackground = fill;
		}

		g.drawImage(cachedBackground, 0, 0, null);

		// Draw the status text at the right, vertically centred
		if (statusText != null && !statusText.isEmpty()) {
			Graphics2D g3 = (Graphics2D) g.create();
			g3.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
			g3.setColor(textColour());

			FontMetrics fm = g3.getFontMetrics();
			int textWidth = fm.stringWidth(statusText);
			// Right-aligned with a 10 px margin; text wider than the footer starts at a negative x
			// and is clipped.
			int x = w - textWidth - 10; // 10px from right edge
			// Puts the text's visual centre on the footer's vertical centre.
			int y = (h + fm.getAscent() - fm.getDescent()) / 2;

			g3.drawString(statusText, x, y);
			g3.dispose();
		}
	}

	/**
	 * The colour of the label and status text: the manager's dark foreground in dark mode, so it
	 * reads on the dark fill, else the footer's foreground colour.
	 */
	private Color textColour() {
		return darkMode ? BalfLafManager.getInstance().getDarkColorForeground() : foregroundColour;
	}
}
