package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import javax.swing.JButton;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A flat button with rounded corners. The JB style fills it with an accent colour and white text;
 * otherwise it takes its background, or the dark-mode colours of BalfLafManager while dark mode is
 * on, unless dark mode is disabled for this button.
 */
public class BalfButton extends JButton {
	private static final long serialVersionUID = 1L;

	private static final Color ACCENT = new Color(53, 116, 240);

	private int rounded;
	private boolean jbStyle = false;
	private boolean darkMode = true;
	private boolean hovered = false;

	public BalfButton(String text, int rounded) {
		super(text);
		this.rounded = rounded;
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				hovered = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hovered = false;
				repaint();
			}
		});
		BalfLafManager.getInstance().addDarkModeListener(on -> {
			if (darkMode && !jbStyle) {
				setForeground(on ? BalfLafManager.getInstance().getDarkColorForeground() : null);
			}
		});
	}

	public void useJBStyle(boolean jbStyle) {
		this.jbStyle = jbStyle;
		setForeground(jbStyle ? Color.WHITE : null);
		repaint();
	}

	public void disableDarkMode() {
		this.darkMode = false;
		repaint();
	}

	public void setRounded(int rounded) {
		this.rounded = rounded;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		BalfLafManager laf = BalfLafManager.getInstance();
		boolean dark = darkMode && laf.isDarkModeEnabled();
		Color fill = jbStyle ? ACCENT : dark ? laf.getDarkColorComponentBackground() : getBackground();
		if (getModel().isPressed()) {
			fill = fill.darker();
		} else if (hovered) {
			fill = fill.brighter();
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(fill);
		int arc = Math.min(rounded, getHeight());
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
		g2.dispose();
		super.paintComponent(g);
	}
}
