package solnotra.ui.components;

import javax.swing.JButton;

/**
 * A button with rounded corners, a plain style and a dark-mode switch.
 */
public class BalfButton extends JButton {
	private static final long serialVersionUID = 1L;

	private int rounded;
	private boolean jbStyle = false;
	private boolean darkMode = true;

	public BalfButton(String text, int rounded) {
		super(text);
		this.rounded = rounded;
	}

	public void useJBStyle(boolean jbStyle) {
		this.jbStyle = jbStyle;
	}

	public void disableDarkMode() {
		this.darkMode = false;
	}

	public void setRounded(int rounded) {
		this.rounded = rounded;
	}
}
