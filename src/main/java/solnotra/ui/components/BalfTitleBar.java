/*
 * Draws a custom title bar panel for undecorated frames and dialogs. It fills its own background
 * with only the top corners rounded, centres the window title in that fill, and turns both colours
 * to greyscale while the window is unfocused. The frame constructor builds a left panel (optional
 * icon, the macOS circle buttons and a label) and a right panel (a zone for extra buttons and, off
 * macOS, minimise, maximise and close). Mouse listeners share one drag offset to move the window,
 * and a double click or the maximise button calls activateMaximise, which toggles between cached
 * normal geometry and maximised state. Dark-mode and theme listeners from BalfLafManager change
 * the colour fields that this panel and its inner button classes read when painting.
 */
package solnotra.ui.components;

import solnotra.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.windows.BalfWindow;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/*
 * Custom-drawn title bar for undecorated frames and dialogs.
 */
public class BalfTitleBar extends JPanel {

  /**
   * Corner arc given at construction. activateMaximise copies it back into roundedCorners when
   * leaving the maximised state, and checks it to decide whether the close button becomes rounded
   * again.
   */
  final int originalCornerRounding;
  JPanel leftPanel;
  JPanel rightPanel;
  JPanel rightButtons;
  /**
   * Position of the last mouse press inside the pressed component. Every listener added by
   * enableDragging shares it, so a drag moves the window by how far the cursor has moved from that
   * press.
   */
  private final Point dragOffset = new Point();
  /**
   * Current colours that paintComponent and the inner button classes read. The overridden
   * setBackground and setForeground write to these fields, and the theme listener writes to them
   * too.
   */
  private Color backgroundColour;
  private Color foregroundColour;
  /**
   * Colours passed to the constructor. The theme listener falls back to them when BalfLafManager
   * has no theme.
   */
  private final Color orgBackgroundColour;
  private final Color orgForegroundColour;
  /**
   * Arc for the current clip. A value of 0 turns clipping off, because paintComponent only clips
   * when the arc is positive.
   */
  int roundedCorners;
  JPanel _this = this;
  JFrame _frame;
  JDialog _dialog;
  /**
   * Set only by createCloseButton off macOS. On macOS it stays null, so activateMaximise skips the
   * close button's rounding changes.
   */
  WindowsCloseButton windowsCloseButton = null;

  JLabel leftLabel;
  MaximiseButtonListener maximiseButtonListener;
  private boolean maximiseEnabled = true;
  private boolean minimiseEnabled = true;
  JButton minimiseButton;
  JButton maxButton;
  boolean useFullScreen = false;

  JLabel iconLabel;

  /**
   * Flipped at the end of activateMaximise. While it is true, getFrameSize and getFrameLocation
   * return cachedSize and cachedLocation, the geometry saved before maximising, instead of the
   * frame's current values.
   */
  public boolean isMaximised = false;
  public Dimension cachedSize = null;
  public Point cachedLocation = null;

  /**
   * Set by the dark-mode listener. When true, paintComponent takes its background and text colours
   * from BalfLafManager's dark colours.
   */
  boolean darkMode = false;
  private BalfMenuBar _menu;
  private TitleBarLabelListener titleBarLabelListener;
  private CloseListener closeListener;
  
  /**
   * The clip shape is cached against cachedWidth and cachedHeight. Both start at -1, so the first
   * paint always builds the shape.
   */
  private Shape cachedClipShape = null;
  private int cachedWidth = -1;
  private int cachedHeight = -1;
  private final boolean debug = true;
  

