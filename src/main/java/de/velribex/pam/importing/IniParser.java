/*
 * Reads a simple ini file line by line into a ParsedFile that maps key paths to values. A line
 * containing both "[" and "]" sets the current section path, and each later line containing "=" is
 * stored under that section path plus its key. An empty file yields an empty ParsedFile.
 */
package de.velribex.pam.importing;

import de.velribex.pam.io.importing.FileParser;
import de.velribex.pam.io.importing.ParsedFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses ini files.
 * Only supports very simply ini style files, sections without [] are not supported
 * @param charset file encoding
 */
public record IniParser(Charset charset) implements FileParser {

  @Override
  public ParsedFile parseFile(Path path) throws FileParserException, IOException {
    String[] sectionRaw;
    String sectionName;
    String value;
    Map<ParsedFile.ParsePath, String> parsedFile = new HashMap<>();
    try (var in = new FileReader(path.toFile(), charset);
        var inBuffer = new BufferedReader(in)) {
      String s;
      sectionRaw = new String[0];
      boolean wrongFormat = true;
      // wrongFormat is only ever cleared, so FileParserException is thrown only for a line before
      // the first section or key line, such as a leading blank line.
      while ((s = inBuffer.readLine()) != null) {
        if(s.contains("[") && s.contains("]")) {
          sectionRaw = new String[0];
          s = s.replace("[", "");
          s = s.replace("]", "");
          // "[a/b]" becomes the section path a, b, which prefixes every key until the next section
          // line.
          sectionRaw = s.split("/");
          wrongFormat = false;
        }
        if (s.contains("=")) {
          // Splits at the first '=', so "k=a=b" stores "a=b".
          String[] lineSegmemts = s.split("=", 2);
          sectionName = lineSegmemts[0];
          // a line like "key=" has no value segment
          value = lineSegmemts.length > 1 ? lineSegmemts[1] : "";
          // Under [a/b], "k=v" is stored at path a, b, k.
          String[] result = new String[sectionRaw.length+1];
          result[sectionRaw.length] = sectionName;
          System.arraycopy( sectionRaw, 0, result, 0, sectionRaw.length);
          // A repeated key in the same section overwrites the earlier value.
          parsedFile.put(ParsedFile.ParsePath.of(result),value);
          wrongFormat = false;
        }
        if(wrongFormat) {
          throw new FileParserException();
        }
      }
    }
    return new ParsedFile(parsedFile);
  }
}
