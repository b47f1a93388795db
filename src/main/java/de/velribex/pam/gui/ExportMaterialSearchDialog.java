package de.velribex.pam.gui;

import com.formdev.flatlaf.util.SystemFileChooser;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.velribex.pam.Config;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.export.ExportGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for the PDF-Export of all or selected materials found by a certain search
 */
public class ExportMaterialSearchDialog extends JDialog {
    private static final Logger LOGGER = Utils.getLogger(ExportMaterialSearchDialog.class);

    private static final long serialVersionUID = -464698826865615548L;
    /**
     * Footer text that setCopyrightPageNumber writes at each manual page break and after the last
     * table.
     */
    private static final String COPYRIGHT = "Copyright Example Polymer Institute";

    private final PAMFrame pamFrame;
    /**
     * Result rows with one String per cell; createPDF fills a nine-column table cell by cell, so
     * rows line up only when each row has nine entries.
     */
    private final String[][] tableData;
    /**
     * Printed as the single cell under the search summary header.
     */
    private final String statusBarString;
    /**
     * Search criteria texts, one table row each; their count also shrinks the row budget of the
     * first page in createPDF.
     */
    private final List<String> constraints;
    private final JPanel mainPanel = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    private final JPanel panel1 = new JPanel();
    private final JLabel fileNameLabel = new JLabel(Translation.getDefault().getText("FileName") + ":");
    private final JLabel pictureFileLabel = new JLabel(Translation.getDefault().getText("PictureFile") + ":");
    /**
     * Preview of the title banner, which setPicture scales to 324 by 33 pixels.
     */
    private final JLabel picture = new JLabel();
    private final JButton okButton = new JButton(Translation.getDefault().getText("OkButton"));
    private final JButton cancelButton = new JButton(Translation.getDefault().getText("OptionCancel"));
    private final JButton browseFileButton = new JButton("...");
    private final JButton browsePictureButton = new JButton("...");
    /**
     * The dialog itself, used as the parent of the overwrite prompt raised inside the OK listener.
     */
    private final ExportMaterialSearchDialog pointer;
    private final JTextField pictureTextField = new JTextField();
    private final JTextField fileNameTextField = new JTextField();

    /**
     * The search dialog this one is centred on, also used as the parent of the export failure
     * messages.
     */
    private final MaterialSearchDialog msd;

    /**
     * jbInit runs before msd and constraints are assigned; this works because its listeners read
     * those fields only when a button is clicked. An exception in jbInit is logged, and the dialog
     * is still sized and placed.
     */
    public ExportMaterialSearchDialog(PAMFrame frame, MaterialSearchDialog msd, String title, boolean modal,
                                      String[][] tableData, List<String> constraints, String statusBarString) {
        super(frame, title, modal);
        pointer = this;
        pamFrame = frame;
        this.tableData = tableData;
        this.statusBarString = statusBarString;
        try {
            jbInit();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Encountered Exception", ex);
        }
        this.setSize(400, 180);
        this.msd = msd;
        setLocationRelativeTo(msd);
        this.constraints = constraints;
    }

