package de.velribex.pam.importing;

import de.velribex.pam.Config;
import de.velribex.pam.gui.GuiFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads ini-style protocol import filter definitions. All markers below are matched as plain
 * substrings.
 */
public class ProtocolImport {

    private static String commentLineStart = "//";
    private static String commentBlockStart = "/**";
    private static String commentBlockEnd = "**/";
    private static String filterName = "FilterName";
    /**
     * Filter files are matched against exactly this spelling.
     */
    private static String materialExtensionIdentifier = "MaterialExtenstion";
    private static String materialTypeIdentifier = "MaterialType";
    private static String newSheetName = "SheetName";
    private static String startListMarker = "<";
    private static String endListMarker = ">";
    private static String listElementMarker = ",";
    private static String subItemMarker1 = ":";
    private static String subItemMarker2 = "#";
    private static String unitItemMarkerStart = "$";
    private static String propertySeperator = "=";


    public static void main(String[] args) {
    }

    /**
     * Get all protocol import filter found in the ImportFilter folder. Every ini file in this folder is set as a import filter.
     * The name of the import filter is set by the entry with the identifier "FilterName = ".
     * @return The list of found import filter
     */
    public static ArrayList<ProtocolImportFilter> getProtocolImportFilter(GuiFactory guiFactory) {

        ArrayList<ProtocolImportFilter> importFilterList = new ArrayList<>();

        // get import filter in the filter folder
        File filterFolder = new File(Config.getAppDirectoryForPAM() + "/ImportFilter");
        // listFiles returns null for a missing or unreadable folder; the loop guard then yields an
        // empty list.
        File[] importFilterFiles = filterFolder.listFiles();

        // read every import filter
        for (int i=0; (importFilterFiles != null) && i < importFilterFiles.length; i++) {
            // Only regular files whose name ends with ".ini" are read.
            if (importFilterFiles[i].isFile() && importFilterFiles[i].getName().endsWith(".ini")) {
                importFilterList.add(importFilter(guiFactory, importFilterFiles[i]));
            }
        }

        return importFilterList;
    }

    /**
     * Read the given import filter file and extract filter information, like the filter name, the extension and type of the
     * material or the sheet filters.
     */
    public static ProtocolImportFilter importFilter (GuiFactory guiFactory, File file) {

        // read configuration file
        ArrayList<String> fileContent = readFile(file);

        // get import filter name
        ProtocolImportFilter filter = guiFactory.newProtocolImportFilter(getProperty(fileContent, filterName));

        filter.setMaterialExtension(getPropertyWhiteSpace(fileContent, materialExtensionIdentifier));
        filter.setMaterialType(getPropertyWhiteSpace(fileContent, materialTypeIdentifier));
        filter.setSubFileFilter(getSubFilter(fileContent));
        return filter;
    }

    /**
     * Every "SheetName =" entry starts a new sheet filter; the lines following it (up to the next sheet name or the end of
     * the import filter) are parsed as properties of that sheet filter. Lines before the first sheet name are ignored.
     */
    private static ArrayList<ProtocolImportSheetFilter> getSubFilter(ArrayList<String> fileContent) {

        ArrayList<ProtocolImportSheetFilter> subFilter = new ArrayList<>();
        ProtocolImportSheetFilter filter = null;

        for(int i=0; i<fileContent.size(); i++) {
            String line = fileContent.get(i);
            // Spaces are removed before matching, so "SheetName = X" and "SheetName=X" both start
            // a sheet. The sheet name itself also loses its spaces.
            if(line.replace(" ", "").contains(newSheetName + propertySeperator)) {
                line = line.replace(" ", "");
                String filterSheetName = line.substring(line.indexOf(newSheetName + propertySeperator)  + (newSheetName+propertySeperator).length());
                filter = new ProtocolImportSheetFilter(filterSheetName);
                subFilter.add(filter);
            }
            else if (filter != null){
                ProtocolImportProperty newProperty = new ProtocolImportProperty();
                // The expected layout is type, space, identifier, "=", list. For example, "double
                // Temp = <a, b>" gives type "double", identifier "Temp" and elements parsed from
                // "<a, b>".
                newProperty.setType(line.trim().substring(0, line.indexOf(" ")));
                line = line.trim().substring(line.indexOf(" ")).trim();
                newProperty.setProtocolIdentifier(line.substring(0,line.indexOf(propertySeperator)).trim());
                line = line.substring(line.indexOf(propertySeperator) + propertySeperator.length()).trim();
                newProperty.setElements(getPropertyElements(line));
                filter.addProperty(newProperty);
            }
        }
        return subFilter;
    }

