package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.types.ZPEBoolean;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * The built-in object AutoGUI: drives the mouse and keyboard of the display through
 * java.awt.Robot. move_mouse(x, y), click() (left button) and type(text), typed on a US layout.
 */
public class AutoGUIObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	/** Characters typed with shift, and the keys they are on. */
	private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
	private static final String UNSHIFTED = "`1234567890-=[]\\;',./";

	private transient Robot robot;

	public AutoGUIObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "AutoGUI");
		addNativeMethod("move_mouse", args -> {
			robot().mouseMove(ObjectArguments.integer(args, 0, "AutoGUI.move_mouse"), ObjectArguments.integer(args, 1, "AutoGUI.move_mouse"));
			return new ZPEBoolean(true);
		});
		addNativeMethod("click", args -> {
			robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			return new ZPEBoolean(true);
		});
		addNativeMethod("type", args -> {
			Robot r = robot();
			for (char c : ObjectArguments.text(args, 0, "AutoGUI.type").toCharArray()) {
				int s = SHIFTED.indexOf(c);
				boolean shift = s >= 0 || Character.isUpperCase(c);
				int key = KeyEvent.getExtendedKeyCodeForChar(s >= 0 ? UNSHIFTED.charAt(s) : c);
				try {
					if (shift) {
						r.keyPress(KeyEvent.VK_SHIFT);
					}
					r.keyPress(key);
					r.keyRelease(key);
				} catch (IllegalArgumentException e) {
					throw new ZPERuntimeException("AutoGUI.type: the character " + c + " cannot be typed.");
				} finally {
					if (shift) {
						r.keyRelease(KeyEvent.VK_SHIFT);
					}
				}
			}
			return new ZPEBoolean(true);
		});
	}

	private Robot robot() {
		if (robot == null) {
			try {
				robot = new Robot();
				robot.setAutoDelay(10);
			} catch (AWTException | SecurityException e) {
				throw new ZPERuntimeException("AutoGUI: there is no display to control. " + e.getMessage());
			}
		}
		return robot;
	}
}
