package solnotra.ui;

import java.awt.Color;

/**
 * The colours of a window theme.
 */
public class UITheme {
	private final Color background;
	private final Color foreground;
	private final Color menuItemBackground;
	private final Color menuItemForeground;

	public UITheme(Color background, Color foreground, Color menuItemBackground, Color menuItemForeground) {
		this.background = background;
		this.foreground = foreground;
		this.menuItemBackground = menuItemBackground;
		this.menuItemForeground = menuItemForeground;
	}

	public Color getBackground() {
		return background;
	}

	public Color getForeground() {
		return foreground;
	}

	public Color getMenuItemBackground() {
		return menuItemBackground;
	}

	public Color getMenuItemForeground() {
		return menuItemForeground;
	}
}
