package solnotra.ui.components;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * A borderless scroll pane with slim scroll bars: a rounded grey thumb on the view's background
 * and no arrow buttons.
 */
public class BalfScrollbar extends JScrollPane {
	private static final long serialVersionUID = 1L;

	public BalfScrollbar(Component view) {
		super(view);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		getVerticalScrollBar().setUI(new SlimUI());
		getHorizontalScrollBar().setUI(new SlimUI());
		getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
		getHorizontalScrollBar().setPreferredSize(new Dimension(10, 10));
		getVerticalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Paints the track in the colour of the viewed component and the thumb as a rounded bar.
	 */
	private class SlimUI extends BasicScrollBarUI {
		@Override
		protected JButton createDecreaseButton(int orientation) {
			return noButton();
		}

		@Override
		protected JButton createIncreaseButton(int orientation) {
			return noButton();
		}

		private JButton noButton() {
			JButton b = new JButton();
			b.setPreferredSize(new Dimension(0, 0));
			return b;
		}

		@Override
		protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
			Component view = getViewport().getView();
			g.setColor(view != null ? view.getBackground() : c.getBackground());
			g.fillRect(r.x, r.y, r.width, r.height);
		}

		@Override
		protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
			if (r.isEmpty()) {
				return;
			}
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(new Color(128, 128, 128, isDragging ? 200 : 140));
			g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 6, 6);
			g2.dispose();
		}
	}
}
