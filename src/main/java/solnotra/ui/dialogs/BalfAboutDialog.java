/*
 * Builds a window that shows a bold title, a read-only scrolling text area and a row of buttons.
 * The text area holds the caller's message followed by fixed credit text and the running Java
 * version. The optional caller button and the Done button both call close, which hides whatever
 * window contains the clicked button. The constructor sizes the frame with pack but never shows
 * it, so the caller must make it visible.
 */
package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("all")
public class BalfAboutDialog extends JFrame {

    Color background;
    private static final long serialVersionUID = -5246323084901677773L;

    public BalfAboutDialog(String aboutWhat, String msg, JButton button) {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("About " + aboutWhat);

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout(0, 0));

        JPanel top = new JPanel();
        JLabel lblTitle = new JLabel(aboutWhat);
        top.add(lblTitle);
        outerPanel.add(top, BorderLayout.NORTH);


        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        outerPanel.add(scrollPane, BorderLayout.CENTER);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        scrollPane.setMaximumSize(new Dimension(300, 9999));

        JTextArea lblMainInformation = new JTextArea("");
        lblMainInformation.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollPane.setViewportView(lblMainInformation);
        lblMainInformation.setEditable(false);
        // Giving the text area the window's background makes the text read like a label rather
        // than an input field.
        lblMainInformation.setBackground(getContentPane().getBackground());
        lblTitle.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 18));

        lblMainInformation.setFont(BalfLafManager.getBalfLafFont().deriveFont(14f));

        // Forces the credit text onto a new line after the message: for example "Hello" becomes
        // "Hello\n", and the appended "\n" then leaves one blank line before the credit text.
        if (!msg.endsWith("\n")) {
            msg += "\n";
        }

        msg += "\nUI built with BalfLaf version 1.0\nCopyright Sam Example 2025";

        String version = System.getProperty("java.version");
        // The version line is added only when the property is non-empty. The TERM environment
        // variable, when it is set, is appended in brackets.
        if (!version.isEmpty()) {
            msg += "\n\nJava version: " + version + (System.getenv("TERM") != null ? " [" + System.getenv("TERM") + "]" : "");
        }

        lblMainInformation.setText(msg);

        JPanel panel = new JPanel();
        outerPanel.add(panel, BorderLayout.SOUTH);

        // The optional button is placed before Done and, if it is a BalfButton, gets the same
        // style as Done; clicking it hides the window.
        if (button != null) {
            panel.add(button);

            if (button instanceof BalfButton) {
                ((BalfButton) button).useJBStyle(true);
                ((BalfButton) button).disableDarkMode();
                ((BalfButton) button).setRounded(30);
            }

            button.addActionListener((e) -> {
                close(button);

            });
        }

        BalfButton btnDoneButton = new BalfButton("Done", 30);
        btnDoneButton.disableDarkMode();
        btnDoneButton.useJBStyle(true);
        btnDoneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                close(btnDoneButton);

            }
        });
        panel.add(btnDoneButton);

        outerPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        // pack sizes the frame to the preferred sizes of the title, text and button row.
        this.setContentPane(outerPanel);
        pack();

    }


    /**
     * Hides the window that contains the component without disposing it, so the window can be
     * shown again. A component that is not inside any window is ignored.
     */
    private void close(Component c) {
        Window w = SwingUtilities.getWindowAncestor(c);
        if (w != null) {
            w.setVisible(false);
        }
    }
}
