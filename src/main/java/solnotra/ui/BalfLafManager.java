/*
 * Holds the app-wide dark-mode flag, the current UITheme, five configurable dark-mode colours and
 * a lazily loaded shared font. Components get the one instance through getInstance and register
 * listeners. Each listener is told the current state at once, and again on every toggleDarkMode or
 * setTheme call. Changing a dark colour notifies no one, so components see it only when they next
 * read the getter, for example while painting.
 */
package solnotra.ui;

import solnotra.HelperFunctions;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

public class BalfLafManager extends UIManager.LookAndFeelInfo {

	private BalfLafManager() {
		// Passes a display name and a class-name string to LookAndFeelInfo; being private, it
		// leaves getInstance as the only way to get an instance.
		super("BalfLafManager", "balflaf");
	}

	boolean darkMode = false;

	private Color darkColorForeground = new Color(214, 216, 220);
	private Color darkColorBackground = new Color(43, 45, 48);
	private Color darkColorComponentBackground = new Color(60, 60, 60);
	private Color darkColorInputBackground = new Color(62, 62, 66);
	private Color darkColorMenuHoverBackground = new Color(120, 120, 120);

	static BalfLafManager instance;
	private UITheme theme = null;

	public static BalfLafManager getInstance() {
		if (instance == null) {
			instance = new BalfLafManager();
		}
		return instance;
	}

	public static interface DarkModeListener {
		public void onDarkModeChanged(boolean isDarkMode);
	}

	public static interface ThemeChangeListener {
		public void onThemeChanged();
	}

	private final List<DarkModeListener> darkModeListeners = new ArrayList<>();
	private final List<ThemeChangeListener> themeChangeListeners = new ArrayList<>();

	/**
	 * Calls the listener straight away with the current flag, so a component registering after a
	 * toggle still starts in the right mode.
	 */
	public void addDarkModeListener(DarkModeListener listener) {
		darkModeListeners.add(listener);
		listener.onDarkModeChanged(darkMode);
	}

	public void removeDarkModeListener(DarkModeListener listener) {
		darkModeListeners.remove(listener);
	}

	/**
	 * Stores the flag before notifying, so listeners calling isDarkModeEnabled see the new value;
	 * listeners run even when the value is unchanged.
	 */
	public void toggleDarkMode(boolean darkMode) {
		this.darkMode = darkMode;
		for (DarkModeListener listener : darkModeListeners) {
			listener.onDarkModeChanged(darkMode);
		}
	}

	/**
	 * Fires once on registration so the listener can read getTheme at once, which may still return
	 * null.
	 */
	public void addThemeChangeListener(ThemeChangeListener listener) {
		themeChangeListeners.add(listener);
		listener.onThemeChanged();
	}

	public void removeThemeChangeListener(ThemeChangeListener listener) {
		themeChangeListeners.remove(listener);
	}

	public void setTheme(UITheme theme) {
		this.theme = theme;

		for (ThemeChangeListener listener : themeChangeListeners) {
			listener.onThemeChanged();
		}
	}

	public UITheme getTheme() {
		return theme;
	}

	public void setDarkColorForeground(Color darkColorForeground) {
		this.darkColorForeground = darkColorForeground;
	}

	public void setDarkColorBackground(Color darkColorBackground) {
		this.darkColorBackground = darkColorBackground;
	}

	public void setDarkColorInputBackground(Color darkColorInputBackground) {
		this.darkColorInputBackground = darkColorInputBackground;
	}

	public void setDarkColorComponentBackground(Color darkColorComponentBackground) {
		this.darkColorComponentBackground = darkColorComponentBackground;
	}

	public void setDarkColorMenuHoverBackground(Color darkColorMenuHoverBackground) {
		this.darkColorMenuHoverBackground = darkColorMenuHoverBackground;
	}

	public Color getDarkColorForeground() {
		return darkColorForeground;
	}

	public Color getDarkColorBackground() {
		return darkColorBackground;
	}

	public Color getDarkColorInputBackground() {
		return darkColorInputBackground;
	}

	public Color getDarkColorComponentBackground() {
		return darkColorComponentBackground;
	}

	public Color getDarkColorMenuHoverBackground() {
		return darkColorMenuHoverBackground;
	}

	public boolean isDarkModeEnabled() {
		return this.darkMode;
	}

	/**
	 * Shared by all callers once set; getBalfLafFont fills it on first use.
	 */
	static Font balfLafFont;

	/**
	 * Gets the font to use with BalfLaf.
	 */
	public static Font getBalfLafFont() {
		if (balfLafFont != null) {
			return balfLafFont;
		}

		// Outside macOS it tries the jar font, then the system user font, then
		// getBestAvailableFont. On macOS it tries the system display font before that last
		// fallback. Every path gives size 14, and callers derive other sizes from it.
		if (!HelperFunctions.isMac()) {
			try {
				balfLafFont = HelperFunctions.loadFontFromJar("/files/InstrumentSans.ttf", 14.0f);
			} catch (Exception e) {
				try {
					balfLafFont = HelperFunctions.getSystemUserFont(14);
				} catch (Exception ex) {
					balfLafFont = new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14);
				}
			}
		} else {
			try {
				balfLafFont = HelperFunctions.getSystemDisplayFont(14);
			} catch (Exception ex) {
				balfLafFont = new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14);
			}
		}

		return balfLafFont;
	}
}
