package solnotra.ui.windows;

import solnotra.ui.UIUtils;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * An undecorated window, drawn with its own title bar (BalfTitleBar), with an icon, rounded
 * corners, full screen and maximise.
 */
public class BalfWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	private ImageIcon icon;
	private int rounding = 0;

	public BalfWindow(String title, int rounding) {
		super(title);
		setUndecorated(true);
		this.rounding = rounding;
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				UIUtils.setRoundedShape(BalfWindow.this, BalfWindow.this.rounding);
			}
		});
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public void setIcon(ImageIcon icon) {
		this.icon = icon;
		if (icon != null) {
			setIconImage(icon.getImage());
		}
	}

	public void setRounding(int rounding) {
		this.rounding = rounding;
		UIUtils.setRoundedShape(this, rounding);
	}

	public void goFullScreen() {
		GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(this);
	}

	/**
	 * Maximises the window (BalfTitleBar restores it); without a window manager that can, the
	 * window is sized to the usable screen area.
	 */
	public void maximiseAction() {
		setExtendedState(Frame.MAXIMIZED_BOTH);
		if (!Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
			setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		}
	}
}
