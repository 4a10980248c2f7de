package solnotra.zpe.editor;

/**
 * The editor window.
 */
public class ZPEEditor {
	public static void StartEditor() {
	}

	public static void StartEditor(String path) {
	}
}
