/*
 * Attaches JavaHelp context help to a screen's help button and help key. A German and an English
 * help set are each loaded once when the class initializes, and each call picks one from the
 * configured language. If either help set fails to load, class initialization fails.
 */
package de.velribex.pam;

import java.awt.Component;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractButton;

public class PamHelp {
    /**
     * Declared before the help sets so that it is already set when getHelpSet logs a load failure
     * during static initialization.
     */
    private static final Logger LOGGER = Utils.getLogger(PamHelp.class);
    private static final HelpSet HELPSET_DE = getHelpSet("PAM_de.hs");
    private static final HelpBroker HELPBROKER_DE = HELPSET_DE.createHelpBroker();
    private static final HelpSet HELPSET_EN = getHelpSet("PAM_en.hs");
    private static final HelpBroker HELPBROKER_EN = HELPSET_EN.createHelpBroker();

    private static HelpSet getHelpSet(String helpsetfile) {
        try {
            var cl = PamHelp.class.getClassLoader();
            URL hsURL = HelpSet.findHelpSet(cl, helpsetfile);
            return new HelpSet(cl, hsURL);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HelpSet %s not found".formatted(helpsetfile), e);
            throw new RuntimeException("Failed to load HelpSet", e);
        }
    }

    public static void enableHelp(final AbstractButton helpButton, final Component pane, final String helpSetIdDe, final String helpSetIdEn) {
        helpButton.setText(Translation.getDefault().getText("Help"));
        // Only the exact code "de" selects the German set with helpSetIdDe; any other language
        // gets the English set and helpSetIdEn. Both branches show help-key topics in a secondary
        // window.
        if (Config.getLanguage().equals("de")) {
            HELPBROKER_DE.enableHelpOnButton(helpButton, helpSetIdDe, HELPSET_DE);
            HELPBROKER_DE.enableHelpKey(pane, helpSetIdDe, HELPSET_DE, "javax.help.SecondaryWindow", "");
        } else {
            HELPBROKER_EN.enableHelpOnButton(helpButton, helpSetIdEn, HELPSET_EN);
            HELPBROKER_EN.enableHelpKey(pane, helpSetIdEn, HELPSET_EN, "javax.help.SecondaryWindow", "");
        }
    }

}
