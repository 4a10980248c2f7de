package solnotra.zpe.gui;

import javax.swing.JFrame;

/**
 * The quickfire command window: one line of input that runs what is typed.
 */
public class CommandWindow extends JFrame {
	private static final long serialVersionUID = 1L;
}
