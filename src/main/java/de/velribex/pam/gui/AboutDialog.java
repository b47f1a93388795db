package de.velribex.pam.gui;

import de.velribex.pam.Const;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class AboutDialog extends JDialog {

    private static final long serialVersionUID = 4711L;

    private static final Logger LOGGER = Utils.getLogger(AboutDialog.class);

    /**
     * Revision number that writeEmail puts into the mail subject; the version label shows
     * Const.VERSION_REVISION instead.
     */
    private final int revisionInt = 1;

    private final JButton okButton = new JButton();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final JLabel logoLabel = new JLabel();
    private final JPanel panel1 = new JPanel();
    private final JPanel buttonPanel = new JPanel();

    private final JPanel infoPanel = new JPanel();
    private final JLabel jLabel1 = new JLabel();
    private final JLabel jLabel2 = new JLabel();
    private final JLabel jLabel3 = new JLabel();
    private final JLabel jLabel4 = new JLabel();
    private final JLabel emailLabel = new JLabel("<HTML><U>E-Mail: info@vendor.example </U></HTML>");
    private final JLabel link = new JLabel("<HTML><U>https://www.vendor.example/</U></HTML>");

    /**
     * An exception from jbInit is logged and swallowed, so setIconImage and pack are then skipped
     * while the constructor still returns normally.
     */
    private AboutDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            jbInit();
            setIconImage(PamIcons.PAM_LOGO);
            pack();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
    }

    public AboutDialog() {
        // A null owner leaves the dialog without a parent frame, and modal true makes setVisible
        // block until dispose is called.
        this(null, Translation.getDefault().getText("AboutTitle"), true);
    }

    private void jbInit() throws Exception {
        panel1.setLayout(borderLayout1);
        okButton.setPreferredSize(new Dimension(85, 27));
        okButton.setText(Translation.getDefault().getText("OkButton"));
        okButton.addActionListener(this::okButton_actionPerformed);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        // The build date is formatted in the default locale's medium style, so the label reads as
        // the translated version text followed by "(date, Rev n)".
        String buildDate = Const.BUILD_DATE.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
        jLabel1.setText(Translation.getDefault().generateText("Version", Const.HUMAN_READABLE_VERSION) + " (" + buildDate + ", Rev " + Const.VERSION_REVISION + ")");
        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText(PAMFrame.firmname);
        jLabel2.setText("Copyright" + (char)169+ " " + Translation.getDefault().generateText("Copyright", Const.BUILD_DATE.getYear()));
        infoPanel.setLayout(gridBagLayout1);
        infoPanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)));
        panel1.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        logoLabel.setBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1));
        // The size is 1.1 times the default label font size, read from a throwaway JLabel and
        // truncated to int, so a 12-point default gives 13 (13.2 truncated).
        jLabel4.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, (int) (new JLabel().getFont().getSize2D() * 1.1)));
        jLabel4.setForeground(new Color(0, 0, 234));
        jLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel4.setText(Translation.getDefault().getText("License") + ": " + PAMFrame.firmname);
        getContentPane().add(panel1);
        panel1.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(okButton, null);
        panel1.add(infoPanel, BorderLayout.CENTER);

        emailLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        emailLabel.setForeground(new Color(0, 0, 230));
        emailLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Every click count of one or more triggers the mail; writeEmail already catches
                // its own exceptions, so this catch only guards the call itself.
                if (e.getClickCount() > 0) {
                    try {
                        writeEmail();
                    } catch (Exception e1) {
                        // NOTE: Ignored
                    }
                }
            }
        });

        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.setForeground(new Color(0, 0, 230));
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Without Desktop support a click does nothing, and failures from browse are
                // dropped without logging.
                if (e.getClickCount() > 0 && Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        URI uri = new URI("https://www.vendor.example");
                        desktop.browse(uri);
                    } catch (Exception e1) {
                        // NOTE: Ignored
                    }
                }
            }
        });
        updateLogoLabelPicture();
        infoPanel.add(jLabel1, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        infoPanel.add(jLabel2, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        infoPanel.add(logoLabel, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 80, 5, 80), 0, 0));
        infoPanel.add(jLabel4, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 45, 0, 45), 0, 0));
        infoPanel.add(emailLabel, new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 45, 0, 45), 0, 0));
        infoPanel.add(link, new GridBagConstraints(1, 6, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 45, 0, 45), 0, 0));

        setResizable(false);
    }

    /**
     * Disposing ends the modal wait of whoever called setVisible.
     */
    private void okButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    private void updateLogoLabelPicture() {
        Image logo = PamIcons.ABOUT_DIALOG_PIC1;
        // The logo is scaled to a fixed 290x95 whatever its aspect ratio; hint 0 is
        // Image.SCALE_DEFAULT.
        ImageIcon logoIcon = new ImageIcon(logo.getScaledInstance(290, 95, 0));
        logoLabel.setIcon(logoIcon);
    }

    /**
     * Sends the dialog behind other windows, then builds a mailto URI whose subject holds the
     * version text, revisionInt and the firm name with spaces encoded, and hands it to the desktop
     * mail client. Any failure is logged and shown in an error dialog owned by this one, including
     * characters the URI constructor rejects or a platform without mail support.
     */
    private void writeEmail() throws Exception {
        try {
            toBack();
            String emailSubject = prepStringToUri(Translation.getDefault().generateText("Version", Const.HUMAN_READABLE_VERSION))
                + "(rev:%20" + revisionInt + ",%20" + prepStringToUri(PAMFrame.firmname) + ")";
            String email = "mailto:software@lab.example" + "?subject=" + emailSubject;
            URI emailURI = new URI(email);
            Desktop.getDesktop().mail(emailURI);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
            Utils.showErrorMessageDialog(this, "Fehler");
        }
    }

    /**
     * Encodes only spaces, splitting on single spaces and appending %20 after every piece, so a
     * trailing %20 always remains: "Version 2" becomes "Version%202%20". Other reserved characters
     * pass through unchanged.
     */
    private String prepStringToUri(String pString) {
        StringBuilder UriString = new StringBuilder();
        String[] result = pString.split(" ");
        for (String element : result) {
            UriString.append(element).append("%20");
        }
        return UriString.toString();
    }
}
