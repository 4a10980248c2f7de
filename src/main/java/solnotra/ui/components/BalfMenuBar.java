/*
 * Builds a custom-painted Swing menu bar whose menus, items, checkbox items and separators all
 * read colours, the dark-mode flag, the hover colour and an optional left pane colour from one
 * shared BalfMenuBar passed to each of their constructors. The bar keeps its constructor colours
 * so the dark-mode and theme listeners it registers with BalfLafManager can switch between themed
 * and original palettes. Each child paints its own background, text, chevron, tick or accelerator
 * from those shared fields at paint time, so a colour change shows up on the next repaint. Once
 * attached to a title bar, window focus changes toggle a flag that greys the bar background while
 * the window is unfocused. toJMenuBar mirrors the custom tree into stock Swing menus and stores
 * each mirror in a link field, so later text, icon and child changes on the custom objects are
 * forwarded to it.
 */
package solnotra.ui.components;

import solnotra.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.UIUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 *
 * A versatile menu bar component that provides customizable menu systems with
 * support for submenus, checkbox menu items, separators, and search
 * functionality.
 *
 * <p>BalfMenuBar helps developers create consistent, theme-aware menu systems
 * that automatically adapt to different look and feel implementations and
 * provide enhanced functionality beyond the standard {@code JMenuBar}.</p>
 *
 * <p>Key features include:</p>
 * <ul>
 * <li>Automatic theme integration with dark/light mode support</li>
 * <li>Nested submenu support through the {@code BalfMenuBar.Menu} class</li>
 * <li>Consistent icon spacing via the {@code EmptyIcon} class</li>
 * <li>Visual separators for menu grouping through
 * {@code BalfMenuBar.Separator}</li>
 * <li>Integrated search box via the {@code addSearchBox()} method</li>
 * <li>Support for checkbox menu items using
 * {@code BalfMenuBar.CheckBoxMenuItem}</li>
 * <li>Customizable color schemes for both standard and menu item
 * areas</li>
 * </ul>
 *
 * <p><strong>Theme Management:</strong> The component automatically responds to
 * system theme changes through {@code BalfLafManager} listeners. In dark mode,
 * colors are dynamically adjusted.</p>
 *
 * <p><strong>Usage Example:</strong></p>
 * <pre>{@code
 * // Create a menu bar with custom colours
 * BalfMenuBar menuBar = new BalfMenuBar(
 * Color.WHITE,
 * Color.BLACK
 * );
 * <p>
 * // Add a menu with items
 * BalfMenuBar.Menu fileMenu = new BalfMenuBar.Menu(menuBar);
 * fileMenu.setText("File");
 * <p>
 * BalfMenuBar.MenuItem exitItem = new BalfMenuBar.MenuItem("Exit", menuBar);
 * fileMenu.add(exitItem);
 * <p>
 * menuBar.add(fileMenu);
 * <p>
 * // Add a convenient search box
 * BalfSearchBox searchBox = menuBar.addSearchBox();
 * }</pre>
 *
 * <p>This component automatically handles dark mode changes by updating colors.
 * Colors can also be set manually through the various color setting
 * methods.</p>
 *
 * @see Menu
 * @see MenuItem
 * @see CheckBoxMenuItem
 * @see Separator
 * @see BalfSearchBox
 */
public class BalfMenuBar extends JMenuBar {

    /**
     * Current colours of the bar and of popup entries. Child components read these package-private
     * fields directly in their paint methods rather than copying them, so an assignment here
     * reaches every child on its next repaint.
     */
    Color backgroundColor;
    Color foregroundColor;
    Color menuItemBackgroundColor;
    Color menuItemForegroundColor;

    /**
     * Colours as passed to the constructor. Disabling dark mode and clearing the theme restore
     * from these, so they must never follow theme changes.
     */
    final Color orgBackgroundColor;
    final Color orgForegroundColor;
    final Color orgMenuItemBackgroundColor;
    final Color orgMenuItemForegroundColor;

    /**
     * Assigned only by addSearchBox; null until that is called.
     */
    BalfSearchBox searchBox;

    /**
     * Fill for a hovered popup entry when dark mode is off; derived once in the constructor from
     * the menu item background and not recomputed when that background changes later.
     */
    Color hoverColor;

    /**
     * Colour of the 32-pixel strip painted at the left of popup entries. While null, no strip is
     * drawn and entry text starts at x=10. orgPaneColour holds the value last given to
     * setPaneColour so that clearing the theme can restore it.
     */
    Color paneColour = null;
    Color orgPaneColour;

    /**
     * Non-null only after attachTitleBar; it enables double-click maximising and the greyscale
     * rendering while the window is unfocused.
     */
    private BalfTitleBar titleBar;

    private Insets orgInsets;

    /**
     * Written by the window focus listener from attachTitleBar; paintComponent reads it only when
     * a title bar is attached.
     */
    boolean hasFocus;

    /**
     * Shared by every Menu and MenuItem through setBorder. Because it is static, the non-Mac
     * reassignment in the constructor affects all menus and items built afterwards, including
     * those of other bars.
     */
    static EmptyBorder borderStyle = new EmptyBorder(5, 0, 5, 7);

