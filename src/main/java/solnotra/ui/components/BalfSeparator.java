package solnotra.ui.components;

import javax.swing.JComponent;
import java.awt.Dimension;

/**
 * Transparent space of a fixed size between components.
 */
public class BalfSeparator extends JComponent {
	private static final long serialVersionUID = 1L;

	public BalfSeparator(int width, int height) {
		Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		setOpaque(false);
	}
}
