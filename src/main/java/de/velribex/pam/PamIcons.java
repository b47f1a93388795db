/*
 * Loads the application's image resources from the icons folder next to this class into shared
 * constants: Swing ImageIcons, plain AWT images and com.lowagie.text images for PDF output. Every
 * constant is read eagerly when the class initializes, so one unreadable file makes the whole
 * class unusable. The two startup images are different: they are read anew on each call.
 */
package de.velribex.pam;

import com.lowagie.text.BadElementException;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An enum without constants serves only as a holder for the static fields and cannot be
 * instantiated.
 */
public enum PamIcons {
    ;

    public static final ImageIcon _13B = loadImageIcon("13B.gif");
    /**
     * PDF variants read the same file a second time as raw bytes, so a picture used both on screen
     * and in a document is held twice, in two forms.
     */
    public static final com.lowagie.text.Image _13B_PDF = loadPdfImage("13B.gif");
    public static final ImageIcon _15 = loadImageIcon("15.gif");
    public static final ImageIcon _25_FIND_FILE = loadImageIcon("25 - Find File.gif");
    public static final ImageIcon _35FLOPPY = loadImageIcon("35Floppy.gif");
    public static final java.awt.Image ABOUT_DIALOG_PIC1 = loadBufferedImage("AboutDialogPic1.gif");
    public static final ImageIcon COMPARE_MATERIALS = loadImageIcon("CompareMaterials.gif");
    public static final ImageIcon FIRE = loadImageIcon("FIRE.gif");
    public static final com.lowagie.text.Image FIRE_PDF = loadPdfImage("FIRE.gif");
    public static final ImageIcon FOLDER_COMPRESSED = loadImageIcon("Folder - Compressed.gif");
    public static final ImageIcon DENSITY_WITH_PRESSURE_SHIFT = loadImageIcon("BLAHAJ.png");
    public static final com.lowagie.text.Image FOLDER_COMPRESSED_PDF = loadPdfImage("Folder - Compressed.gif");
    public static final ImageIcon GRAPH02 = loadImageIcon("GRAPH02.gif");
    public static final ImageIcon GRAPHIC_EXPORT = loadImageIcon("Graphic_export.gif");
    public static final ImageIcon KOPFZEILE = loadImageIcon("Kopfzeile.png");
    public static final ImageIcon LITENING = loadImageIcon("LITENING.gif");
    public static final com.lowagie.text.Image LITENING_PDF = loadPdfImage("LITENING.gif");
    public static final java.awt.Image PAM_ICON = loadBufferedImage("pam_icon.gif");
    public static final java.awt.Image PAM_LOGO = loadBufferedImage("PamLogo.png");
    public static final ImageIcon SHDOCVW_017 = loadImageIcon("Shdocvw 017.gif");
    public static final ImageIcon TEMP_SHIFT = loadImageIcon("TempShift.gif");
    public static final ImageIcon TITEL_VORLAGE = loadImageIcon("TitelVorlage.png");
    public static final ImageIcon TRIANGLE = loadImageIcon("Triangle.gif");
    public static final ImageIcon WATER = loadImageIcon("WATER.gif");
    public static final com.lowagie.text.Image WATER_PDF = loadPdfImage("WATER.gif");
    public static final ImageIcon ZOOM_MINUS = loadImageIcon("zoom-.gif");
    public static final ImageIcon ZOOM_PLUS = loadImageIcon("zoom+.gif");

    public static final ImageIcon ZOOM1 = loadImageIcon("zoom1.gif");

    /**
     * Only the AWT image is kept; the wrapping ImageIcon is discarded after loading.
     */
    public static final java.awt.Image ZOOM24 = loadImageIcon("Zoom24.gif").getImage();


    /**
     * The path is resolved relative to this class's package. Try-with-resources closes the stream,
     * and an IOException is rethrown unchecked with the filename in its message.
     */
    private static BufferedImage loadBufferedImage(String filename) {
        try (var is = PamIcons.class.getResourceAsStream("icons/" + filename)) {
            return ImageIO.read(is);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load icon %s".formatted(filename), e);
        }
    }

    private static ImageIcon loadImageIcon(String filename) {
        return new ImageIcon(loadBufferedImage(filename));
    }

    /**
     * Each call decodes the file again and returns a new, uncached image that the caller owns.
     */
    public static BufferedImage loadOriginalPamStartupDe() {
        return loadBufferedImage("OriginalPamStartupDe.png");
    }

    public static BufferedImage loadOriginalPamStartupEn() {
        return loadBufferedImage("OriginalPamStartupEn.png");
    }

    /**
     * Hands the encoded bytes to the PDF library. A read error and a rejected image are both
     * rethrown as one unchecked exception whose message omits the filename.
     */
    private static com.lowagie.text.Image loadPdfImage(String image) {
        try (var is = PamIcons.class.getResourceAsStream("icons/" + image)) {
            var data = is.readAllBytes();
            return com.lowagie.text.Image.getInstance(data);
        } catch (BadElementException | IOException e) {
            throw new RuntimeException("Failed to load ICON!", e);
        }
    }

}