    /**
     * UIManager.put changes application-wide defaults, so constructing any BalfMenuBar alters
     * popup and menu item defaults for every Swing menu created after this point.
     */
    public BalfMenuBar(Color backgroundColor, Color foregroundColor) {
        UIManager.put("PopupMenu.opacity", false);
        if (!HelperFunctions.isMac()) {
        UIManager.put("Menu.font", new Font("SF Pro Text", Font.PLAIN, 14));
        UIManager.put("MenuItem.font", new Font("SF Pro Text", Font.PLAIN, 14));
        UIManager.put("MenuItem.margin", new Insets(6, 20, 6, 20));
        UIManager.put("MenuItem.selectionBackground", new Color(80, 120, 160));
        UIManager.put("MenuItem.selectionForeground", Color.WHITE);
        UIManager.put("MenuItem.acceleratorFont", new Font("SF Pro Text", Font.PLAIN, 13));
        }

        UIManager.put("MenuItem.forceDoubleBuffering", true);
        UIManager.put("PopupMenu.forceDoubleBuffering", true);

        if (!HelperFunctions.isMac()) {
            borderStyle = new EmptyBorder(3, 0, 3, 7);
        }

        // The bar's font is a bold 14pt derivation of the look-and-feel font. Menu and MenuItem
        // copy it in setup, then replace it with a plain 12pt font when not on Mac.
        setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14));
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        // Menu items start with the same colours as the bar; setMenuItemBackground and
        // setMenuItemForeground can make them diverge later.
        this.menuItemBackgroundColor = backgroundColor;
        this.menuItemForegroundColor = foregroundColor;
        this.orgBackgroundColor = backgroundColor;
        this.orgForegroundColor = foregroundColor;
        this.orgMenuItemBackgroundColor = menuItemBackgroundColor;
        this.orgMenuItemForegroundColor = menuItemForegroundColor;
        // Read before the empty border below is installed, so it holds the look-and-feel insets.
        this.orgInsets = getInsets();
        hoverColor = menuItemBackgroundColor.brighter().brighter();

        if (hoverColor.equals(menuItemBackgroundColor)) {
            hoverColor = menuItemBackgroundColor.darker().darker();
        }

        // A double click on the bar's own area asks the title bar to maximise the window. Before
        // attachTitleBar is called, titleBar is null and the click does nothing.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                if (e.getClickCount() == 2) {
                    if (titleBar != null) {
                        titleBar.activateMaximise();
                    }
                }
            }
        });

        setBorder(new EmptyBorder(0, 0, 0, 0));
        setDoubleBuffered(true);

        // Dark mode changes only the stored foregrounds. Backgrounds are swapped at paint time by
        // checking the darkMode flag instead.
        BalfLafManager.getInstance().addDarkModeListener(enabled -> {
            if (enabled) {
                enableDarkMode();
            } else {
                disableDarkMode();
            }
            repaint();
        });

        // With no theme set, the constructor colours and the saved pane colour come back.
        // Otherwise the theme's colours apply and the pane gets a brighter shade of the theme
        // background. setBackground and setForeground both go through setColours, so the bar's
        // direct children are recoloured too.
        BalfLafManager.getInstance().addThemeChangeListener(() -> {
            UITheme theme = BalfLafManager.getInstance().getTheme();
            if (theme == null) {
                setBackground(orgBackgroundColor);
                setForeground(orgForegroundColor);
                setMenuItemBackground(orgMenuItemBackgroundColor);
                setMenuItemForeground(orgMenuItemForegroundColor);
                paneColour = orgPaneColour;
            } else {
                setBackground(theme.getBackground());
                setForeground(theme.getForeground());
                setMenuItemBackground(theme.getMenuItemBackground());
                setMenuItemForeground(theme.getMenuItemForeground());
                paneColour = theme.getBackground().brighter();
            }
        });

    }

    /**
     * Sets the colour of the "pane" drawn on the far left of the menu items.
     *
     * @param c The colour of the pane.
     */
    public void setPaneColour(Color c) {
        // Stored twice so that clearing a theme later returns to this value instead of the
        // theme-derived pane colour.
        paneColour = c;
        orgPaneColour = c;
    }

    /**
     * Builds a stock JMenu recursively from a custom Menu and stores each mirror in the matching
     * link field. CheckBoxMenuItem extends MenuItem, so it must be tested first or it would be
     * mirrored as a plain JMenuItem. Action listeners are copied as they stand at conversion time.
     * Components of any other type are dropped.
     */
    private JMenu convertCustomMenuToJMenu(Menu customMenu) {
        JMenu jMenu = new JMenu(customMenu.getText());
        jMenu.setMnemonic(customMenu.getMnemonic());
        customMenu.link = jMenu;

        for (Component comp : customMenu.getMenuComponents()) {
            if (comp instanceof Menu) {
                jMenu.add(convertCustomMenuToJMenu((Menu) comp));
            } else if (comp instanceof CheckBoxMenuItem) {
                CheckBoxMenuItem customCheck = (CheckBoxMenuItem) comp;
                JCheckBoxMenuItem jCheck = new JCheckBoxMenuItem(customCheck.getText(), customCheck.isSelected());
                customCheck.link = jCheck;
                jCheck.setAccelerator(customCheck.getAccelerator());
                for (ActionListener al : customCheck.getActionListeners()) {
                    jCheck.addActionListener(al);
                }
                // Keeps the custom item's own selected flag in step whenever the stock checkbox is
                // toggled, so both show the same state.
                jCheck.addActionListener(e -> customCheck.setSelected(jCheck.isSelected()));
                jMenu.add(jCheck);
            } else if (comp instanceof MenuItem) {
                MenuItem customItem = (MenuItem) comp;
                JMenuItem jItem = new JMenuItem(customItem.getText());
                customItem.link = jItem;
                jItem.setAccelerator(customItem.getAccelerator());
                for (ActionListener al : customItem.getActionListeners()) {
                    jItem.addActionListener(al);
                }
                jMenu.add(jItem);
            } else if (comp instanceof Separator) {
                // A plain stock separator replaces the custom one; the dashed setting is not
                // carried over.
                jMenu.addSeparator();
            }
        }
        return jMenu;
    }

    /**
     * Converts this menu bar to a standard JMenuBar.
     *
     * @return a JMenuBar containing the same top level menus as this
     * menubar.
     */
    public JMenuBar toJMenuBar() {
        // Only top-level Menu children are converted. Glue, the search box and its separator, and
        // any other component added to the bar are left out of the result.
        JMenuBar swingMenuBar = new JMenuBar();

        for (Component comp : getComponents()) {
            if (comp instanceof Menu) {
                swingMenuBar.add(convertCustomMenuToJMenu((Menu) comp));
            }
        }
        return swingMenuBar;
    }

    /**
     * The title bar's _frame must already be non-null. The focus listener repaints the whole frame
     * so the bar can switch between its colour and greyscale. Each call adds one more listener.
     */
    void attachTitleBar(BalfTitleBar titleBar) {
        this.titleBar = titleBar;
        JFrame frame = this.titleBar._frame;
        frame.addWindowFocusListener(new WindowFocusListener() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                hasFocus = true;
                frame.repaint();
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                hasFocus = false;
                frame.repaint();
            }
        });
    }

    /**
     * Adds a search box to the end of the menu bar.
     *
     * @return The created BalfSearchBox
     * @see BalfSearchBox
     */
    public BalfSearchBox addSearchBox() {
        // The glue takes up the spare width, pushing the search box and the trailing separator to
        // the right end of the bar. A second call adds another box and replaces the searchBox
        // reference.
        add(Box.createHorizontalGlue());

        searchBox = new BalfSearchBox(10);
        add(searchBox);

        add(new BalfSeparator(10, 30));

        return searchBox;

    }

    //<editor-fold defaultstate="collapsed" desc="Colours">
    boolean darkMode = false;

    /**
     * Only the foregrounds are overridden. The background fields keep their values, and the paint
     * code substitutes the manager's dark colours while darkMode is true.
     */
    private void enableDarkMode() {
        darkMode = true;
        this.menuItemForegroundColor
                = BalfLafManager.getInstance().getDarkColorForeground();
        this.foregroundColor = BalfLafManager.getInstance().getDarkColorForeground();
    }

    /**
     * Restores the constructor foregrounds, not any theme foregrounds applied since.
     */
    private void disableDarkMode() {
        darkMode = false;
        this.menuItemForegroundColor = orgMenuItemForegroundColor;
        this.foregroundColor = orgForegroundColor;
    }

    /**
     * Acts only on components that are BalfMenuBar.MenuItem. Menu extends JMenu rather than
     * MenuItem, so menus never match. It goes one level into the item's children, not deeper.
     */
    private void recolourItemChildren(Component comp) {
        if (comp instanceof BalfMenuBar.MenuItem) {
            BalfMenuBar.MenuItem item = (BalfMenuBar.MenuItem) comp;
            for (Component c : item.getComponents()) {
                c.setForeground(this.foregroundColor);
                c.setFont(getFont());
                c.repaint();
            }
        }
    }

    /**
     * Overrides Swing's setBackground so the value lands in backgroundColor, which paintComponent
     * fills. The JComponent background property itself is left untouched.
     */
    @Override
    public void setBackground(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.setColours(backgroundColor, foregroundColor);
    }

    /**
     * foregroundColor is assigned inside setColours; super.setForeground is never called.
     */
    @Override
    public void setForeground(Color foregroundColor) {
        this.setColours(backgroundColor, foregroundColor);
    }

    /**
     * Sets the background colour of menu items.
     *
     * @param backgroundColor The background colour
     */
    public void setMenuItemBackground(Color backgroundColor) {
        // Takes effect when entries next paint. A popup background already set in Menu.setup keeps
        // its earlier colour.
        this.menuItemBackgroundColor = backgroundColor;
    }

    /**
     * Sets the foreground colour of menu items.
     *
     * @param foregroundColor The foreground colour
     */
    public void setMenuItemForeground(Color foregroundColor) {
        this.menuItemForegroundColor = foregroundColor;
    }

    /**
     * Sets the colours of the entire menubar.
     *
     * @param backgroundColor The background colour
     * @param foregroundColor The foreground colour
     */
    public void setColours(Color backgroundColor, Color foregroundColor) {
        // Only the bar's direct children are recoloured and repainted here. Popup entries pick up
        // the new colours through the shared fields when they next paint.
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        for (Component c : getComponents()) {
            recolourItemChildren(c);
            c.setForeground(foregroundColor);
            c.repaint();
        }
    }

    /**
     * Each Menu added here gets padding and loses the 16-pixel spacer icon from its setup, and the
     * bar is recorded as its owner. Having the bar as owner switches Menu painting to centred text
     * and a rounded hover shape. The setForeground call then reruns setColours over every child of
     * the bar.
     */
    @Override
    public JMenu add(JMenu menu) {
        super.add(menu);
        if (menu instanceof BalfMenuBar.Menu) {
            menu.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 6));
            menu.setIcon(null);
            ((BalfMenuBar.Menu) menu).owner = this;
        }
        menu.setForeground(foregroundColor);
        setForeground(foregroundColor);
        return menu;
    }
    //</editor-fold>

    private Shape cachedBackgroundShape = null;
    /**
     * The cache is keyed on size and dark mode. The rectangle depends only on size, so in practice
     * it is rebuilt when the bar is resized.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private boolean cachedDarkMode = false;

    @Override
    protected void paintComponent(Graphics g) {
        // The look and feel paints first; the flat fill below then covers the whole area, so only
        // the bar's children appear above it.
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );

        int width = getWidth();
        int height = getHeight();

        // Base colour
        Color barColour = backgroundColor;
        // While dark mode is on, the manager's dark background replaces the stored colour at paint
        // time, without changing backgroundColor.
        if (darkMode) {
            barColour = BalfLafManager.getInstance().getDarkColorBackground();
        }

        // Cache the shape
        boolean shouldRebuild = cachedBackgroundShape == null
                || width != cachedWidth
                || height != cachedHeight
                || darkMode != cachedDarkMode;

        if (shouldRebuild) {
            cachedBackgroundShape = new Rectangle2D.Float(0, 0, width, height);
            cachedWidth = width;
            cachedHeight = height;
            cachedDarkMode = darkMode;
        }

        // Greyscale applies only when a title bar is attached and its window has lost focus.
        // Without a title bar, hasFocus stays false but is ignored.
        if (titleBar != null) {
            if (!hasFocus) {
                // we don't have focus
                barColour = UIUtils.transformToGrayscaleColour(barColour);
            }
        }

        g2d.setColor(barColour);
        // Flat
        g2d.fill(cachedBackgroundShape);

        g2d.dispose();
    }

    //<editor-fold defaultstate="collapsed" desc="Menu Class">
    /**
     * Represents a menu with styled menu items.
     */
    public static class Menu extends JMenu {

        /**
         * Set by BalfMenuBar.add(JMenu). A null owner means this menu is nested inside another
         * menu's popup, and painting then uses the popup-entry style with a pane and a chevron.
         */
        private JComponent owner;
        private boolean hovered = false;
        private BalfMenuBar menuBar;
        /**
         * Stock mirror created by toJMenuBar. When set, setText and the add overloads forward to
         * it.
         */
        private JMenu link = null;
        private Icon ico;
        private Insets orgInsets;

        /**
         * Constructs a default menu.
         *
         * @param menuBar The base menu bar to take the style from
         * @see BalfMenuBar#BalfMenuBar(java.awt.Color, java.awt.Color)  BalfMenuBar
         */
        public Menu(BalfMenuBar menuBar) {
            // setup must run after the JMenu constructor, because it reads the menu bar's font and
            // colours and installs listeners on this menu's model.
            super();
            setup(menuBar);
        }

        /**
         * Constructs a menu with text.
         *
         * @param title The text of the menu.
         * @param menuBar The base menu bar to take the style from
         */
        public Menu(String title, BalfMenuBar menuBar) {
            super(title);
            setup(menuBar);
        }

        /**
         * Shows the popup menu after a delay.
         *
         * @param delayMs The delay in milliseconds
         */
        private void showPopupWithDelay(int delayMs) {
            // Initialize position off screen
            getPopupMenu().setLocation(-1000, -1000);
            // Showing the popup at an off-screen spot makes it lay out and size itself before it
            // is hidden again. The single-shot Timer then fires on the event thread after delayMs
            // and shows the popup directly under the menu, at y equal to the menu's height.
            getPopupMenu().show(this, -1000, -1000);
            getPopupMenu().setVisible(false);

            // Create delayed timer
            Timer timer = new Timer(delayMs, e -> {
                // After delay, show at correct position
                getPopupMenu().show(this, 0, getHeight());
            });

            timer.setRepeats(false);
            timer.start();
        }

        /**
         * Runs from both constructors. The order matters: the font comes from the bar first and is
         * then replaced off Mac, and the insets are read before borderStyle is installed.
         */
        private void setup(BalfMenuBar menuBar) {
            this.orgInsets = super.getInsets();
            this.menuBar = menuBar;
            setFont(menuBar.getFont());
            setDoubleBuffered(true);

            if (!HelperFunctions.isMac()) {
                setFont(new Font("Segoe UI", Font.PLAIN, 12));
            }

            // The popup takes its background from menuItemBackgroundColor once, at construction.
            // Later calls to setMenuItemBackground do not reach this popup.
            getPopupMenu().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
            getPopupMenu().setBackground(menuBar.menuItemBackgroundColor);

            getPopupMenu().setDoubleBuffered(true);
            getPopupMenu().setOpaque(true);

            // Non-opaque, so Swing paints no background of its own; paintComponent draws the hover
            // fill and the text itself.
            setOpaque(false);

            setForeground(menuBar.menuItemForegroundColor);
            setBorder(borderStyle);

            // On rollover or arming, a top-level menu switches to the bar's foreground and a
            // nested one keeps the item foreground. When neither state is active, both return to
            // the item foreground.
            getModel().addChangeListener(e -> {
                ButtonModel model = getModel();
                if (model.isRollover() || model.isArmed()) {
                    // Menu is active
                    if (owner != null && owner instanceof BalfMenuBar) {
                        setForeground(menuBar.foregroundColor);
                    } else {
                        setForeground(menuBar.menuItemForegroundColor);
                    }
                } else {
                    setForeground(menuBar.menuItemForegroundColor);
                }
                repaint();
            });

            // The empty 16-pixel icon reserves icon-sized space. BalfMenuBar.add clears it again
            // for top-level menus.
            setIcon(new BalfMenuBar.EmptyIcon());

            // Each menu registers its own listener with the global manager, so the manager keeps a
            // reference to every menu built.
            BalfLafManager.getInstance().addDarkModeListener(enabled -> {
                if (enabled) {
                    this.setForeground(Color.white);
                } else {
                    this.setForeground(menuBar.menuItemForegroundColor);
                }
                repaint();
            });

            addHoverListener();
        }

        /**
         * Every child added through the three add overloads gets white text. When a link mirror
         * exists, the text is added to it, and a child is mirrored by rebuilding the mirror's
         * entries, so the child itself stays in this menu.
         */
        @Override
        public JMenuItem add(String text) {
            JMenuItem x = super.add(text);
            x.setForeground(Color.white);
            if (this.link != null) {
                this.link.add(text);
            }
            return x;
        }

        @Override
        public Component add(Component c) {
            Component x = super.add(c);
            x.setForeground(Color.white);
            if (this.link != null) {
                relink();
            }
            return x;
        }

        @Override
        public JMenuItem add(JMenuItem m) {
            JMenuItem x = super.add(m);
            x.setForeground(Color.white);
            if (this.link != null) {
                relink();
            }
            return x;
        }

        /**
         * Refills the link mirror with fresh stock copies of this menu's entries. Conversion points
         * link at a new JMenu, so it is put back to the mirror already in the stock bar.
         */
        private void relink() {
            JMenu mirror = this.link;
            mirror.removeAll();
            for (Component k : menuBar.convertCustomMenuToJMenu(this).getMenuComponents()) {
                mirror.add(k);
            }
            this.link = mirror;
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            if (this.link != null) {
                this.link.setText(text);
            }
        }

        //</editor-fold>
        void addHoverListener() {
            // hovered drives the highlight. It is cleared on press and click, so while the popup
            // is open the highlight depends on isPopupMenuVisible instead.
            this.addMouseListener(new MouseAdapter() {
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

                @Override
                public void mousePressed(MouseEvent e) {
                    hovered = false;
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    hovered = false;
                    repaint();
                }
            });
        }

        //<editor-fold defaultstate="collapsed" desc="paintComponent()">
        private Shape cachedHoverShape = null;
        /**
         * The hover shape is cached by size and hover state. Which shape is built depends on
         * whether the owner is the bar.
         */
        private int cachedWidth = -1;
        private int cachedHeight = -1;
        private boolean cachedHovered = false;

        @Override
        protected void paintComponent(Graphics g) {

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            int width = getWidth();
            int height = getHeight();

            // An open popup keeps the menu highlighted even after the pointer moves into the
            // popup.
            boolean isHover = hovered || isPopupMenuVisible();

            int xPos = 0;

            // Nested menus leave room for the pane strip: xPos becomes 32 when a pane colour is
            // set, and stays 10 otherwise.
            if (owner == null || owner instanceof BalfMenuBar == false) {
                xPos = 10;
                xPos = MenuItem.drawPane(g2, xPos, menuBar);
            }

            boolean rebuild
                    = cachedHoverShape == null
                    || cachedWidth != width
                    || cachedHeight != height
                    || cachedHovered != isHover;

            if (rebuild) {
                // For a nested menu, the rectangle runs from xPos to the right edge and extends
                // one pixel below the component's bottom edge.
                if (owner instanceof BalfMenuBar == false) {
                    cachedHoverShape
                            = new Rectangle2D.Float(xPos, 0, width - xPos, height + 1);
                    cachedWidth = width;
                    cachedHeight = height;
                    cachedHovered = isHover;
                } else {
                    // Hover shape with rounded top corners
                    Path2D.Float path = new Path2D.Float();

                    // The top-level hover path has 5-pixel rounded top corners and a square
                    // bottom. For example, at width 60 and height 24, the top edge runs from (5,0)
                    // to (55,0) and both sides drop to y=25.
                    float arc = 5f; // roundness of hover top corners

                    // Start bottom-left
                    path.moveTo(0, height + 1);

                    // Left side up
                    path.lineTo(0, arc);
                    path.quadTo(0, 0, arc, 0); // top-left corner

                    // Top edge
                    path.lineTo(width - arc, 0);
                    path.quadTo(width, 0, width, arc); // top-right corner

                    // Right side down
                    path.lineTo(width, height + 1);

                    // Bottom edge (square)
                    path.lineTo(0, height + 1);

                    path.closePath();
                    this.cachedHoverShape = path;
                    cachedWidth = width;
                    cachedHeight = height;
                    cachedHovered = isHover;
                }
            }

            // Paint hover background first so icon sits on top
            if (owner instanceof BalfMenuBar == false) {
                // A nested menu always fills its row, in a hover colour or a resting colour. In
                // dark mode these come from the manager's hover colour or a fixed near-black.
                g2.setColor(isHover
                        ? (menuBar.darkMode
                                ? BalfLafManager.getInstance().getDarkColorMenuHoverBackground()
                                : menuBar.hoverColor)
                        : menuBar.darkMode
                                ? new Color(20, 20, 20) : menuBar.menuItemBackgroundColor);
                g2.fill(cachedHoverShape);
            } else {
                // A top-level menu fills only while highlighted, with a darker shade of the bar
                // background. Otherwise the bar's own paint shows through, since the menu is
                // non-opaque.
                g2.setColor(menuBar.darkMode ? BalfLafManager.getInstance().getDarkColorBackground().darker() : menuBar.backgroundColor.darker());
                if (isHover) {
                    g2.fill(cachedHoverShape);
                }
            }

            if (ico != null) {
                int iconX = 8;
                int iconY = (getHeight() - ico.getIconHeight()) / 2;
                ico.paintIcon(this, g2, iconX, iconY);
            }

            // -------------------------------
            // Text baseline alignment
            // -------------------------------
            if (owner instanceof BalfMenuBar == false) {
                g2.setColor(menuBar.foregroundColor);
                FontMetrics fm = g2.getFontMetrics();
                int textHeight = fm.getAscent() - fm.getDescent();
                // Centres the glyphs vertically. For example, a height of 24 with ascent 12 and
                // descent 3 gives textHeight 9 and a baseline of (24+9)/2 = 16.
                int textY = (getHeight() + textHeight) / 2;  // baseline adjust
                g2.drawString(getText(), xPos + 5, textY);

                // The chevron is centred 12 pixels in from the right edge at mid-height, with a
                // total height of 6 pixels.
                drawChevron(g2, getWidth() - 12, (getHeight()) / 2, 6);
            } else {
                g2.setColor(menuBar.foregroundColor);
                FontMetrics fm = g2.getFontMetrics();
                int textHeight = fm.getAscent() - fm.getDescent();
                // Top-level menu titles are centred horizontally: (width minus text width) / 2.
                int textX = (getWidth() - fm.stringWidth(getText())) / 2;
                int textY = (getHeight() + textHeight) / 2;  // baseline adjust
                g2.drawString(getText(), textX, textY);
            }

            g2.dispose();
        }

//</editor-fold>
        private static void drawChevron(Graphics2D g2, int x, int y, int size) {
            // Draws an open, right-pointing chevron with a 2-pixel stroke. For x=48, y=12 and
            // size=6, half is 3 and the points are (48,9), (51,12) and (48,15).
            int half = size / 2;

            Path2D.Float chevron = new Path2D.Float();
            chevron.moveTo(x, y - half);
            chevron.lineTo(x + half, y);
            chevron.lineTo(x, y + half);

            g2.setStroke(new BasicStroke(2f));
            g2.draw(chevron);
        }
    }

    /**
     * A simple icon to force icon spacing.
     */
    static class EmptyIcon implements Icon {

        /**
         * A 16-pixel square that reserves space in the label layout and draws nothing.
         */
        private final int size = 16;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Do nothing - draw nothing
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="MenuItem Class">
    /**
     * Represents a styled menu item.
     */
    public static class MenuItem extends JMenuItem {

        /**
         * Stock mirror set by toJMenuBar for plain items. setText and setIcon forward to it.
         */
        private JMenuItem link = null;
        protected boolean hovered = false;
        protected BalfMenuBar menuBar;
        private MenuItem _this = this;
        private Icon ico;

        protected Insets orgInsets;

        /**
         * Creates an item with no text. setup supplies the font, colours, border and listeners.
         */
        public MenuItem(BalfMenuBar menuBar) {
            super();
            this.orgInsets = super.getInsets();

            setup(menuBar);
        }

        /**
         * Stores the icon and forwards it to the mirror without calling super.setIcon, so the
         * Swing icon slot keeps the empty spacer installed by setup.
         */
        @Override
        public void setIcon(Icon icon) {
            ico = icon;
            if (this.link != null) {
                this.link.setIcon(icon);
            }
        }

        /**
         * setup must follow the JMenuItem constructor, because it reads the bar's fields and
         * registers listeners on this item's model.
         */
        public MenuItem(String text, BalfMenuBar menuBar) {
            super(text);
            setup(menuBar);
        }

        public MenuItem(String text, Icon icon, BalfMenuBar menuBar) {
            super(text, icon);
            setup(menuBar);
        }

        /**
         * Like Menu.setup, except that no popup is configured and the hover background is painted
         * entirely in paintComponent.
         */
        private void setup(BalfMenuBar menuBar) {
            this.menuBar = menuBar;

            setFont(menuBar.getFont());
            setDoubleBuffered(true);
            setOpaque(false);
            setForeground(menuBar.menuItemForegroundColor);
            setBorder(borderStyle);

            // Calls super.setIcon so that the spacer bypasses the override above; it is not stored
            // in ico and not forwarded to a mirror.
            super.setIcon(new BalfMenuBar.EmptyIcon());

            addHoverListener();

            if (!HelperFunctions.isMac()) {
                setFont(new Font("Segoe UI", Font.PLAIN, 12));
            }

            // Each item also registers a listener with the global manager, which then holds a
            // reference to it.
            BalfLafManager.getInstance().addDarkModeListener(enabled -> {
                if (enabled) {
                    this.setForeground(Color.white);
                } else {
                    this.setForeground(menuBar.menuItemForegroundColor);
                }
                repaint();
            });

            // Every model state change, such as rollover, arming or pressing, reapplies the bar's
            // item foreground.
            getModel().addChangeListener(e -> {
                setForeground(menuBar.menuItemForegroundColor);
                repaint();
            });
        }

        /**
         * Builds the item from an Action through the JMenuItem constructor, then styles it the
         * same way as the other constructors.
         */
        public MenuItem(Action a, BalfMenuBar menuBar) {
            super(a);
            setup(menuBar);
        }

        /**
         * hovered selects between the hover fill and the resting fill in paintComponent.
         */
        void addHoverListener() {
            this.addMouseListener(new MouseAdapter() {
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

                @Override
                public void mousePressed(MouseEvent e) {
                    hovered = false;
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    hovered = false;
                    repaint();
                }
            });
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            if (this.link != null) {
                this.link.setText(text);
            }
        }

//<editor-fold defaultstate="collapsed" desc="paintComponent()">
        private Shape cachedHoverShape = null;
        private int cachedWidth = -1;
        private int cachedHeight = -1;
        private boolean cachedHovered = false;

        @Override
        protected void paintComponent(Graphics g) {

            Graphics2D g2 = (Graphics2D) g.create();
            int width = getWidth();
            int height = getHeight();

            // Text starts at 10, or at 32 when drawPane painted a strip.
            int xPos = 10;
            xPos = drawPane(g2, xPos, menuBar);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            // The rectangle depends only on size and xPos. Rebuilding on a hover change keeps the
            // cache in step with the state it was built for.
            boolean rebuild
                    = cachedHoverShape == null
                    || cachedWidth != width
                    || cachedHeight != height
                    || cachedHovered != hovered;

            if (rebuild) {
                // Covers everything right of the pane strip and extends one pixel below the bottom
                // edge.
                cachedHoverShape
                        = new Rectangle2D.Float(xPos, 0, width - xPos, height + 1);

                cachedWidth = width;
                cachedHeight = height;
                cachedHovered = hovered;
            }

            // Paint hover background first
            g2.setColor(hovered
                    ? (menuBar.darkMode
                            ? BalfLafManager.getInstance().getDarkColorMenuHoverBackground()
                            : menuBar.hoverColor)
                    : menuBar.darkMode
                            ? new Color(20, 20, 20) : menuBar.menuItemBackgroundColor);

            g2.fill(cachedHoverShape);

            if (ico != null) {
                ico.paintIcon(this, g2, 8, (getHeight() - ico.getIconHeight()) / 2);
            }

            g2.setColor(menuBar.foregroundColor);
            FontMetrics fm = g2.getFontMetrics();
            int textHeight = fm.getAscent() - fm.getDescent(); // ascent-dominant approx
            int textY = (getHeight() + textHeight) / 2;  // baseline adjust

            // Disabled items draw their text at alpha 100 out of 255 (about 39% opacity), keeping
            // the foreground hue.
            if (!isEnabled()) {
                g2.setColor(new Color(menuBar.foregroundColor.getRed(),
                        menuBar.foregroundColor.getGreen(),
                        menuBar.foregroundColor.getBlue(),
                        100));
            }
            g2.drawString(getText(), xPos + 5, textY);

            // Draw accelerator
            KeyStroke ks = getAccelerator();
            // The accelerator label is right-aligned 10 pixels from the edge on the same baseline
            // as the text. For example, a 40-pixel-wide label in a 200-pixel-wide row starts at
            // x=150.
            fm = g2.getFontMetrics();
            if (ks != null) {

                String accelText = BalfMenuBar.getAcceleratorText(ks);
                int accelWidth = fm.stringWidth(accelText);
                int accelX = getWidth() - accelWidth - 10;
                g2.drawString(accelText, accelX, textY);
            }
            g2.dispose();
        }

//</editor-fold>
        private static int drawPane(Graphics2D g2, int xPos, BalfMenuBar menuBar) {
            // The strip is a fixed 32 by 32 square at the origin, so rows taller than 32 pixels
            // show it only in their top 32 pixels. Dark mode replaces the pane colour with a fixed
            // grey. Returns 32 when a strip is drawn and the given xPos otherwise.
            if (menuBar.paneColour != null) {
                g2.setColor(menuBar.paneColour);

                if (menuBar.darkMode) {
                    g2.setColor(new Color(51, 51, 51));
                }

                g2.fillRect(0, 0, 32, 32);
                xPos = 32;
            }
            return xPos;
        }
    }

    //</editor-fold>
    private static String getAcceleratorText(KeyStroke keyStroke) {
        // On Mac, the command, shift, option and control symbols are concatenated with no
        // separators, in that order. Elsewhere, words with plus signs appear in the order Ctrl,
        // Cmd, Alt, Shift. For example, S with CTRL_DOWN_MASK and SHIFT_DOWN_MASK gives
        // "Ctrl+Shift+S" off Mac.
        StringBuilder sb = new StringBuilder();
        int modifiers = keyStroke.getModifiers();
        if (HelperFunctions.isMac()) {
            if ((modifiers & KeyEvent.META_DOWN_MASK) != 0) {
                sb.append("⌘");
            }
            if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                sb.append("⇧");
            }
            if ((modifiers & KeyEvent.ALT_DOWN_MASK) != 0) {
                sb.append("⌥");
            }
            if ((modifiers & KeyEvent.CTRL_DOWN_MASK) != 0) {
                sb.append("^");
            }
        } else {

            if ((modifiers & KeyEvent.CTRL_DOWN_MASK) != 0) {
                sb.append("Ctrl+");
            }
            if ((modifiers & KeyEvent.META_DOWN_MASK) != 0) {
                sb.append("Cmd+");
            }
            if ((modifiers & KeyEvent.ALT_DOWN_MASK) != 0) {
                sb.append("Alt+");
            }
            if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                sb.append("Shift+");
            }

        }
        // The key name comes from KeyEvent.getKeyText, which AWT may localise.
        sb.append(KeyEvent.getKeyText(keyStroke.getKeyCode()));
        return sb.toString();
    }

    //<editor-fold defaultstate="collapsed" desc="CheckBoxMenuItem Class">
    /**
     * Represents a styled checkbox menu item.
     */
    public static class CheckBoxMenuItem extends BalfMenuBar.MenuItem {

        /**
         * The item's own flag replaces the button model's selection: isSelected and setSelected
         * read and write only this field, and setSelected repaints so the tick appears at once.
         */
        boolean selected = false;

        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
            repaint();
        }
        /**
         * Distinct from the private link field in MenuItem. toJMenuBar assigns this one, and
         * setText below forwards through it.
         */
        JCheckBoxMenuItem link = null;

        /**
         * The superclass constructor runs setup first. The foreground set here is the bar's
         * foreground rather than the item foreground.
         */
        public CheckBoxMenuItem(String text, BalfMenuBar menuBar) {
            super(text, menuBar);
            this.orgInsets = super.getInsets();
            setForeground(menuBar.foregroundColor);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    hovered = false;
                    setSelected(!isSelected());
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    hovered = false;
                    repaint();
                }
            });
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            if (this.link != null) {
                this.link.setText(text);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // The superclass paints the fill, text and accelerator through the original Graphics.
            // The tick is then drawn on the g2 copy so it sits on top. At a height of 24, y is 12
            // and the tick runs from (12,14) to (15,17) to (20,10).
            super.paintComponent(g);
            //Draw a tick, if necessary
            if (isSelected()) {
                g2.setColor(getForeground());
                int x = 12, y = getHeight() / 2;
                g2.setStroke(new BasicStroke(2));
                g2.drawLine(x, y + 2, x + 3, y + 5);
                g2.drawLine(x + 3, y + 5, x + 8, y - 2);
            }
            g2.dispose();
        }

    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Separator Class">
    /**
     * Represents a separator (horizontal line) which can be used to group menu
     * items.
     */
    public static class Separator extends JSeparator {

        /**
         * Supplies the colours, the dark-mode flag and the pane used when painting.
         */
        BalfMenuBar menuBar;
        boolean dashed = true;

        /**
         * Default JSeparator construction, so the orientation is horizontal.
         */
        public Separator(BalfMenuBar menuBar) {
            this.menuBar = menuBar;

            setDoubleBuffered(true);
        }

        /**
         * Sets the separator to be dashed.
         *
         * @param dashed Sets whether the separator should be dashed
         */
        public void setDashed(boolean dashed) {
            this.dashed = dashed;
        }

        /**
         * Built at the first paint from the size at that time, then reused until the size changes.
         */
        private Shape cachedBackgroundShape = null;

        @Override
        protected void paintComponent(Graphics g) {
            // The pane strip is drawn first, so the fill and line start at its right edge.
            Graphics2D g2 = (Graphics2D) g.create();

            int xPos = 10;
            xPos = MenuItem.drawPane(g2, xPos, menuBar);

            if (cachedBackgroundShape == null || !cachedBackgroundShape.getBounds().getSize().equals(getSize())) {
                cachedBackgroundShape
                        = new Rectangle2D.Float(xPos, 0, getWidth(), getHeight());
            }

            // The background matches the resting fill of menu items, or the same near-black in
            // dark mode, so separators blend with the rows around them.
            g2.setColor(menuBar.menuItemBackgroundColor);

            if (menuBar.darkMode) {
                g2.setColor(new Color(20, 20, 20));
            }

            g2.fill(cachedBackgroundShape);

            // The line is two steps darker than the bar foreground; dark mode uses a fixed grey
            // instead.
            g2.setColor(menuBar.foregroundColor.darker().darker());
            if (g2.getColor().equals(menuBar.foregroundColor)) {
                g2.setColor(menuBar.foregroundColor.brighter().brighter());
            }

            if (menuBar.darkMode) {
                g2.setColor(new Color(70, 70, 70));
            }

            // The dashed stroke is 1 pixel wide with 5 pixels on and 5 off, running from xPos+5 to
            // width-10 at mid-height. The solid variant fills a 1-pixel-tall rectangle one pixel
            // above the middle, of width minus xPos minus 10.
            if (dashed) {
                g2.setStroke(
                        new BasicStroke(
                                1.0f,
                                BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_MITER,
                                10.0f,
                                new float[]{5.0f, 5.0f},
                                0.0f
                        )
                );

                // Draw a dashed horizontal line
                int y = getHeight() / 2;
                g2.drawLine(xPos + 5, y, getWidth() - 10, y);
            } else {

                // Draw solid line
                g2.fillRect(xPos + 5, getHeight() / 2 - 1, getWidth() - xPos - 10, 1);

            }

            g2.dispose();

        }

        /**
         * The preferred height of 6 pixels sets the gap between groups. The width of 1 leaves the
         * popup's layout to stretch the separator across the popup.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(1, 6);
        }
    }
//</editor-fold>
}
