package de.velribex.pam.io.importing;

import de.velribex.pam.export.JsonInternalFormat;
import de.velribex.pam.export.LegacyInternalFormat;
import de.velribex.pam.importing.PaDiCadFormat;
import de.velribex.pam.importing.RexPsiClassicFormat;
import de.velribex.pam.importing.SigmaFormat;
import de.velribex.pam.io.text.TextFileFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * A file format that materials can be imported from.
 */
public interface ImportFormat {
	/**
	 * Reads the material stored in the file, together with the files of its mixture components
	 * where the format keeps them separately.
	 */
	DeserializedMaterial importFiles(Path file, TextFileFormat.DeserializationParams params)
			throws ConfiguredImportFormat.UnsupportedFileVariantException, ConfiguredImportFormat.InvalidInputFileException,
			IOException, FileParser.FileParserException, ClassNotFoundException;

	/**
	 * The file chosen for an import and the charset chosen with it.
	 */
	record ImportParameters(Path filePath, Charset charset) {
	}

	/**
	 * Picks the format by the file name's extension where only one format uses it: "json" is the
	 * internal JSON format, "mis" a SIGMA mixture, "mix" and "fuell" REX/PSI classic. Other files,
	 * above all the ".mat" files that several formats write, are recognised by their content: Java
	 * serialization (bytes AC ED) is the legacy internal format, a first line starting with "***"
	 * REX/PSI classic, a "[SigmaFileInfo]" section SIGMA and an "[Allgemein]" section PaDiCad.
	 * For a file in none of these shapes, or one that cannot be read, the returned format fails
	 * the import with an UnsupportedFileVariantException.
	 */
	static ImportFormat guessImportFormat(Path path) {
		String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
		int dot = fileName.lastIndexOf('.');
		String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
		switch (extension) {
			case "json":
				return JsonInternalFormat.INSTANCE;
			case "mis":
				return SigmaFormat.INSTANCE;
			case "mix", "fuell":
				return RexPsiClassicFormat.INSTANCE;
			default:
				break;
		}

		// Material files are small; the markers are looked for in the first 64 KiB only.
		byte[] head;
		try (InputStream in = Files.newInputStream(path)) {
			head = in.readNBytes(1 << 16);
		} catch (IOException e) {
			return (file, params) -> {
				throw new ConfiguredImportFormat.UnsupportedFileVariantException(
						"The format of %s could not be determined, because the file could not be read.".formatted(file), e);
			};
		}

		if (head.length >= 2 && head[0] == (byte) 0xAC && head[1] == (byte) 0xED) {
			return LegacyInternalFormat.INSTANCE;
		}
		// Every byte maps to one character, so the ASCII markers are found whatever the charset.
		String text = new String(head, StandardCharsets.ISO_8859_1);
		if (text.startsWith("***")) {
			return RexPsiClassicFormat.INSTANCE;
		}
		if (text.contains("[SigmaFileInfo]")) {
			return SigmaFormat.INSTANCE;
		}
		if (text.contains("[Allgemein]")) {
			return PaDiCadFormat.INSTANCE;
		}
		return (file, params) -> {
			throw new ConfiguredImportFormat.UnsupportedFileVariantException(
					"%s is in no known material file format.".formatted(file));
		};
	}
}
