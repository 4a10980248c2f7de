package solnotra.ui.windows;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

/**
 * A window with an icon, rounded corners, full screen and maximise.
 */
public class BalfWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	private ImageIcon icon;
	private int rounding = 0;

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
	}

	public void goFullScreen() {
		GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(this);
	}

	public void maximiseAction() {
		setExtendedState(getExtendedState() == Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
	}
}
