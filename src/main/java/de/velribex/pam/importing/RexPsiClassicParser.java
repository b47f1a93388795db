/*
 * Reads a text protocol line by line with a state machine and collects key/value pairs into a map
 * keyed by ParsePath, returned as a ParsedFile. The first line must start with "***", the header
 * runs until the next "***", and then value lines follow. A "===" line starts a section title and
 * a "---" line ends it; that title prefixes later keys. Lines after an "Enthalpiedaten" key, up to
 * "Tribologische Daten", get a nested key, and a "bem." line starts a notice that takes in every
 * remaining line.
 */
package de.velribex.pam.importing;

import de.velribex.pam.Utils;
import de.velribex.pam.io.importing.FileParser;
import de.velribex.pam.io.importing.ParsedFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class RexPsiClassicParser implements FileParser {
  private final Charset charset = Utils.NATIVE_ENCODING;

  private enum State {
    START, // starte hier
    HEADER, // überspringe bis zum nächsten *** dann wechsel in SECTION_VALUES
    SECTION_TITLE, // nimm Section-Name bis Bedingung erfüllt wenn bed erfülllt wechsle in SECTION_VALUES
    SECTION_VALUES, // lese Wert bis Bedindung erfüllt wenn bedingung erfülllt wechsle in SECTION_TITLE
    EXCEPTIONCASE_ENTHALPY,
    EXCEPTIONCASE_NOTICE;
  }

  @Override
  public ParsedFile parseFile(Path path) throws IOException, FileParserException {
    final Map<ParsedFile.ParsePath, String> parsedFile = new HashMap<>();
    // The file is decoded with Utils.NATIVE_ENCODING rather than a fixed charset.
    try (FileReader in = new FileReader(path.toFile(), charset);
         BufferedReader inBuffer = new BufferedReader(in)) {
      String line;
      // Stays empty until a section title is read, so values before any title get a path of just
      // their key.
      String[] sections = {};
      String notice;
      State state = State.START;

      while ((line = inBuffer.readLine()) != null) {
        switch (state) {
          case START:
            if (line.startsWith("***")) {
              state = State.HEADER;
            } else {
              // A file whose first line does not start with "***" is rejected at once.
              throw new FileParserException();
            }
            break;

          case HEADER:
            if (line.startsWith("***")) {
              state = State.SECTION_VALUES;
            }
            break;

          case SECTION_TITLE:
            if (line.startsWith("---")) {
              state = State.SECTION_VALUES;
              break;
            }
            // Each title line replaces the previous one, so only the last line before "---"
            // becomes the section.
            sections = new String[] {
              line.trim()
            };
            break;

          case SECTION_VALUES:
            if (line.startsWith("===")) {
              state = State.SECTION_TITLE;
              break;
            }
            int minIndexOfComma;
            // With no comma, Integer.MAX_VALUE makes the Math.min below fall back to the colon
            // index.
            if (line.indexOf(",") == -1){
              minIndexOfComma = Integer.MAX_VALUE;
            } else {
              minIndexOfComma = line.indexOf(",");
            }
            if (line.startsWith("bem.")) {
              // No branch leaves this state, so every remaining line of the file is appended to
              // the notice.
              state = State.EXCEPTIONCASE_NOTICE;
              sections = new String[] {
                "bem."
              };
              notice = line.substring(line.indexOf(":")+1).trim();
              parsedFile.put(ParsedFile.ParsePath.of("bem."), notice);
              break;
            }
            if (line.indexOf(":") == -1) {
              break;
            }
            // The key ends at the first comma or colon, whichever comes first, and the value runs
            // from the last colon up to the first "[". For example, "Foo, bar: 1,5 [x]" gives key
            // "Foo" and value "1,5".
            String key = line.substring(0, Math.min(minIndexOfComma,line.indexOf(":"))).trim();
            String value;
            if (line.indexOf("[") != -1) {
              value = line.substring(line.lastIndexOf(":") + 1, line.indexOf("[")).trim();
            } else {
              value = line.substring(line.lastIndexOf(":") + 1).trim();
            }
            if (key.startsWith("Enthalpiedaten")) {
              // The line that carries the "Enthalpiedaten" key is not stored itself; only the
              // lines after it are.
              state = State.EXCEPTIONCASE_ENTHALPY;
              break;
            }
            parsedFile.put(ParsedFile.ParsePath.of(Utils.concatenate(sections, new String[] {
              key
            })), value);
            break;

          case EXCEPTIONCASE_ENTHALPY:
            final String key_1 = "Enthalpiedaten";
            String key_2;
            if (line.startsWith("Tribologische Daten")) {
              state = State.SECTION_VALUES;
              break;
            }
            if (line.indexOf(":") == -1) {
              break;
            }
            // Here the sub-key is the text between the first comma and the first colon.
            key_2 = line.substring(line.indexOf(",") + 1, line.indexOf(":")).trim();
            if (line.indexOf("[") != -1) {
              value = line.substring(line.lastIndexOf(":") + 1, line.indexOf("[")).trim();
            } else {
              value = line.substring(line.lastIndexOf(":") + 1).trim();
            }
            parsedFile.put(ParsedFile.ParsePath.of(Utils.concatenate(sections, new String[] {
              key_1,
              key_2
            })), value);
            break;

          case EXCEPTIONCASE_NOTICE:
            notice = line.substring(line.indexOf(":") + 1).trim();
            // The text after the first colon, or the whole line if there is none, is appended with
            // a newline to the stored notice.
            parsedFile.put(ParsedFile.ParsePath.of("bem."), parsedFile.get(ParsedFile.ParsePath.of("bem.")) + "\n" + notice);
            break;
        }
      }
    }
    return new ParsedFile(parsedFile);
  }

}
