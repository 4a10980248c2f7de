package solnotra.ui;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;

/**
 * Helpers for windows and colours.
 */
public class UIUtils {

	/**
	 * Rounds the corners of an undecorated window and gives it a content panel of that colour.
	 */
	public static JPanel roundFrame(Window window, int rounding, Color background) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(background);
		try {
			window.setShape(new RoundRectangle2D.Double(0, 0, window.getWidth(), window.getHeight(), rounding, rounding));
		} catch (Exception ignored) {
			// Shaped windows are not supported everywhere
		}
		return panel;
	}

	public static Color transformToGrayscaleColour(Color c) {
		int grey = (int) Math.round(0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
		return new Color(grey, grey, grey, c.getAlpha());
	}
}
