/*
 * A rounded text field with a cached background, a grey placeholder and magnifier while empty and
 * unfocused, its own blinking caret, and a popup of suggestions. Each document change runs
 * showSuggestions, which filters the stored SearchSuggestion entries by case-insensitive
 * substring, fills the inner SuggestionList and preselects row 0. Arrow keys move that selection.
 * Enter or a click sends the selected display text to the suggestion listeners, and Enter with
 * nothing selected sends the raw text to the key-press listeners. Dark mode from BalfLafManager
 * switches the fill, text and list colours.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

public class BalfSearchBox extends JTextField {

	private boolean darkMode = false;

	JPopupMenu suggestionPopup = new JPopupMenu();
	SuggestionList suggestionList = new SuggestionList();

	/**
	 * Every entry considered for matching; changes take effect on the next text edit, since only
	 * showSuggestions reads this list.
	 */
	ArrayList<SearchSuggestion> suggestions = new ArrayList<>();

	String searchText = "Search...";

	/**
	 * Corner arc in pixels; -1 makes the arcs equal the full width and height, giving fully
	 * rounded ends.
	 */
	int arc;

	int borderWidth = 0;
	Color borderColor = null;
	/**
	 * Flipped by caretTimer; the custom caret is drawn only while this is true and the field owns
	 * focus.
	 */
	private boolean showCaret = true;

	private Timer caretTimer;

	private final List<SearchSuggestedClickListener> suggestionListeners = new ArrayList<>();
	private final List<KeyPressListener> keyPressListeners = new ArrayList<>();

	public BalfSearchBox(int arc) {
		this.arc = arc;
		setup();
	}

	public BalfSearchBox(String defaultText, int arc) {
		this.searchText = defaultText;
		this.arc = arc;
		setup();
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	private void setup() {
		setMaximumSize(new Dimension(190, 25));
		setPreferredSize(new Dimension(190, 35));

		setBorder(new EmptyBorder(16, 3, 16, 3));
		setForeground(Color.BLACK);
		setOpaque(false);
		// The native caret paints nothing, so the only visible caret is the one paintComponent
		// draws.
		setCaret(new HiddenCaret());

		BalfLafManager.getInstance().addDarkModeListener((darkMode) -> {
			this.darkMode = darkMode;
			if (this.darkMode) {
				this.setForeground(Color.WHITE);
			}
			else {
				this.setForeground(Color.BLACK);
			}
		});

		// Blinks every 500 ms, and only while the field has focus; focusLost stops it and leaves
		// the caret hidden.
		caretTimer = new Timer(500, e -> {
			showCaret = !showCaret;
			repaint();
		});

		this.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				caretTimer.start();
			}

			@Override
			public void focusLost(FocusEvent e) {
				caretTimer.stop();
				showCaret = false;
				repaint();
			}
		});

		setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14f));

		if (this.darkMode) {
			this.setForeground(Color.WHITE);
		}
		else {
			this.setForeground(Color.BLACK);
		}

		suggestionPopup.setBorder(new EmptyBorder(0, 0, 0, 0));
		BalfScrollbar scrollBar = new BalfScrollbar(suggestionList);

		suggestionList.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollBar.setBorder(new EmptyBorder(0, 0, 0, 0));

		scrollBar.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		suggestionPopup.add(scrollBar);
		// Keeps keyboard focus in the field while the popup shows, so typing still reaches it.
		suggestionPopup.setFocusable(false);

		// Every change to the text, including clearing it, reruns the match and, when nothing fits,
		// empties the list and hides the popup, so Enter passes the typed text on.
		this.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				showSuggestions();
			}

			public void removeUpdate(DocumentEvent e) {
				showSuggestions();
			}

			public void changedUpdate(DocumentEvent e) {

				showSuggestions();
			}
		});

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				repaint();
			}
		});

		suggestionList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {

				// Listeners get the row's display text, not its match key.
				String selectedValue = suggestionList.getSelectedValue();
				if (selectedValue != null) {
					for (SearchSuggestedClickListener listener : suggestionListeners) {
						listener.onSearchSuggestionClicked(selectedValue);
					}

					suggestionPopup.setVisible(false);
				}
			}
		});


		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);

				if (suggestionList != null) {
					// Down advances while the next index is below the suggestion count, and Up
					// stops at index 0, so the selection never wraps.
					int cur = suggestionList.getSelectedIndex();

					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						if (cur + 1 < suggestions.size()) {
							suggestionList.setSelectedIndex(cur + 1);
						}
					} else if (e.getKeyCode() == KeyEvent.VK_UP) {
						if (cur - 1 > -1) {
							suggestionList.setSelectedIndex(cur - 1);
						}
					} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						// Since showSuggestions selects row 0 whenever it shows matches, Enter
						// takes the first match unless the arrows moved the selection.
						if (suggestionList.getSelectedIndex() != -1) {
							for (SearchSuggestedClickListener listener : suggestionListeners) {
								listener.onSearchSuggestionClicked(suggestionList.getSelectedValue());
							}
						} else {
							// With no selection, for example after the list was emptied because
							// nothing matched, the typed text goes to the key-press listeners.
							for (KeyPressListener listener : keyPressListeners) {
								listener.onKeyPress(getText());
							}
						}
					}
				}
			}
		});
	}

	public void addSuggestion(SearchSuggestion suggestion) {
		suggestions.add(suggestion);
	}

	public void deleteSuggestion(SearchSuggestion suggestion) {
		suggestions.remove(suggestion);
	}

	public void deleteAllSuggestions() {
		suggestions.clear();
	}

	/**
	 * The cache checks do not include border settings, so clearing the cache here forces a redraw
	 * with the new border.
	 */
	public void addBorder(int thickness, Color color) {
		borderWidth = thickness;
		borderColor = color;
		cache = null;

		repaint();
	}

	private BufferedImage cache;
	private int lastWidth = -1;
	private int lastHeight = -1;
	private boolean lastDarkMode = false;
	/**
	 * Starts at -2 because -1 is a real arc value, meaning fully rounded.
	 */
	private int lastArc = -2;

	/**
	 * With size 14 the radius is 5, so the circle is 10 px across from (x, y), and the 4 px handle
	 * runs from (x+9, y+9) to (x+13, y+13).
	 */
	private void drawSearchIcon(Graphics2D g2, int x, int y, int size) {
		g2.setStroke(new BasicStroke(2f));
		g2.setColor(new Color(150, 150, 150));

		// Circle
		int radius = size / 2 - 2;
		g2.drawOval(x, y, radius * 2, radius * 2);

		// Handle
		int handleLength = size / 2 - 3;
		int cx = x + radius + 4;
		int cy = y + radius + 4;

		g2.drawLine(cx, cy,
				cx + handleLength,
				cy + handleLength);
	}


	@Override
	public void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		// The background image is rebuilt only when the size, dark mode or arc changes, or after
		// addBorder cleared it; the placeholder and caret are drawn fresh on every paint.
		boolean needsRepaint = cache == null
				|| width != lastWidth
				|| height != lastHeight
				|| darkMode != lastDarkMode
				|| arc != lastArc;

		if (needsRepaint) {

			cache = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = cache.createGraphics();

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);

			int arcWidth;
			int arcHeight;

			// For example, a 190 by 35 field with arc -1 gets arcs of 190 and 35, so each end is a
			// semicircle.
			if (arc == -1) {
				arcWidth = width;
				arcHeight = height;
			} else {
				arcWidth = arc;
				arcHeight = arc;
			}

			// Keeps the fill and stroke inside the image: a 2 px border gives inset 2, so the fill
			// starts at (2, 2) and is width-4 by height-4.
			int inset = borderWidth / 2 + 1;

			g2.setColor(
					darkMode
							? BalfLafManager.getInstance().getDarkColorInputBackground()
							: Color.WHITE
			);

			g2.fillRoundRect(
					inset,
					inset,
					width - inset * 2,
					height - inset * 2,
					arcWidth,
					arcHeight
			);

			// Draw border

			if (borderWidth > 0) {
				g2.setColor(borderColor);
				g2.setStroke(new BasicStroke(borderWidth));

				// Also taking borderWidth off the size keeps the stroke, which is centred on the
				// path, from being clipped at the right and bottom edges.
				g2.drawRoundRect(
						inset,
						inset,
						width - borderWidth - inset * 2,
						height - borderWidth - inset * 2,
						arcWidth,
						arcHeight
				);
			}

			g2.dispose();

			lastWidth = width;
			lastHeight = height;
			lastDarkMode = darkMode;
			lastArc = arc;
		}

		// Draw cached background
		g.drawImage(cache, 0, 0, null);

		// ----- Draw placeholder / text (NOT cached) -----
		Graphics2D g2 = (Graphics2D) g.create();

		// 1️⃣ Search icon + placeholder (only when empty AND not focused)
		if (getText().isEmpty() && !hasFocus() && !isFocusOwner()) {

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(new Color(150, 150, 150));
			// Same family and size as the field's font but plain style, so the placeholder looks
			// lighter than the bold typed text.
			g2.setFont(new Font(getFont().getName(), Font.PLAIN, getFont().getSize()));

			int x = 27;
			// Centres the 14 px icon vertically, so at height 35 it starts at y 10, and the
			// placeholder begins at x 27, just right of it.
			drawSearchIcon(g2, 5, (getHeight() - 14) / 2, 14);

			FontMetrics fm = g2.getFontMetrics();
			// Half the spare height plus the ascent puts the text line's full height in the middle
			// of the field.
			int textY = (height - fm.getHeight()) / 2 + fm.getAscent();
			g2.drawString(searchText, x, textY);
		}

		// 2️⃣ Custom caret
		if (isFocusOwner() && showCaret) {
			try {
				g2.setColor(darkMode ? Color.WHITE : Color.BLACK);

				// Only the left edge and height of the caret position's rectangle are used, giving
				// a 1 px bar.
				Shape caretShape = modelToView2D(getCaretPosition());

				if (caretShape != null) {
					Rectangle2D caretRect = caretShape.getBounds2D();

					g2.fillRect(
							(int) caretRect.getX(),
							(int) caretRect.getY(),
							1,
							(int) caretRect.getHeight()
					);
				}

			} catch (BadLocationException ignored) {}
		}

		g2.dispose();

		// Runs last so the typed text lands over the cached background; the field is not opaque,
		// so the superclass does not paint over that background.
		super.paintComponent(g); // draws editable text
	}

	/**
	 * Text layout uses these fixed 10 px side insets and no vertical inset, not the insets of the
	 * border set in setup.
	 */
	@Override
	public Insets getInsets() {
		return new Insets(0, 10, 0, 10);
	}


	private void showSuggestions() {
		String input = getText().trim().toLowerCase();
		// Blank or whitespace-only input empties the list and hides the popup, leaving no
		// selection for Enter.
		if (input.isEmpty()) {
			suggestionList.setListData(new String[0]);
			suggestionPopup.setVisible(false);
			return;
		}

		ArrayList<String> matches = new ArrayList<>();
		for (SearchSuggestion suggestion : suggestions) {
			if (suggestion.suggestion.toLowerCase().contains(input)) {
				matches.add(suggestion.displayText);
			}
		}

		if (matches.isEmpty()) {
			suggestionList.setListData(new String[0]);
			suggestionPopup.setVisible(false);
			return;
		}

		suggestionList.setListData(matches.toArray(new String[0]));

		try {
			// Throws IllegalComponentStateException when the field is not on screen; the catch
			// then skips showing the popup, though the list data has already been replaced.
			getLocationOnScreen();
			Rectangle cellBounds = suggestionList.getCellBounds(0, 0);
			int height = (cellBounds != null) ? cellBounds.height : -1;

			// Below ten matches, the height is one cell per match, so three 20 px rows give 60 px;
			// ten or more get a fixed 200 px and scroll.
			if (matches.size() < 10) {
				suggestionPopup.setPopupSize(getWidth() + 100, (matches.size() * height));
			} else {
				suggestionPopup.setPopupSize(getWidth() + 100, 200);
			}
			// The popup is 100 px wider than the field and shifted 100 px left, so its right edge
			// lines up with the field's.
			suggestionPopup.show(this, -100, getHeight());
			suggestionList.setSelectedIndex(0);
		} catch (IllegalComponentStateException ignored) {}
	}

	public static class SearchSuggestion {

		public String suggestion;
		public String displayText;

		public SearchSuggestion(String suggestion, String displayText) {
			this.suggestion = suggestion;
			this.displayText = displayText;
		}
	}

	public interface SearchSuggestedClickListener {
		void onSearchSuggestionClicked(String suggestion);
	}

	public interface KeyPressListener {
		void onKeyPress(String text);
	}

	public void addSearchSuggestionListener(SearchSuggestedClickListener listener) {
		suggestionListeners.add(listener);
	}

	public void addKeyPressListener(KeyPressListener listener) {
		keyPressListeners.add(listener);
	}

	public void removeSearchSuggestionListener(SearchSuggestedClickListener listener) {
		suggestionListeners.remove(listener);
	}

	public void removeKeyPressListener(KeyPressListener listener) {
		keyPressListeners.remove(listener);
	}

	public class SuggestionList extends JList<String> {
		/**
		 * Separate from the outer field's flag and kept current by this list's own dark-mode
		 * listener.
		 */
		boolean darkMode = false;

		public SuggestionList() {
			this.setOpaque(false);
			this.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
				JLabel label = new JLabel(value);
				label.setOpaque(true);

				if (darkMode) {
					label.setBackground(isSelected ? new Color(60, 60, 80) : new Color(40, 40, 40));
					label.setForeground(Color.WHITE);
				} else {
					label.setBackground(isSelected ? new Color(220, 220, 255) : Color.WHITE);
					label.setForeground(Color.BLACK);
				}
				return label;
			});

			BalfLafManager.getInstance().addDarkModeListener((darkMode) -> {
				this.darkMode = darkMode;
				if (this.darkMode) {
					this.setForeground(Color.WHITE);
				}
				else {
					this.setForeground(Color.BLACK);
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g.create();

			// The list is not opaque, so this fill gives it a background before the superclass
			// paints the opaque cell labels.
			if (darkMode) {
				g2d.setColor(new Color(40, 40, 40));
			} else {
				g2d.setColor(Color.WHITE);
			}
			g2d.fillRect(0, 0, this.getWidth(), this.getHeight());

			g2d.dispose();
			super.paintComponent(g);
		}
	}

	private static class HiddenCaret extends DefaultCaret {
		@Override
		public void paint(Graphics g) {
			// Intentionally blank — hides native caret
		}
	}
}