  /*
   * Set up a title bar for a JFrame with some rounded corners
   */
  public BalfTitleBar(JFrame frame, int roundedCornerArc, Color backgroundColour, Color foregroundColour) {
    // Frame setup runs in this order: store the colours, register the focus, dark-mode and theme
    // listeners, build the left and right panels and the window buttons, then attach the drag and
    // double-click handlers.
    this._frame = frame;
    this.roundedCorners = roundedCornerArc;
    this.originalCornerRounding = roundedCornerArc;
    this.backgroundColour = backgroundColour;
    this.foregroundColour = foregroundColour;
    this.orgBackgroundColour = backgroundColour;
    this.orgForegroundColour = foregroundColour;
    // setForeground is overridden, so this call only stores foregroundColour and repaints.
    this.setForeground(foregroundColour);

    //Make this fully transparent
    this.setOpaque(false);
    this.setDoubleBuffered(true);
    // Set layout and styling
    this.setLayout(new BorderLayout());

    //Is a bit wider than the frame so it matches the borders
    this.setPreferredSize(new Dimension(this._frame.getWidth() + 1, 40));
    // setBackground is overridden, so this call sets backgroundColour to a fully transparent
    // colour. orgBackgroundColour still holds the argument.
    this.setBackground(new Color(0, 0, 0, 0));

    // The focus state drives the greyscale colours in paintComponent. The whole frame is repainted
    // so the bar updates at once when focus changes.
    _frame.addWindowFocusListener(new WindowFocusListener() {
      @Override
      public void windowGainedFocus(WindowEvent e) {
        hasFocus = true;
        _frame.repaint();
      }

      @Override
      public void windowLostFocus(WindowEvent e) {
        hasFocus = false;
        _frame.repaint();
      }
    });

    // When dark mode is enabled, the right-button zone takes its contrast colour from opaque
    // black. When disabled, it takes it from the current backgroundColour.
    BalfLafManager.getInstance().addDarkModeListener(enabled -> {
      Color c;
      if (enabled) {
        enableDarkMode();
        c = new Color(0, 0, 0, 255);
      } else {
        disableDarkMode();
        c = this.backgroundColour;
      }
      if (rightButtons != null) {

        rightButtons.setBackground(HelperFunctions.adjustColorForContrast(c, 1));
        rightButtons.repaint();
      }
      repaint();
    });

    // A null theme restores the constructor colours. The right-button zone is recoloured from the
    // new background so it keeps its contrast.
    BalfLafManager.getInstance().addThemeChangeListener(() -> {
      if (BalfLafManager.getInstance().getTheme() == null) {
        this.backgroundColour = orgBackgroundColour;
        this.foregroundColour = orgForegroundColour;
      } else {
        this.backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
        this.foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();
      }
      repaint();
      if (rightButtons != null) {

        rightButtons.setBackground(HelperFunctions.adjustColorForContrast(this.backgroundColour, 1));
        rightButtons.repaint();
      }
    });

    // Left side: icon and title label
    leftPanel = new JPanel();
    leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.X_AXIS));

    leftPanel.setAlignmentX(LEFT_ALIGNMENT);

    // The icon is shown only off macOS, and only when the frame is a BalfWindow that has an icon.
    // It gets 10px of space on each side.
    if (!HelperFunctions.isMac() && this._frame instanceof BalfWindow && ((BalfWindow) this._frame).getIcon() != null) {

      iconLabel = new JLabel();
      iconLabel.setIcon(new ImageIcon(((BalfWindow) this._frame).getIcon().getImage()));
      leftPanel.add(Box.createHorizontalStrut(10));
      leftPanel.add(iconLabel);
      leftPanel.add(Box.createHorizontalStrut(10));

    }

    this.leftLabel = new JLabel();
    leftLabel.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14.f));
    leftLabel.setForeground(foregroundColour);
    leftLabel.setAlignmentX(LEFT_ALIGNMENT);

    // paintComponent draws the frame title itself rather than through leftLabel, so a title change
    // only needs a repaint.
    _frame.addPropertyChangeListener("title", evt -> {
      repaint();
    });

    // Clicks on the label are passed to titleBarLabelListener when one is set.
    this.leftLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {

        if (titleBarLabelListener != null) {
          titleBarLabelListener.onLabelClicked(e);
        }

      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // A hand cursor is shown only when the label is visible, has text, and a click listener is
        // registered. Otherwise the default cursor is used.
        if (leftLabel.isVisible() && !leftLabel.getText().isEmpty()) {
          if (titleBarLabelListener != null) {
            leftLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
          } else {
            leftLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        } else {
          leftLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

      }
    });

    // Window control buttons
    JPanel buttonPanel;
    // Off macOS, minimise, maximise and close sit in a right-aligned row of 40px buttons with no
    // gaps. On macOS, close, minimise and zoom are 13px circles with 6px and 12px gaps, placed
    // later on the left.
    if (!HelperFunctions.isMac()) {

      buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      buttonPanel.setOpaque(false);
      buttonPanel.setBackground(new java.awt.Color(0, 0, 0, 0));
      buttonPanel.setSize(new Dimension(130, 40));
      buttonPanel.setMaximumSize(new Dimension(130, 40));
      JButton minBtn = new WindowControlButton("min");
      minimiseButton = minBtn;
      // Off macOS this action does not check minimiseEnabled. disableMinimise hides this button
      // there instead.
      minBtn.addActionListener(e -> this._frame.setState(Frame.ICONIFIED));
      buttonPanel.add(minBtn);
      // The maximise button has no action listener. Its clicks are handled by the mouse listener
      // registered further down.
      maxButton = new WindowControlButton("max");
      buttonPanel.add(maxButton);
      buttonPanel.add(createCloseButton());
    } else {

      buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 12));
      buttonPanel.setOpaque(false);
      buttonPanel.setBackground(new java.awt.Color(0, 0, 0, 0));
      buttonPanel.setSize(new Dimension(60, 40));
      buttonPanel.setMaximumSize(new Dimension(60, 40));
      buttonPanel.add(createCloseButton());
      //Min
      JButton minBtn = createMacWindowButton(new Color(249, 200, 0));  // Yellow
      minBtn.setToolTipText("Minimise");
      this.minimiseButton = minBtn;
      // On macOS, disableMinimise only disables the button, so the flag is checked here as well.
      minBtn.addActionListener(e -> {
        if (minimiseEnabled) {
          this._frame.setState(Frame.ICONIFIED);
        }
      });
      buttonPanel.add(minBtn);
      // Max
      JButton maxBtn = createMacWindowButton(new Color(53, 199, 90));   // Green

      maxBtn.setToolTipText("Zoom");
      buttonPanel.add(maxBtn);

      this.maxButton = maxBtn;

    }

    leftPanel.setOpaque(false);
    leftPanel.setBackground(new java.awt.Color(0, 0, 0, 0));

    // Clearing the preferred size lets BoxLayout compute the panel's width from its children.
    leftPanel.setPreferredSize(null);

    // The FlowLayout given here is replaced straight away by a horizontal BoxLayout.
    rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.X_AXIS));
    rightPanel.setOpaque(false);
    rightPanel.setBackground(new java.awt.Color(0, 0, 0, 0));

    // On macOS the circle buttons sit at the far left, before the separator and the label.
    if (HelperFunctions.isMac()) {
      leftPanel.add(buttonPanel);
    }
    this.leftLabel.setAlignmentX(CENTER_ALIGNMENT);

    leftPanel.add(new BalfSeparator(10, 10));

    leftPanel.add(leftLabel);

    // Right button zone
    this.rightButtons = new rightPanelZone(new FlowLayout(FlowLayout.LEFT));
    // At this point backgroundColour already holds the transparent colour set earlier, so the
    // zone's contrast colour is derived from that.
    this.rightButtons.setBackground(HelperFunctions.adjustColorForContrast(this.backgroundColour, 1));
    rightButtons.setBorder(new EmptyBorder(0, 0, 0, 10));
    this.rightButtons.setVisible(false);
    this.rightButtons.setOpaque(false);
    rightPanel.add(this.rightButtons);

    // Add to right
    if (!HelperFunctions.isMac()) {
      rightPanel.add(buttonPanel);
    }

    // Add components
    add(leftPanel, BorderLayout.WEST);
    add(rightPanel, BorderLayout.EAST);

    // A single click notifies the listener and then toggles maximise, unless disableMaximise has
    // turned it off. The click is consumed, and the hover flag is cleared so the button is not left
    // drawn highlighted.
    maxButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        e.consume();

        if (e.getClickCount() == 1 && maximiseEnabled) {

          if (maximiseButtonListener != null) {
            maximiseButtonListener.onMaximiseButtonClicked(e);
          }

          if (BalfTitleBar.this.maxButton instanceof WindowControlButton) {

            ((WindowControlButton) BalfTitleBar.this.maxButton).hovered = false;
            maxButton.repaint();
          }

          activateMaximise();

        }

      }
    });

    // The bar and both panels take both dragging and double-click maximise. The label takes only
    // dragging, so it keeps its own click handling.
    enableDragging(this);
    enableDragging(leftPanel);
    enableDragging(rightPanel);
    enableDragging(leftLabel);
    enableMaximise(this, 2);
    enableMaximise(leftPanel, 2);
    enableMaximise(rightPanel, 2);

    // The title label is hidden whenever the frame is narrower than 800px, and shown again once it
    // is at least that wide.
    this._frame.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        super.componentResized(e);

        if (_frame.getWidth() < 800) {
          leftLabel.hide();
        } else {
          leftLabel.show();
        }
      }
    });
  }

  /**
   * The dialog version is a 30px bar with only dragging and the colour listeners. It builds no
   * panels, labels or buttons, and registers no focus listener, so hasFocus stays true.
   */
  public BalfTitleBar(JDialog dialog, int roundedCorners, Color backgroundColour, Color foregroundColour) {
    this._dialog = dialog;
    this.roundedCorners = roundedCorners;
    this.originalCornerRounding = roundedCorners;
    this.backgroundColour = backgroundColour;
    this.foregroundColour = foregroundColour;
    this.orgBackgroundColour = backgroundColour;
    this.orgForegroundColour = foregroundColour;

    this.setForeground(foregroundColour);

    //Make this fully transparent
    this.setOpaque(false);
    this.setDoubleBuffered(true);
    // Set layout and styling
    this.setLayout(new BorderLayout());

    //Is a bit wider than the frame so it matches the borders
    this.setPreferredSize(new Dimension(this._dialog.getWidth() + 1, 30));

    BalfLafManager.getInstance().addDarkModeListener(enabled -> {

      Color c;
      if (enabled) {
        enableDarkMode();
        c = new Color(0, 0, 0, 255);
      } else {
        disableDarkMode();
        c = this.backgroundColour;
      }

      if (rightButtons != null) {

        rightButtons.setBackground(HelperFunctions.adjustColorForContrast(c, 1));
        rightButtons.repaint();
      }
      repaint();
    });

    BalfLafManager.getInstance().addThemeChangeListener(() -> {
      if (BalfLafManager.getInstance().getTheme() == null) {
        this.backgroundColour = orgBackgroundColour;
        this.foregroundColour = orgForegroundColour;
      } else {
        this.backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
        this.foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();
      }
      repaint();
      if (rightButtons != null) {

        rightButtons.setBackground(HelperFunctions.adjustColorForContrast(this.backgroundColour, 1));
        rightButtons.repaint();
      }
    });

    enableDragging(this);
  }

  /**
   * Returns a close button that suits the platform. Both kinds forward their action to
   * closeListener when one is set.
   */
  private JButton createCloseButton() {
    if (!HelperFunctions.isMac()) {

      windowsCloseButton = new WindowsCloseButton();

      windowsCloseButton.addActionListener(e -> {
        if (closeListener != null) {
          closeListener.onCloseButtonClicked(e);
        }
      });

      windowsCloseButton.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent evt) {

          // On hover the button's background and text colours change. On exit they return to the
          // original foregroundColour and a fixed background.
          windowsCloseButton.setBackground(new Color(128, 128, 128));
          windowsCloseButton.setForeground(foregroundColour.darker().darker());

        }

        @Override
        public void mouseExited(MouseEvent evt) {

          windowsCloseButton.setBackground(new Color(51, 51, 51));
          windowsCloseButton.setForeground(foregroundColour);

        }
      });

      windowsCloseButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

      return windowsCloseButton;
    } else {
      JButton closeBtn = createMacWindowButton(new Color(254, 92, 96));  // Red
      closeBtn.setToolTipText("Close");
      closeBtn.addActionListener(e -> {
        if (closeListener != null) {
          closeListener.onCloseButtonClicked(e);
        }
      });
      return closeBtn;
    }
  }

  /**
   * The colour is only stored and used by paintComponent. JPanel's own background is not changed
   * here.
   */
  @Override
  public void setBackground(Color color) {
    backgroundColour = color;
    repaint();
  }

  @Override
  public void setForeground(Color fg) {
    foregroundColour = fg;
    repaint();
  }

  /**
   * Builds a frame title bar with fixed default colours.
   */
  public static BalfTitleBar generateCustomTitleBar(JFrame frame, int roundedCorners) {

    return new BalfTitleBar(frame, roundedCorners, new Color(40, 75, 99), Color.black);
  }

  /**
   * On macOS the minimise button is only disabled. Elsewhere it is hidden.
   */
  public void disableMinimise(boolean disable) {
    this.minimiseEnabled = !disable;

    if (minimiseButton != null) {
      if (HelperFunctions.isMac()) {
        minimiseButton.setEnabled(minimiseEnabled);
      } else {
        minimiseButton.setVisible(minimiseEnabled);
      }
    }
  }

  /**
   * Same rule as disableMinimise. The flag also stops the maximise button's click listener and
   * double-click maximise in enableMaximise.
   */
  public void disableMaximise(boolean disable) {
    this.maximiseEnabled = !disable;

    if (maxButton != null) {
      if (HelperFunctions.isMac()) {
        maxButton.setEnabled(maximiseEnabled);
      } else {
        maxButton.setVisible(maximiseEnabled);
      }
    }
  }

  public boolean windowHasFocus() {
    return this.hasFocus;
  }

  public void setTitleBarLabelListener(TitleBarLabelListener listener) {
    this.titleBarLabelListener = listener;
  }

  public void setMaximiseButtonListener(MaximiseButtonListener maximiseButtonListener) {
    this.maximiseButtonListener = maximiseButtonListener;
  }

  public void setCloseListener(CloseListener listener) {
    this.closeListener = listener;
  }

  /**
   * While maximised, this returns the size saved before maximising, which is the value to persist.
   */
  public Dimension getFrameSize() {
    if (this.isMaximised) {
      return cachedSize;
    } else {

      return this._frame.getSize();
    }
  }

  public Point getFrameLocation() {
    if (this.isMaximised) {
      return cachedLocation;
    } else {

      return this._frame.getLocation();
    }
  }

  /**
   * The branch is chosen by isMaximised before the call, and the flag flips only at the end.
   * Restoring re-applies the cached size and location and brings back the rounding. Maximising
   * caches the geometry first and squares the corners off macOS.
   */
  public void activateMaximise() {

    if (this.isMaximised) {
      _frame.setExtendedState(Frame.NORMAL);
      _frame.setSize(cachedSize);
      _frame.setLocation(cachedLocation);
      if (!_frame.isUndecorated()) {
        _frame.setUndecorated(true);
      }

      this.roundedCorners = this.originalCornerRounding;

      // A BalfWindow's own rounding is set to 20 here, regardless of originalCornerRounding.
      if (_frame instanceof final BalfWindow window) {
        window.setRounding(20);
      }
      if (this.originalCornerRounding > 0 && this.windowsCloseButton != null) {
        this.windowsCloseButton.setRounded(true);
      }

      // The cache is refreshed to the restored geometry, so the next maximise has current values
      // even before it caches again.
      cachedSize = _frame.getSize();
      cachedLocation = _frame.getLocation();
      _frame.getContentPane().setPreferredSize(new Dimension(800, 600));

    } else {
      cachedSize = _frame.getSize();
      cachedLocation = _frame.getLocation();

      // macOS full screen is used only when useFullScreen is set and the frame is a BalfWindow.
      // Otherwise the frame is maximised in both directions.
      if (HelperFunctions.isMac() &&  this.useFullScreen) {
        if (_frame instanceof BalfWindow) {
          ((BalfWindow) _frame).goFullScreen();
        } else {
          _frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
      } else {
        _frame.setExtendedState(Frame.MAXIMIZED_BOTH);
      }

      // Off macOS a maximised bar has square corners, because roundedCorners 0 turns off the clip
      // in paintComponent.
      if (!HelperFunctions.isMac()) {
        this.roundedCorners = 0;
        if (_frame instanceof final BalfWindow window) {
          window.setRounding(0);
        }
      }
      if (this.windowsCloseButton != null) {
        this.windowsCloseButton.setRounded(false);
      }

      if (_frame instanceof BalfWindow) {
        ((BalfWindow) _frame).maximiseAction();
      }
    }

    _frame.getContentPane().revalidate();
    _frame.getContentPane().repaint();

    // Flipping last means both branches above read the state from before the call.
    this.isMaximised = !this.isMaximised;
    Graphics g = getGraphics();
    this.paintComponent(g);
    g.dispose();
  }

  /**
   * Each added button is fixed at 30x30 and drawn only by its own paint code. Adding the first one
   * makes the zone visible.
   */
  public void addRightButton(rightPanelButton button) {
    button.setPreferredSize(new Dimension(30, 30));
    button.setMaximumSize(new Dimension(30, 30));
    button.setHorizontalAlignment(SwingConstants.CENTER);
    button.setVerticalAlignment(SwingConstants.CENTER);
    button.setOpaque(false);
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
    button.setFocusPainted(false);
    button.setCursor(new Cursor(Cursor.HAND_CURSOR));
    button.setDoubleBuffered(true);
    this.rightButtons.setVisible(true);
    this.rightButtons.add(button);
  }

  /**
   * The component toggles maximise when a click event's count equals clicks. With 2, only the
   * second click of a double click acts. The listener is notified before the toggle.
   */
  private void enableMaximise(JComponent c, int clicks) {
    c.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {

        if (!maximiseEnabled) {
          return;
        }

        // Swing raises click events with counts 1, 2 and so on, so a double click acts only once,
        // on the event whose count is 2.
        if (e.getClickCount() == clicks) {
          if (maximiseButtonListener != null) {
            maximiseButtonListener.onMaximiseButtonClicked(e);
          }
          activateMaximise();
        }
      }
    });
  }

  /**
   * Both listeners are needed: the press stores the offset, and each drag event moves the frame,
   * or the dialog if there is no frame.
   */
  private void enableDragging(JComponent component) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {

        dragOffset.setLocation(e.getPoint());
      }

    });

    component.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseDragged(MouseEvent e) {

        if (_frame != null) {
          Point framePos = _frame.getLocation();
          // Example: frame at (100,200), press at (30,10), drag event at (35,12). The frame moves
          // to (105,202). The event is relative to the component, which moves with the window, so
          // the offset stays fixed during the drag.
          _frame.setLocation(framePos.x + e.getX() - dragOffset.x, framePos.y + e.getY() - dragOffset.y);
        } else if (_dialog != null) {
          Point dialogPos = _dialog.getLocation();
          _dialog.setLocation(dialogPos.x + e.getX() - dragOffset.x, dialogPos.y + e.getY() - dragOffset.y);
        }

      }
    });
  }

  /**
   * Dragging the root pane moves the frame using screen coordinates. The frame maximises when its
   * new top is within 5px of the screen top and restores when dragged lower.
   */
  private void enableSnapToTop(JFrame frame) {
    final Point dragOffset = new Point();
    final int SNAP_THRESHOLD = 5; // pixels from top to trigger snap
    GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    // A one-element array lets the anonymous listener change this flag. It keeps setExtendedState
    // from being called on every drag event while the frame stays on the same side of the
    // threshold.
    final boolean[] wasMaximised = {false};

    Component dragArea = frame.getRootPane();

    dragArea.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {

        dragOffset.setLocation(e.getPoint());
      }
    });

    dragArea.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseDragged(MouseEvent e) {
        // Dragging a maximised frame first restores it and re-bases the offset on the current
        // press point, so the window follows the cursor.
        if ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) // Restore if already maximised and dragged
        {

          frame.setExtendedState(Frame.NORMAL);
          dragOffset.setLocation(e.getPoint());
        }

        Point screenPoint = e.getLocationOnScreen();
        int newX = screenPoint.x - dragOffset.x;
        int newY = screenPoint.y - dragOffset.y;

        frame.setLocation(newX, newY);

        // Check if near top
        if (newY <= SNAP_THRESHOLD && !wasMaximised[0]) {
          frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
          wasMaximised[0] = true;
        } else if (newY > SNAP_THRESHOLD && wasMaximised[0]) {

          frame.setExtendedState(JFrame.NORMAL);
          wasMaximised[0] = false;
        }
      }
    });
  }

  private void enableDarkMode() {
    darkMode = true;
  }

  private void disableDarkMode() {
    darkMode = false;
  }

  /**
   * Circle buttons are 13px square with no Swing background, border or focus ring. MacButton
   * paints all of their appearance.
   */
  private MacButton createMacWindowButton(Color color) {
    MacButton button = new MacButton(color);
    button.setPreferredSize(new Dimension(13, 13));
    button.setContentAreaFilled(false);
    button.setFocusPainted(false);
    button.setBorderPainted(false);
    button.setOpaque(false);
    button.setDoubleBuffered(true);

    return button;
  }

  /**
   * Starts true, so the bar is painted in full colour before any focus event arrives.
   */
  private boolean hasFocus = true;

  /**
   * Painting order: set up the clip, fill the background, draw the centred title, then let JPanel
   * paint. The panel is not opaque, so JPanel's paint does not cover the fill.
   */
  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();

    final int arc = roundedCorners;
    int width = getWidth();
    int height = getHeight();

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    boolean isMaximised = false;
    Window window = SwingUtilities.getWindowAncestor(this);
    if (window instanceof JFrame) {
      isMaximised = (_frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH;
    }

    // The rounded rectangle is made arc pixels taller than the bar, so its bottom corners fall
    // outside the bar. Example: height 40 and arc 20 give a rounded box from 0 to 60. Intersecting
    // it with 0 to 40 keeps only the rounded top corners.
    if (arc > 0) {
      if (cachedClipShape == null || width != cachedWidth || height != cachedHeight) {
        Shape topRounded = new RoundRectangle2D.Double(0, 0, width, height + arc, arc, arc);
        Area finalClip = new Area(new Rectangle(0, 0, width, height));
        finalClip.intersect(new Area(topRounded));
        cachedClipShape = finalClip;
        cachedWidth = width;
        cachedHeight = height;
      }
      g2.setClip(cachedClipShape);
    }

    Color baseColor = backgroundColour;

    // Dark mode replaces the base colour first. The greyscale step for an unfocused window then
    // applies on top of either colour.
    if (darkMode) {
      baseColor = BalfLafManager.getInstance().getDarkColorBackground();
    }

    if (!hasFocus) {
      baseColor = UIUtils.transformToGrayscaleColour(baseColor);
    }
    g2.setColor(baseColor);

    g2.fillRect(0, 0, width, height);
    // An extra fill over the last column, reaching one pixel past the width.
    g2.fillRect(width - 1, 0, 2, height);

    // The title comes from the frame, or else the dialog. It is empty if neither is set.
    String title = "";
    if (_frame != null) {
      title = _frame.getTitle();
    } else if (_dialog != null) {
      title = _dialog.getTitle();
    }

    Font titleFont;
    // On macOS the system user font is tried first. If that call throws, the code falls back to
    // the same font used on other platforms.
    if (HelperFunctions.isMac()) {
      try {
        titleFont = HelperFunctions.getSystemUserFont(14);
      } catch (Exception ex) {
        titleFont = new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 14);
      }
    } else {
      titleFont = new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 14);
    }
    Color textColor = foregroundColour;

    if (!hasFocus) {
      textColor = UIUtils.transformToGrayscaleColour(textColor);
    }

    g2.setFont(titleFont);
    g2.setColor(textColor);
    // Dark mode sets the text colour after the greyscale step, so dark-mode text is not greyed
    // when the window loses focus.
    if (darkMode) {
      g2.setColor(BalfLafManager.getInstance().getDarkColorForeground());
    }

    FontMetrics fm = g2.getFontMetrics();
    int textWidth = fm.stringWidth(title);
    int textHeight = fm.getAscent();

    // Example: width 800, text width 100, ascent 14 and height 40 give x = 350 and y = (40 + 14) /
    // 2 - 4 = 23.
    int x = (width - textWidth) / 2;
    int y = (height + textHeight) / 2 - 4;

    g2.drawString(title, x, y);

    // This uses the original Graphics, not g2, so the clip set above does not apply to the
    // child-free JPanel paint.
    super.paintComponent(g);
    g2.dispose();
  }

  /**
   * Both setters are the overridden ones, so they update the colour fields and repaint. An
   * attached menu is updated as well.
   */
  public void setThemeColours(Color bg, Color fg) {
    this.setBackground(bg);
    this.setForeground(fg);
    if (this._menu != null) {
      this._menu.setBackground(this.backgroundColour);
      this._menu.setForeground(this.foregroundColour);
    }
  }

  /**
   * The menu is linked back to this bar and can also be dragged to move the window.
   */
  public void attachMenu(BalfMenuBar menu) {
    this._menu = menu;
    if (this._menu != null) {
      this._menu.attachTitleBar(this);
      enableDragging(this._menu);
    }
  }

  /**
   * Only the field is changed and the cached clip dropped. No repaint is requested here.
   */
  public void setRounding(int rounding) {
    this.roundedCorners = rounding;
    this.cachedClipShape = null;

  }

  /**
   * Zero insets let the BorderLayout children use the full bar height.
   */
  @Override
  public Insets getInsets() {
    return new Insets(0, 0, 0, 0);
  }

  public String getLabelText() {
    return leftLabel.getText();

  }

  /**
   * The label is made visible even if the width rule had hidden it. The next frame resize applies
   * the 800px rule again.
   */
  public void setLabelText(String text) {
    this.leftLabel.setVisible(true);
    this.leftLabel.setText(text);
  }

  /**
   * Paints a filled 13px circle in its colour. The circle is drawn at alpha 100 while hovered or
   * disabled, so the hover state is shown by translucency.
   */
  private class MacButton extends JButton {

    private final Color colour;
    private boolean mouseIn = false;

    public MacButton(Color colour) {
      this.colour = colour;
      setOpaque(false);
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // A click resets the hover flag, so the circle shows in full colour again after the
          // action.
          mouseIn = false;
          repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          mouseIn = true;
          repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
          mouseIn = false;
          repaint();
        }
      });
    }
    
      /**
       * The circle's position is computed from the size at first paint and is never rebuilt
       * afterwards.
       */
      private Shape cachedCircle = null;


    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      
      int width = getWidth();
      int height = getHeight();
      int diameter = 13;

      // Compute the circle once, on first paint
      if (cachedCircle == null) {
        int x = (width - diameter) / 2;
        int y = (height - diameter) / 2;
        cachedCircle = new Ellipse2D.Float(x, y, diameter, diameter);
        cachedWidth = width;
        cachedHeight = height;
      }

      Color drawColor;
      // Only an enabled, un-hovered button uses the full colour. Every other state keeps the same
      // RGB at alpha 100 out of 255.
      if (!mouseIn && this.isEnabled()) {
        drawColor = colour;
      } else {
        drawColor = new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 100);
      }

      g2.setColor(drawColor);
      g2.fill(cachedCircle);
      g2.dispose();
    }
  }

  /**
   * Draws a flat minimise or maximise glyph in the bar's foregroundColour, over a grey fill when
   * hovered. Any type other than "min" or "max" draws only the hover fill.
   */
  public class WindowControlButton extends JButton {

    private final String type;  // "min" or "max"
    boolean hovered = false;

    public WindowControlButton(String type) {
      this.type = type;
      setOpaque(false);
      setContentAreaFilled(false);
      setBorderPainted(false);
      setFocusPainted(false);
      this.setPreferredSize(new Dimension(40, 40));
      this.setForeground(new Color(200, 200, 200));
      this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

      this.setDoubleBuffered(true);

      addMouseListener(new java.awt.event.MouseAdapter() {
        @Override
        public void mouseEntered(java.awt.event.MouseEvent e) {
          hovered = true;
          repaint();
        }

        @Override
        public void mouseExited(java.awt.event.MouseEvent e) {
          hovered = false;
          repaint();
        }
      });
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g2.setColor(foregroundColour);

      int w = getWidth();
      int h = getHeight();

      if (hovered) {
        g2.setColor(new Color(100, 100, 100));
        g2.fill(new Rectangle(0, 0, this.getWidth(), this.getHeight()));

      }

      g2.setColor(foregroundColour);

      // Example at 40x40: "min" fills a 12x1 line from x 14 to 26 at y 23. "max" outlines a 12x12
      // box with rounded corners at (14,14).
      switch (type) {
        case "min" -> {
          g2.fillRect(w / 2 - 6, h / 2 + 3, 12, 1); // Lowercase minimise line
        }
        case "max" -> {
          g2.drawRoundRect(w / 2 - 6, h / 2 - 6, 12, 12, 4, 4); // Empty box
        }
        default -> {
        }
      }

      g2.dispose();
    }

  }

  /**
   * Draws a rounded box in fillColour with two one-pixel outlines behind the extra right-hand
   * buttons. Its colour comes from setBackground.
   */
  class rightPanelZone extends JPanel {

    // Cached shapes
    private Shape fillShape = null;
    private Shape outerBorderShape = null;
    private Shape innerBorderShape = null;

    private int cachedWidth = -1;
    private int cachedHeight = -1;

    private Color fillColour = new Color(51, 51, 51);

    public rightPanelZone(LayoutManager layout) {
      super();
      setLayout(layout);
      setOpaque(false);
    }

    /**
     * The colour goes only into fillColour, which paintComponent uses. JPanel's own background is
     * left as it is.
     */
    @Override
    public void setBackground(Color c) {
      this.fillColour = c;
      fillShape = null; // invalidate cache
      repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      Graphics2D g2 = (Graphics2D) g.create();

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      // Example: a zone of 80x34 gives width 70 and height 32. The fill is at (3,3) with size
      // 63x25.
      int width = getWidth() - 10;
      int height = getHeight() - 2;
      int arc = 8;
      int strokeThickness = 1;

      if (fillShape == null || cachedWidth != width || cachedHeight != height) {
        fillShape = new RoundRectangle2D.Float(3, 3, width - strokeThickness - 6, height - strokeThickness - 6, arc, arc);
        outerBorderShape = new RoundRectangle2D.Float(3, 3, width - strokeThickness - 6, height - strokeThickness - 6, arc, arc);
        // This shape starts one pixel further out and is two pixels larger than the fill, so it
        // draws a ring just outside the first outline.
        innerBorderShape = new RoundRectangle2D.Float(2, 2, width - strokeThickness - 4, height - strokeThickness - 4, arc, arc);

        cachedWidth = width;
        cachedHeight = height;
      }

      // Draw fill
      g2.setColor(fillColour);
      g2.fill(fillShape);

      // Outer stroke
      g2.setStroke(new BasicStroke(strokeThickness));
      g2.setColor(new Color(56, 58, 66));
      g2.draw(outerBorderShape);

      // Inner stroke
      g2.setColor(new Color(106, 107, 112));
      g2.draw(innerBorderShape);

      g2.dispose();
    }
  }

  /**
   * Callback for clicks on the title label. The cursor only changes to a hand once this listener
   * is set.
   */
  public static interface TitleBarLabelListener {

    public void onLabelClicked(MouseEvent e);

  }

  /**
   * Called before activateMaximise toggles the state, from both the maximise button and double
   * clicks.
   */
  public static interface MaximiseButtonListener {

    public void onMaximiseButtonClicked(MouseEvent e);

  }

  /**
   * Receives the close button's action. The title bar closes nothing itself, so without this
   * listener the button does nothing.
   */
  public static interface CloseListener {

    public void onCloseButtonClicked(ActionEvent e);

  }

  /**
   * An icon-only button that draws its image 2px smaller than the image's natural size, centred,
   * and at half opacity while hovered.
   */
  public static class rightPanelButton extends JButton {

    private Image myImage;
    private int imageWidth;
    private int imageHeight;
    private boolean mouseIn = false;

    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private int imageDrawX = 0;
    private int imageDrawY = 0;

    public rightPanelButton(ImageIcon image) {
      this.myImage = image.getImage();
      imageWidth = myImage.getWidth(null);
      imageHeight = myImage.getHeight(null);

      setOpaque(false);
      setContentAreaFilled(false);
      setBorderPainted(false);
      setFocusPainted(false);

      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
          mouseIn = true;
          repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
          mouseIn = false;
          repaint();
        }
      });

    }

    /**
     * The image is kept in myImage instead of being passed to JButton. Icons that are not
     * ImageIcons are painted once into an ARGB buffer of their own size. Resetting the cache
     * forces the draw position to be recomputed.
     */
    @Override
    public void setIcon(Icon icon) {
      if (icon instanceof ImageIcon) {
        this.myImage = ((ImageIcon) icon).getImage();
      } else {
        // Render non-image icons into an ARGB buffer
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        icon.paintIcon(null, g2, 0, 0);
        g2.dispose();
        this.myImage = image;
      }

      this.imageWidth = myImage.getWidth(null);
      this.imageHeight = myImage.getHeight(null);
      this.cachedWidth = -1;
      this.cachedHeight = -1;
      repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      Graphics2D g2d = (Graphics2D) g.create();

      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      int w = getWidth();
      int h = getHeight();

      // Only recompute offset if size changes
      if (w != cachedWidth || h != cachedHeight) {
        cachedWidth = w;
        cachedHeight = h;

        int drawW = imageWidth - 2;
        int drawH = imageHeight - 2;

        imageDrawX = (w - drawW) / 2 - 1;
        imageDrawY = (h - drawH) / 2 - 1;
      }

      if (this.myImage != null) {
        if (mouseIn) {
          Composite originalComposite = g2d.getComposite();
          // The alpha composite is set only for this draw and restored afterwards.
          g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
          g2d.drawImage(myImage, imageDrawX, imageDrawY, imageWidth - 2, imageHeight - 2, null);
          g2d.setComposite(originalComposite);
        } else {
          g2d.drawImage(myImage, imageDrawX, imageDrawY, imageWidth - 2, imageHeight - 2, null);
        }
      }

      g2d.dispose();
    }
  }

  /**
   * A close button showing the ✕ glyph through BasicButtonUI, with a grey hover fill. When
   * rounded, the fill has a rounded top-right corner to match the bar.
   */
  class WindowsCloseButton extends JButton {

    private boolean rounded;
    private boolean hovered = false;

    private Shape cachedShape = null;
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private boolean cachedRounded = false;

    public WindowsCloseButton() {
      setText("<html><center>✕</center></html>");
      setFont(new Font("SansSerif", Font.BOLD, 16));
      setFocusable(false);
      setBorderPainted(false);
      setContentAreaFilled(false);
      setOpaque(false);
      setUI(new BasicButtonUI());
      setMargin(new Insets(0, 0, 0, 0));
      setBorder(BorderFactory.createEmptyBorder());
      setPreferredSize(new Dimension(40, 40));
      setForeground(new Color(200, 200, 200));
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      setDoubleBuffered(true);

      // Starts rounded when the enclosing bar has rounded corners. activateMaximise changes this
      // later through setRounded.
      if (roundedCorners > 0) {
        setRounded(true);
      }

      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
          hovered = true;
          repaint();
        }

        @Override
        public void mouseExited(MouseEvent evt) {
          hovered = false;
          repaint();
        }
      });
    }

    /**
     * Clears the cached shape only when the value actually changes.
     */
    public void setRounded(boolean rounded) {
      if (this.rounded != rounded) {
        this.rounded = rounded;
        cachedShape = null; // force re-computation
        repaint();
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      int width = getWidth();
      int height = getHeight();
      int arc = 10;

      // Recompute shape only if needed
      if (cachedShape == null || width != cachedWidth || height != cachedHeight || rounded != cachedRounded) {
        // The path is square everywhere except the top-right corner. There a quadratic curve turns
        // through 10px, from (width - 10, 0) to (width, 10). It is used only when the button is
        // rounded and the bar's arc is positive.
        if (rounded && roundedCorners > 0) {
          Path2D path = new Path2D.Double();
          path.moveTo(0, 0);
          path.lineTo(width - arc, 0);
          path.quadTo(width, 0, width, arc);
          path.lineTo(width, height);
          path.lineTo(0, height);
          path.closePath();
          cachedShape = path;
        } else {
          cachedShape = new Rectangle(0, 0, width, height);
        }
        cachedWidth = width;
        cachedHeight = height;
        cachedRounded = rounded;
      }

      if (hovered) {
        g2.setColor(new Color(100, 100, 100));
        g2.fill(cachedShape);
      }

      // The label is painted after the hover fill, so the glyph sits on top. It is painted with
      // g2, so it is antialiased.
      super.paintComponent(g2);
      g2.dispose();
    }

  }
}