    /**
     * Wires the four buttons, fills both text fields with defaults, renders the first preview, and
     * lays out the labels, fields and browse buttons in a GridBagLayout with OK and Cancel below.
     */
    private void jbInit() {
        browseFileButton.setMaximumSize(new Dimension(30, 21));
        browseFileButton.setMinimumSize(new Dimension(30, 21));
        browsePictureButton.setMaximumSize(new Dimension(30, 21));
        browsePictureButton.setMinimumSize(new Dimension(30, 21));

        okButton.addActionListener(event -> {
            String fileName = fileNameTextField.getText();
            String picture = pictureTextField.getText();
            try {
                // Paths.get throws on a string that is not a valid path, and the catch below turns
                // that into the export failure message. Only an existing regular file triggers the
                // prompt, not a directory.
                if (Files.isRegularFile(Paths.get(fileName))) {
                    //bestimmungsdatei existiert schon. Ueberschreiben?
                    Object[] options = {Translation.getDefault().getText("OptionYes"), Translation.getDefault().getText("OptionCancel")};
                    String title = Translation.getDefault().getText("OverwriteFile");
                    String msg = Translation.getDefault().getText("OverwriteFileQuestion");
                    // Cancel is the default option. Closing the prompt window yields -1, which,
                    // like Cancel (1), is not 0 and ends the handler without exporting.
                    int choice = JOptionPane.showOptionDialog(pointer, msg, title,
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                    //abbruch
                    if (choice != 0) {
                        return;
                    }
                }
                // On failure the dialog stays open with the entered values, so the user can
                // correct the path and press OK again.
                if (!createPDF(fileName, pamFrame, picture, tableData)) {
                    Utils.showErrorMessageDialog(msd, Translation.getDefault().getText("ExportFailed"));
                    return;
                }
                // Only the system's separator counts here. For "C:\exp\Materials.pdf" the stored
                // path becomes "C:\exp"; a name without a separator leaves the stored path
                // unchanged.
                int index = fileNameTextField.getText().lastIndexOf(File.separator);
                if (index != -1) {
                    Config.setLastExportPath(fileNameTextField.getText().substring(0, index));
                }
                // The dialog closes only after a successful export; any exception above leaves it
                // open and shows the failure message.
                dispose();
            } catch (Exception e) {
                Utils.showErrorMessageDialog(msd, Translation.getDefault().getText("ExportFailed"));
            }

        });

        cancelButton.addActionListener(event -> dispose());

        browsePictureButton.addActionListener(this::pictureBrowseButton_actionPerformed);
        browseFileButton.addActionListener(this::browseButton_actionPerformed);

        picture.setPreferredSize(new Dimension(324, 33));
        // The default title picture comes from the install directory; setPicture then shows it, or
        // leaves the preview empty if the file is absent.
        pictureTextField.setText(Config.INSTALLPATH.resolve("ICONS/TitelbildRechts.PNG").toString());
        setPicture();
        fileNameTextField.setColumns(20);
        // The default target is "Materials.pdf" in the last export directory (the install path
        // before any export), joined with the system's separator.
        fileNameTextField.setText(Objects.requireNonNullElse(Config.getLastExportPath(), Config.INSTALLPATH.toString())
                + File.separator + "Materials.pdf");
        pictureTextField.setColumns(20);

        mainPanel.setLayout(new GridBagLayout());
        mainPanel.add(fileNameLabel,
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(fileNameTextField,
                new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(browseFileButton,
                new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        mainPanel.add(pictureFileLabel,
                new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        mainPanel.add(pictureTextField,
                new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        mainPanel.add(browsePictureButton,
                new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        mainPanel.add(picture,
                new GridBagConstraints(1, 8, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        panel1.setLayout(new BorderLayout());
        panel1.add(mainPanel, BorderLayout.CENTER);
        panel1.add(buttonPanel, BorderLayout.SOUTH);
        this.getContentPane().add(panel1);
    }

    /**
     * Converts the rendered banner to a PDF image, indents it 50 points and adds it at the current
     * position, which is the top of a page at each call from createPDF. An exception is shown in
     * an error dialog, and the export goes on without the picture.
     */
    private static void setTitlePicture(Document document, BufferedImage pdfTitle) {
        try {

            Image img = ExportGenerator.toPdfImage(pdfTitle);
            img.scaleAbsoluteWidth(500);
            img.scaleAbsoluteHeight(60);
            img.scalePercent(60);
            img.setIndentationLeft(50);
            document.add(img);
        } catch (Exception e) {
            Utils.showErrorMessageDialog(PAMFrame.pamFrame, e.getMessage());
        }
    }

    /**
     * Returns false when the target cannot be written or when building the document throws.
     * Problems with the title picture, the centred heading, the column widths or the footer are
     * only shown or logged and do not fail the export.
     */
    @SuppressWarnings("Duplicates")
    private boolean createPDF(String fileName, PAMFrame pamFrame, String picture, String[][] tableData) {

        // Writing a few characters first checks that the path can be created and written, for
        // example that its directory exists. This truncates an existing file, which the OK handler
        // has already confirmed to overwrite.
        File testfile = new File(fileName);
        try {
            FileWriter tester = new FileWriter(testfile, Utils.NATIVE_ENCODING);
            tester.write("xxxxx");
            tester.close();
        } catch (IOException e) {
            return false;
        }

        // The banner is built from the untrimmed picture field, while the preview in setPicture
        // trims it.
        BufferedImage pdfTitle = createPDFTitle("", picture);
        // A4 with a left margin of 20 points and 10 points on the other sides.
        Document document = new Document(PageSize.A4, 20, 10, 10, 10);

        try {
            // The FileOutputStream replaces the probe characters; the writer also supplies the
            // direct content used for footers and the current page number.
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(fileName));
            document.open();
            setTitlePicture(document, pdfTitle);

            Font f = FontFactory.getFont(FontFactory.HELVETICA_BOLD, FontFactory.defaultEncoding, 14, Font.UNDERLINE);
            PdfContentByte cb = writer.getDirectContent();
            inTheMiddle(document, new Paragraph(Translation.getDefault().getText("MaterialDataOverview"), f));

            //print database info

            PdfPTable tbDatabase = new PdfPTable(2);
            tbDatabase.setSpacingBefore(20);
            addNewHeaderCell(tbDatabase, Translation.getDefault().getText("DatabaseName"));
            addNewHeaderCell(tbDatabase, Translation.getDefault().getText("Date"));
            addNewCell(tbDatabase, DataAccess.databasename);
            // The pattern uses the default locale, so day and month names follow the system
            // language. The time is taken once, when the export runs.
            DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy - HH:mm ");
            String date = dateFormat.format(new Date());
            addNewCell(tbDatabase, date);
            document.add(tbDatabase);

            // print kind of search summary
            PdfPTable tbSearchSummary = new PdfPTable(1);
            tbSearchSummary.setSpacingBefore(20);
            addNewHeaderCell(tbSearchSummary, Translation.getDefault().getText("searchSummary"));
            addNewCell(tbSearchSummary, statusBarString);
            document.add(tbSearchSummary);

            //print all searchcriteria
            int sizeOfSearchcriteriList = 9;
            PdfPTable tbSearchCriteria = new PdfPTable(1);
            tbSearchCriteria.setSpacingBefore(20);
            addNewHeaderCell(tbSearchCriteria, Translation.getDefault().getText("OneSearchCriteria"));
            for (String element : constraints) {
                addNewCell(tbSearchCriteria, element);
                ++sizeOfSearchcriteriList;
            }
            document.add(tbSearchCriteria);

            // table with all materials
            PdfPTable tb = new PdfPTable(9);
            setHeader(tb);

            // For example, three criteria give 9 + 3 = 12, so the first page takes 43 - 12 = 31
            // rows.
            int firstSiteSize = 43 - sizeOfSearchcriteriList;
            boolean isFirstSite = true;
            int nrOfElementsOnOneSite = 1;

            for (int i = 0; i < tableData.length; ++i) {
                for (int j = 0; j < tableData[i].length; ++j) {
                    addNewCell(tb, tableData[i][j]);
                }
                if (isFirstSite) {
                    // With 31 as above, i = 30 is the 31st row and ends page one. The flag then
                    // switches to the other branch, so this modulo test ends a page only once.
                    if (i % firstSiteSize == firstSiteSize - 1) {
                        // The footer is drawn before the table is added, so it lands on the page
                        // where the table starts and shows that page's number.
                        setCopyrightPageNumber(cb, writer);
                        document.add(tb);
                        document.newPage();
                        setTitlePicture(document, pdfTitle);
                        inTheMiddle(document, new Paragraph(Translation.getDefault().getText("MaterialDataOverview"), f));
                        tb = new PdfPTable(9);
                        setHeader(tb);
                        isFirstSite = false;
                    }
                } else {
                    // Later pages count estimated lines instead of rows. The count starts at 1 on
                    // the second page and at 0 after later breaks. The current row's cells are
                    // already in tb when the budget is found full, so that row closes the page
                    // while its lines are counted toward the next page.
                    if (nrOfElementsOnOneSite >= 43) {
                        setCopyrightPageNumber(cb, writer);
                        document.add(tb);
                        document.newPage();
                        setTitlePicture(document, pdfTitle);
                        inTheMiddle(document, new Paragraph(Translation.getDefault().getText("MaterialDataOverview"), f));
                        tb = new PdfPTable(9);
                        setHeader(tb);
                        nrOfElementsOnOneSite = 0;
                    }
                    // Only the first column, the material name, is weighed, at one line per
                    // started 29 characters. For example, a 60-character name counts 60 / 29 + 1 =
                    // 3 lines. A null name throws, and the export fails.
                    int nameLength = tableData[i][0].length();
                    nrOfElementsOnOneSite += (nameLength / 29 + 1);
                }
            }
            // The last, possibly partial, table gets the same footer; with no result rows it still
            // holds the header row.
            setCopyrightPageNumber(cb, writer);
            // add the rows of the last page
            document.add(tb);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
            document.close();
            return false;
        }

        document.close();

        return true;
    }

    /**
     * Gives a material table nine relative column widths, 200 of 630 for the material name, and
     * adds its header row of four text headers and five icon headers. Each page's table is started
     * here, so the header repeats after every manual break.
     */
    private void setHeader(PdfPTable tb) {
        tb.setSpacingBefore(20);
        float[] widths = {200, 110, 60, 60, 40, 40, 40, 40, 40};
        try {
            tb.setWidths(widths);
        } catch (DocumentException e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
        }
        addNewHeaderCell(tb, Translation.getDefault().getText("Material"));
        addNewHeaderCell(tb, Translation.getDefault().getText("Date"));
        addNewHeaderCell(tb, Translation.getDefault().getText("MFR"));
        addNewHeaderCell(tb, Translation.getDefault().getText("MVR"));
        addNewHeaderCellIcon(tb, PamIcons.WATER_PDF);
        addNewHeaderCellIcon(tb, PamIcons.FOLDER_COMPRESSED_PDF);
        addNewHeaderCellIcon(tb, PamIcons._13B_PDF);
        addNewHeaderCellIcon(tb, PamIcons.FIRE_PDF);
        addNewHeaderCellIcon(tb, PamIcons.LITENING_PDF);
    }

    /**
     * Scales the given icon to 20 by 20 points and wraps it in a centred cell with the same
     * light-yellow background as the text headers.
     */
    private void addNewHeaderCellIcon(PdfPTable tb, Image image) {
        image.scaleAbsoluteHeight(20);
        image.scaleAbsoluteWidth(20);
        PdfPCell cell = new PdfPCell(image);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new Color(255, 255, 203));
        tb.addCell(cell);

    }

    private static void setCopyrightPageNumber(PdfContentByte cb, PdfWriter writer) {
        try {
            BaseFont bf = BaseFont.createFont(FontFactory.HELVETICA_OBLIQUE, FontFactory.defaultEncoding, false);
            cb.beginText();
            cb.setFontAndSize(bf, 8);
            cb.setTextMatrix(35, 60);
            cb.showText(COPYRIGHT);
            cb.showTextAligned(Element.ALIGN_RIGHT, Translation.getDefault().getText("Page") + " " + writer.getPageNumber(), 530, 60, 1);
            cb.endText();
        } catch (IOException | DocumentException e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
        }
    }

    /**
     * Header cells are fixed at 15 points high, so text that needs more height is cut off.
     */
    private static void addNewHeaderCell(PdfPTable tb, String text) {
        PdfPCell cell = new PdfPCell(new Phrase(text, FontFactory.getFont(FontFactory.HELVETICA, FontFactory.defaultEncoding, 10, Font.NORMAL)));
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBackgroundColor(new Color(255, 255, 203));
        cell.setFixedHeight(15);
        tb.addCell(cell);

    }

    /**
     * Data cells have no fixed height and wrap long text onto more lines.
     */
    private static void addNewCell(PdfPTable tb, String text) {
        PdfPCell cell = new PdfPCell(new Phrase(text, FontFactory.getFont(FontFactory.HELVETICA, FontFactory.defaultEncoding, 10, Font.NORMAL)));
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tb.addCell(cell);

    }

    /**
     * Centres a paragraph by putting it in the wide middle column of a borderless three-column
     * table with widths 180:400:10. disableBorderSide(15) removes all four borders, since TOP 1 +
     * BOTTOM 2 + LEFT 4 + RIGHT 8 = 15.
     */
    private static void inTheMiddle(Document docu, Paragraph para) {
        try {
            PdfPTable tb;
            PdfPCell cell1;
            PdfPCell cell2;
            PdfPCell cell3;

            tb = new PdfPTable(3);
            cell1 = new PdfPCell();
            cell2 = new PdfPCell();
            cell3 = new PdfPCell();
            cell2.addElement(para);
            float[] widths = {180, 400, 10};
            tb.setWidths(widths);
            cell1.disableBorderSide(15);
            cell2.disableBorderSide(15);
            cell3.disableBorderSide(15);
            cell2.setHorizontalAlignment(Element.ALIGN_MIDDLE);
            tb.addCell(cell1);
            tb.addCell(cell2);
            tb.addCell(cell3);

            docu.add(tb);
        } catch (DocumentException e) {
            // the paragraph is left out
        }
    }

    /**
     * Opens a save chooser in the last export directory, or the install directory if none is
     * stored, with the current file name preselected. On approval the field gets the absolute
     * path, and the parent directory is stored at once, even if the export is later cancelled.
     */
    private void browseButton_actionPerformed(ActionEvent e) {

        File lastPath;
        if (Config.getLastExportPath() != null) {
            lastPath = new File(Config.getLastExportPath());
        } else {
            lastPath = Config.INSTALLPATH.toFile();
        }
        SystemFileChooser chooser = new SystemFileChooser(lastPath);
        chooser.setSelectedFile(new File(Utils.getFileNameFromPath(fileNameTextField.getText())));
        if (chooser.showSaveDialog(this) == SystemFileChooser.APPROVE_OPTION) {
            fileNameTextField.setText(chooser.getSelectedFile().getAbsolutePath());
            Config.setLastExportPath(chooser.getSelectedFile().getParent());
        }
    }

    /**
     * Opens a file chooser in the install directory with the current picture name preselected.
     * setPicture also runs when the chooser is cancelled, so a path typed into the field reaches
     * the preview too.
     */
    private void pictureBrowseButton_actionPerformed(ActionEvent e) {

        File lastPath = Config.INSTALLPATH.toFile();
        SystemFileChooser chooser = new SystemFileChooser(lastPath);
        chooser.setSelectedFile(new File(Utils.getFileNameFromPath(pictureTextField.getText())));
        if (chooser.showOpenDialog(this) == SystemFileChooser.APPROVE_OPTION) {
            pictureTextField.setText(chooser.getSelectedFile().getAbsolutePath());
            lastPath = chooser.getSelectedFile();
        }
        setPicture();
    }

    /**
     * Refreshes the preview only for an existing regular file; otherwise the previous preview
     * stays. The banner is scaled to 324 by 33, the label's preferred size.
     */
    private void setPicture() {
        String pictureFile = pictureTextField.getText().trim();
        if (!Files.isRegularFile(Paths.get(pictureFile))) {
            return;
        }
        BufferedImage pdfTitle = ExportMaterialSearchDialog.createPDFTitle("", pictureFile);
        ImageIcon icon = new ImageIcon(pdfTitle);
        icon.setImage(icon.getImage().getScaledInstance(324, 33, java.awt.Image.SCALE_DEFAULT));
        picture.setIcon(icon);
    }

    /**
     * Builds the banner from the template icon on the left and the picture file on the right. The
     * frame is made visible before generateTitle paints it into an image and disposes it. Both
     * callers pass an empty title.
     */
    private static BufferedImage createPDFTitle(String title, String picture) {
        TitleGenerator titleGenerator = new TitleGenerator(title, PamIcons.TITEL_VORLAGE, new javax.swing.ImageIcon(picture));
        titleGenerator.setVisible(true);
        return titleGenerator.generateTitle();
    }

    /**
     * AWT frame sized to the two icons side by side at the taller icon's height. Its paint method
     * draws both icons and an optional title text.
     */
    private static class TitleGenerator extends Frame {
        private static final long serialVersionUID = 5988481741199837053L;
        /**
         * Title text; paint cuts it in place to 32 characters.
         */
        private String MixMixtureName;
        private final ImageIcon pictureLeft;
        private final ImageIcon pictureRight;
        private final int x1;
        private final int x2;
        private final int y;

        private TitleGenerator(String MixMixtureName, ImageIcon pictureLeft, ImageIcon pictureRight) {
            this.MixMixtureName = MixMixtureName;
            this.pictureLeft = pictureLeft;
            this.pictureRight = pictureRight;

            // For example, icons of 300 x 50 and 200 x 40 give a 500 x 50 frame.
            x1 = pictureLeft.getIconWidth();
            x2 = pictureRight.getIconWidth();
            y = max(pictureLeft.getIconHeight(), pictureRight.getIconHeight());


            setSize(x1 + x2, y);
        }

        /**
         * The font size drops one point per two characters beyond 20 but ends at 21 or more: 30
         * characters give 26 - 5 = 21, and 34 give 19, raised to 21. The x position is half the
         * left icon width, minus 5 pixels per character, plus 20. The baseline sits at three
         * fifths of the height. A null title draws only the icons.
         */
        @Override
        public void paint(Graphics g) {
            final int maxLength = 32;
            g.drawImage(pictureLeft.getImage(), 1, 1, this);
            g.drawImage(pictureRight.getImage(), x1, 1, this);
            g.setFont(new java.awt.Font("Helvetica", Font.BOLD, 25));
            g.setColor(java.awt.Color.BLACK);
            int textSize = 26;
            if (MixMixtureName != null) {
                if (MixMixtureName.length() > 20) {
                    textSize -= (MixMixtureName.length() - 20) / 2;
                }
                if (textSize <= 20) {
                    textSize = 21;
                }
                g.setFont(new java.awt.Font("Helvetica", Font.BOLD, textSize));
                if (MixMixtureName.length() > maxLength) {
                    MixMixtureName = MixMixtureName.substring(0, maxLength);
                }
                g.drawString(MixMixtureName, x1 / 2 - MixMixtureName.length() * 5 + 20, y * 3 / 5);  // Move the text to the middle
            }
        }

        /**
         * Saves the PDF TITLE AS A PICTURE, which will be used to be put as the header of each site in the PDF-document.
         *
         * @return the rendered title image
         */
        private BufferedImage saveComponentAsPNG() throws Exception {
            // No file is written. The frame is painted into an RGB image of its own bounds and
            // then disposed, so a TitleGenerator renders once. A frame with zero width or height
            // makes the BufferedImage constructor throw, and generateTitle turns that into null.
            Component cmp = this;
            BufferedImage buffImg = new BufferedImage(cmp.getBounds().width, cmp.getBounds().height, BufferedImage.TYPE_INT_RGB);
            Graphics2D gfx2D = buffImg.createGraphics();
            cmp.paintAll(gfx2D);
            dispose();
            return buffImg;
        }

        /**
         * Requests a repaint, then renders directly with paintAll; if rendering throws, it logs
         * the exception and returns null.
         */
        private BufferedImage generateTitle() {
            repaint();

            try {
                return saveComponentAsPNG();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Encountered Exception", e);
                return null;
            }
        }
    }

    /**
     * Larger of two ints, with ties returning b; used for the banner height.
     */
    private static int max(int a, int b) {
        if (a > b) {
            return a;
        } else {
            return b;
        }
    }

}
