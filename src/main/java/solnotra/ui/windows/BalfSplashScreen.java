package solnotra.ui.windows;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Displays a splash screen with a logo and information.
 */
@SuppressWarnings("all")
public class BalfSplashScreen extends JWindow {

    String loadingText;
    final JLabel loading;
    private final Timer timer;

    /**
     * Constructor.
     *
     * @param appName          The name of the app.
     * @param name             The title text shown at the top.
     * @param copyright        The copyright text.
     * @param loadingMessage   The loading message.
     * @param logo             The logo as an ImageIcon.
     * @param backgroundColour The colour of the background.
     * @param appIcon          The icon of the app.
     */
    public BalfSplashScreen(String appName, String name, String copyright, String loadingMessage, ImageIcon logo, Color backgroundColour, ImageIcon appIcon) {
        // These are macOS-specific AWT properties.
        System.setProperty("apple.awt.application.name", appName);
        System.setProperty("apple.awt.application.appearance", "system");

        if (appIcon != null) {
            this.setIconImage(appIcon.getImage());

            // The taskbar icon is optional. Any failure, including an unsupported feature, is
            // swallowed so the splash still appears.
            try {
                if (Taskbar.isTaskbarSupported()) {
                    Taskbar.getTaskbar().setIconImage(appIcon.getImage());
                }
            } catch (Exception ignored) {
            }
        }

        // The rounded container becomes the content pane, and all other components are nested
        // inside it.
        JPanel container = UIUtils.roundFrame(this, 30, backgroundColour);

        final JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BorderLayout(10, 10));

        this.add(container);

        loadingText = loadingMessage.replaceAll("\\.+$", "");
        JLabel logoLabel = null;
        if (logo != null) {
            // Scales to a fixed 64x64 whatever the source aspect ratio.
            Image scaledImage = logo.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH); // Resize to 64x64

            logoLabel = new JLabel(new ImageIcon(scaledImage), SwingConstants.CENTER);
            logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        }

        final JLabel title = new JLabel(name, SwingConstants.CENTER);
        title.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14));
        title.setForeground(Color.WHITE);
        title.setBorder(new EmptyBorder(8, 0, 8, 0));

        // loadingText keeps the base message without trailing dots, so each tick rebuilds the label
        // from it instead of stacking dots.
        loading = new JLabel(loadingMessage, SwingConstants.CENTER);
        loading.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14));
        loading.setForeground(Color.LIGHT_GRAY);

        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        if (logo != null) {
            content.add(logoLabel, BorderLayout.NORTH);
        }

        JPanel mainContent = new JPanel(new BorderLayout());
        JLabel copyrightLbl = new JLabel(copyright, SwingConstants.CENTER);
        copyrightLbl.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14));
        copyrightLbl.setForeground(Color.WHITE);
        copyrightLbl.setBorder(new EmptyBorder(0, 0, 20, 0));

        mainContent.add(title, BorderLayout.NORTH);
        mainContent.add(copyrightLbl, BorderLayout.CENTER);
        mainContent.setOpaque(false);

        content.add(mainContent, BorderLayout.CENTER);
        content.add(loading, BorderLayout.SOUTH);
        container.add(content, BorderLayout.CENTER);

        setContentPane(container);
        setSize(350, 220);
        setLocationRelativeTo(null);

        // Every 600 ms cycles "Loading" -> "Loading." -> "Loading.." -> "Loading..." -> "Loading".
        // The suffixes are tested longest first because "..." also ends with ".." and ".". A base
        // message that already ends in dots enters the cycle part way through.
        timer = new Timer(600, e -> {
            if (loading.getText().endsWith("...")) {
                loading.setText(loadingText);
            } else if (loading.getText().endsWith("..")) {
                loading.setText(loadingText + "...");
            } else if (loading.getText().endsWith(".")) {
                loading.setText(loadingText + "..");
            } else {
                loading.setText(loadingText + ".");
            }
        });

        timer.start();
    }

    /**
     * Shows the window, blocks the calling thread for the given time, then hides and disposes it
     * and stops the loading animation.
     * An interruption only ends the wait early, and the window is still closed.
     */
    public void showFor(int milliseconds) {
        setVisible(true);

        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setVisible(false);
        dispose();
        timer.stop();
    }
}