    /**
     * Parses a list of the form "<a, b, ...>" into elements of five parts. The parts of an element are separated by ":"
     * (index 0 to 2), "#" (following part) and "$" (unit, index 4).
     */
    private static ArrayList<String[]> getPropertyElements(String line) {

        ArrayList<String[]> elements = new ArrayList<>();
        // Drops everything up to and including "<". Without a "<", indexOf gives -1, and
        // substring(0) keeps the whole line.
        line = line.substring(line.indexOf(startListMarker) + startListMarker.length());
        // Parsing stops when the remainder starts with ">" or is blank.
        while((line.indexOf(endListMarker) != 0) && !(line.trim().equals(""))) {

            // split line in array elements
            String[] element = new String[5];
            String elementString;
            // An element ends at the next ","; the last element ends at ">", which is removed.
            // Elements are not trimmed, so " b" keeps its leading space.
            elementString = (line.contains(listElementMarker)) ? line.substring(0, line.indexOf(listElementMarker)).replace(listElementMarker, "") : line.replace(endListMarker, "");

            // Unfilled slots stay null. Examples: "a:b:c#d$u" gives [a,b,c,d,u], "a:b#d" gives
            // [a,b,d,null,null], "a#d" gives [a,null,d,null,null] and "a$u" gives
            // [a,null,null,null,u].
            if (elementString.contains(subItemMarker1)) {
                // ":" and "#" are literal in a regex, but "$" is an anchor, which is why the unit
                // is split with getSplit instead of String.split.
                String[] split = elementString.split(subItemMarker1);
                element[0] = split[0];
                // With more than three ":" parts, the extra parts are ignored.
                if (split.length > 2) {
                    element[1] = split[1];
                    if (split[2].contains(subItemMarker2)) {
                        split = split[2].split(subItemMarker2);
                        element[2] = split[0];
                        if (split[1].contains(unitItemMarkerStart)) {
                            split = getSplit(split[1], unitItemMarkerStart);
                            element[3] = split[0];
                            element[4] = split[1];
                        } else {
                            element[3] = split[1];
                        }
                    } else if (split[2].contains(unitItemMarkerStart)) {
                        split = getSplit(split[2], unitItemMarkerStart);
                        element[2] = split[0];
                        element[4] = split[1];
                    } else {
                        element[2] = split[2];
                    }
                } else if (split[1].contains(subItemMarker2)) {
                    split = split[1].split(subItemMarker2);
                    element[1] = split[0];
                    if (split[1].contains(unitItemMarkerStart)) {
                        split = getSplit(split[1], unitItemMarkerStart);
                        element[2] = split[0];
                        element[4] = split[1];
                    } else {
                        element[2] = split[1];
                    }
                } else {
                    if (split[1].contains(unitItemMarkerStart)) {
                        split = getSplit(split[1], unitItemMarkerStart);
                        element[1] = split[0];
                        element[4] = split[1];
                    } else {
                        element[1] = split[1];
                    }
                }
            } else if (elementString.contains(subItemMarker2)) {
                String[] split = elementString.split(subItemMarker2);
                element[0] = split[0];
                if (split[1].contains(unitItemMarkerStart)) {
                    split = getSplit(split[1], unitItemMarkerStart);
                    element[2] = split[0];
                    element[4] = split[1];
                } else {
                    element[2] = split[1];
                }
            } else if (elementString.contains(unitItemMarkerStart)) {
                String[] split = getSplit(elementString, unitItemMarkerStart);
                element[0] = split[0];
                element[4] = split[1];
            } else {
                element[0] = elementString;
            }

            // add list element
            elements.add(element);

            // current evaluated information is cut off
            line = line.substring(elementString.length() + 1);
        }
        return elements;
    }


    /**
     * The String s will be splitted at the splitting String toSplitAt. First the String s is splitted and stored in an ArrayList.
     * Then the ArrayList is converted into a String array.
     * Return String array will have at most one element more then occurrences of the splitting String toSplitAt; a blank
     * remainder after the last occurrence is dropped.
     * Example: s="This is an #example string with#some# splittings" and toSplitAt = "#" returns a String array with 4 elements.
     */
    private static String[] getSplit(String s, String toSplitAt) {

        ArrayList<String> result = new ArrayList<>();
        String temp = "";
        for (int i=0; i < s.length(); i++) {
            temp = temp + s.charAt(i);
            if (temp.contains(toSplitAt)) {
                temp = temp.replace(toSplitAt, "");
                result.add(temp);
                temp="";
            }
        }
        if (!temp.trim().isEmpty()) {
            result.add(temp);
        }

        String[] array = new String[result.size()];
        for (int i=0; i<array.length; i++) {
            array[i] = result.get(i);
        }
        return array;
    }

