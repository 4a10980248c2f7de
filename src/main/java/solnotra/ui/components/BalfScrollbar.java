package solnotra.ui.components;

import javax.swing.JScrollPane;
import java.awt.Component;

/**
 * A scroll pane.
 */
public class BalfScrollbar extends JScrollPane {
	private static final long serialVersionUID = 1L;

	public BalfScrollbar(Component view) {
		super(view);
	}
}
