package de.velribex.pam.io.importing;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads a file into its entries, each addressed by a {@link ParsedFile.ParsePath}.
 */
public interface FileParser {
	/**
	 * @throws FileParserException if the file does not have the structure this parser reads
	 * @throws IOException         if the file cannot be read
	 */
	ParsedFile parseFile(Path path) throws FileParserException, IOException;

	class FileParserException extends Exception {
		public FileParserException() {
			super();
		}
	}
}