    /**
     * Each String in ArrayList are a line of the read file without comments (line comments start with "//",
     * block comments are enclosed in "/**" and "**&#47;").
     */
    private static ArrayList<String> readFile(File file) {

        // Returns trimmed lines; blank lines and lines holding only comments are dropped.
        ArrayList<String> fileContent = new ArrayList<>();

        // read configuration file of the import filter
        try (FileInputStream fstream = new FileInputStream(file)) {
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String strLine;

            // process text line for line
            boolean comment = false;
            while ((strLine = br.readLine()) != null)  {

                boolean lineReady = false;
                String tempLine = "";
                while (!lineReady) {

                    // inside a block comment: skip up to its end
                    if (comment) {
                        if (strLine.contains(commentBlockEnd)) {
                            strLine = strLine.substring(strLine.indexOf(commentBlockEnd) + commentBlockEnd.length()).trim();
                            comment = false;
                            if (strLine.equals("")) {
                                if (!tempLine.isEmpty()) fileContent.add(tempLine);
                                lineReady = true;
                                continue;
                            }
                        }
                        else {
                            if (!tempLine.isEmpty()) fileContent.add(tempLine);
                            lineReady = true;
                            continue;
                        }
                    }

                    // check comment sign
                    int lineCommentIndex = strLine.indexOf(commentLineStart);
                    int commentBlockStartIndex = strLine.indexOf(commentBlockStart);

                    // comment sign is found
                    if (lineCommentIndex != -1) {
                        if (commentBlockStartIndex != -1) {
                            if (lineCommentIndex >= commentBlockStartIndex) {
                                tempLine = tempLine + (strLine.substring(0,commentBlockStartIndex)).trim();
                                strLine = strLine.substring(commentBlockStartIndex + commentBlockStart.length());
                                comment = true;
                                continue;
                            } else {
                                strLine = strLine.substring(0,lineCommentIndex).trim();
                                if (strLine.equals("")) {
                                    lineReady = true;
                                    break;
                                }
                            }
                        } else {
                            strLine = strLine.substring(0,lineCommentIndex).trim();
                            if (strLine.equals("")) {
                                lineReady = true;
                                break;
                            }
                        }
                    } else if (commentBlockStartIndex != -1) {
                        tempLine = tempLine + (strLine.substring(0,commentBlockStartIndex)).trim();
                        strLine = strLine.substring(commentBlockStartIndex + commentBlockStart.length());
                        comment = true;
                        continue;
                    }

                    // comment sign is not found or search is continued
                    if (!(tempLine.trim()+strLine.trim()).equals("")) {
                        fileContent.add(tempLine.trim() + strLine.trim());
                    }
                    lineReady = true;
                }
            }
            in.close();

        } catch (Exception e){
            System.err.println("Error: " + e.getMessage());
        }

        return fileContent;
    }

    /**
     * Get value of the first line containing the property name followed by the separator, with all white spaces removed.
     * If no property is found the method returns null.
     */
    private static String getProperty(ArrayList<String> fileContent, String propertyName) {

        for(String element : fileContent) {
            // Because spaces are removed and contains is used, the name also matches a longer key,
            // e.g. "MyFilterName=" contains "FilterName=".
            String line = element.replace(" ","");
            if(line.contains(propertyName + propertySeperator)) {
                return line.substring(line.indexOf(propertyName + propertySeperator) + (propertyName+propertySeperator).length());
            }
        }
        return null;
    }

    /**
     * Like getProperty(), but the value keeps its white spaces: returns the text after the first separator of the first
     * line containing the property name. If no property is found the method returns null.
     */
    private static String getPropertyWhiteSpace(ArrayList<String> fileContent, String propertyName) {

        for(String line : fileContent) {
            if(line.replace(" ","").contains(propertyName + propertySeperator)) {
                // Cuts after the first "=" of the raw line, so the value keeps its spaces; the
                // filter setters trim it.
                return line.substring(line.indexOf(propertySeperator) + propertySeperator.length());
            }
        }
        return null;
    }
}
