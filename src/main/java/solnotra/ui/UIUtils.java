package solnotra.ui;

import solnotra.ui.windows.BalfWindow;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

/**
 * Helpers for windows and colours.
 */
public class UIUtils {

	/**
	 * Rounds the corners of an undecorated window, now and whenever it is resized, and returns a
	 * content panel of the given colour.
	 */
	public static JPanel roundFrame(Window window, int rounding, Color background) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(background);
		if (window instanceof BalfWindow w) {
			// It keeps its own rounding, which its title bar changes when maximising
			w.setRounding(rounding);
			return panel;
		}
		window.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				setRoundedShape(window, rounding);
			}
		});
		setRoundedShape(window, rounding);
		return panel;
	}

	/**
	 * Gives the window rounded corners of the given arc, or its plain shape for an arc of 0 or an
	 * empty window. Windows that cannot take a shape (decorated or full screen ones, or where the
	 * platform lacks shaped windows) keep theirs.
	 */
	public static void setRoundedShape(Window window, int rounding) {
		try {
			if (rounding <= 0 || window.getWidth() == 0 || window.getHeight() == 0) {
				window.setShape(null);
			} else {
				window.setShape(new RoundRectangle2D.Double(0, 0, window.getWidth(), window.getHeight(), rounding, rounding));
			}
		} catch (RuntimeException ignored) {
			// Shaped windows are not supported everywhere
		}
	}

	public static Color transformToGrayscaleColour(Color c) {
		int grey = (int) Math.round(0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
		return new Color(grey, grey, grey, c.getAlpha());
	}
}
