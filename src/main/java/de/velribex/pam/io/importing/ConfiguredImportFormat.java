/*
 * Imports a material by parsing a file into path/value entries, picking a format variant from that
 * parsed content, and running the variant's instructions to fill a DeserializationResultBuilder.
 * importFiles drives this for the base file. When the result lists external locations for mixture
 * components, each component not already COMPLETE is read from the first existing sibling path,
 * and the parts are merged into one material. DeserializationResult enforces that component
 * locations appear only for mixtures and never for a component already COMPLETE. Component files
 * may not themselves list components, so nesting stops at one level.
 */
package de.velribex.pam.io.importing;

import de.velribex.pam.io.text.TextFileFormat;
import de.velribex.pam.model.MaterialAttributes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Unified implementation for generic import based on a file parser and a conversion from file to material config.
 */
public record ConfiguredImportFormat(
		FileParser parser,
		TextFileFormat<?> textFileFormat
) implements ImportFormat {
	/**
	 * Outcome of deserializing one file: the material, the parse paths collected as
	 * unexpectedData, and candidate file locations for each mixture component.
	 */
	public record DeserializationResult(
			DeserializedMaterial mat,
			List<ParsedFile.ParsePath> unexpectedData,
			List<Path> componentALocations,
			List<Path> componentBLocations) {
		public DeserializationResult {
			// For example, a material whose kind is not a mixture but which has one location for
			// component A throws IllegalArgumentException.
			if ((!componentALocations.isEmpty() || !componentBLocations.isEmpty()) && !mat.kind().isMixture()) {
				throw new IllegalArgumentException("Attempted to create a deserialization result where the material is not a mixture, but locations for its mixture components were given.");
			}

			if (mat.matAState() == DeserializedMaterial.ComponentState.COMPLETE && !componentALocations.isEmpty()) {
				throw new IllegalArgumentException("Material component A is completely defined, but external file locations for it were given.");
			}

			if (mat.matBState() == DeserializedMaterial.ComponentState.COMPLETE && !componentBLocations.isEmpty()) {
				throw new IllegalArgumentException("Material component B is completely defined, but external file locations for it were given.");
			}

			// Wrapping happens after validation; unmodifiableList returns read-only views over the
			// lists that were passed in, so those lists are not copied.
			unexpectedData = Collections.unmodifiableList(unexpectedData);
			componentALocations = Collections.unmodifiableList(componentALocations);
			componentBLocations = Collections.unmodifiableList(componentBLocations);
		}
	}

	/**
	 * Shared by base and component imports, so every file goes through the same parser and variant
	 * selection.
	 */
	private <V> DeserializationResult parseAndDeserialize(Path path, DeserializationInstructions<V> instructions) throws UnsupportedFileVariantException, InvalidInputFileException, IOException, FileParser.FileParserException {
		ParsedFile parsedFile = parser.parseFile(path);
		return deserialize(parsedFile, instructions);
	}

	public static <V> DeserializationResult deserialize(ParsedFile parsedFile, DeserializationInstructions<V> instructions)
			throws UnsupportedFileVariantException, InvalidInputFileException {
		Set<Map.Entry<ParsedFile.ParsePath, String>> pathSet = parsedFile.fileContents().entrySet();

		// The decider inspects the parsed content; if it finds no variant, the whole import fails
		// with UnsupportedFileVariantException.
		Optional<V> variant = instructions.variantDecider().decide(parsedFile);
		if (variant.isEmpty()) {
			throw new UnsupportedFileVariantException();
		}

		// The chosen variant keys the per-variant instructions, which consume the parsed entries
		// and return the filled builder.
		VariantDeserializationInstructions deserIns = instructions.deserVariants().get(variant.get());
		DeserializationResultBuilder builder = deserIns.deseralize(parsedFile, pathSet);

		return builder.build();
	}

	/**
	 * Helper class for accumulating result data from deserialization instructions.
	 */
	public static class DeserializationResultBuilder {
		/**
		 * Getters expose these live lists, so consumers append to them directly, and build later
		 * hands them to the result.
		 */
		private final DeserializedMaterial.DeserializedMaterialBuilder matBuilder;
		private final List<ParsedFile.ParsePath> unexpectedData;
		private final List<Path> matALocations;
		private final List<Path> matBLocations;

		public DeserializationResultBuilder(MaterialAttributes attributes) {
			this.matBuilder = DeserializedMaterial.newBuilder(attributes);
			unexpectedData = new ArrayList<>();
			matALocations = new ArrayList<>();
			matBLocations = new ArrayList<>();
		}

		public DeserializedMaterial.DeserializedMaterialBuilder getMatBuilder() {
			return matBuilder;
		}

		public List<ParsedFile.ParsePath> getUnexpectedData() {
			return unexpectedData;
		}

		public List<Path> getMatALocations() {
			return matALocations;
		}

		public List<Path> getMatBLocations() {
			return matBLocations;
		}

		/**
		 * Building runs the DeserializationResult checks, so inconsistent accumulated state
		 * surfaces here as IllegalArgumentException.
		 */
		public DeserializationResult build() {
			return new DeserializationResult(matBuilder.build(), unexpectedData, matALocations, matBLocations);
		}

		@Override
		public String toString() {
			return "DeserializationResultBuilder [matBuilder=" + matBuilder + ", unexpectedData=" + unexpectedData
					+ ", matALocations=" + matALocations + ", matBLocations=" + matBLocations + ']';
		}

	}

	/**
	 * Thrown by deserialize when the variant decider finds no matching variant for a parsed file.
	 */
	public static class UnsupportedFileVariantException extends Exception {
		public UnsupportedFileVariantException() {
			super();
		}

		public UnsupportedFileVariantException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnsupportedFileVariantException(String message) {
			super(message);
		}

		public UnsupportedFileVariantException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Thrown for a nested mixture or a missing component file, and declared by attribute consumers
	 * while they fill the builder.
	 */
	public static class InvalidInputFileException extends Exception {
		public InvalidInputFileException() {
			super();
		}

		public InvalidInputFileException(String message, Throwable cause) {
			super(message, cause);
		}

		public InvalidInputFileException(Throwable cause) {
			super(cause);
		}

		public InvalidInputFileException(String format) {
			super(format);
		}
	}

	/**
	 * The base file is parsed first. Component files are loaded only if it listed locations, using
	 * the same instructions. The result is a copy of the base material with both components marked
	 * COMPLETE; a component file that is not found is an InvalidInputFileException.
	 */
	@Override
	public DeserializedMaterial importFiles(Path baseFile, TextFileFormat.DeserializationParams params) throws UnsupportedFileVariantException, InvalidInputFileException, IOException, FileParser.FileParserException {
		// Instructions are built once from params and reused for the component files, so they are
		// read with the same settings.
		DeserializationInstructions<?> instructions = textFileFormat.toDeserializationInstructions(params);
		DeserializationResult result = parseAndDeserialize(baseFile, instructions);

		if (result.componentALocations.isEmpty() && result.componentBLocations.isEmpty()) {
			// can immediately return base material if it is no mixture
			return result.mat;
		}

		// A COMPLETE component keeps the material embedded in the base file; otherwise its
		// locations are tried. For example, with A COMPLETE and B locations [b.txt], only b.txt is
		// loaded.
		Optional<DeserializedMaterial> matA = result.mat.matAState() == DeserializedMaterial.ComponentState.COMPLETE ? result.mat.matA() : getComponentMaterial(baseFile, result.componentALocations, instructions);
		Optional<DeserializedMaterial> matB = result.mat.matBState() == DeserializedMaterial.ComponentState.COMPLETE ? result.mat.matB() : getComponentMaterial(baseFile, result.componentBLocations, instructions);
		// A component that is not COMPLETE and has no listed locations also yields empty here, so
		// it throws as well.
		if (matA.isEmpty() || matB.isEmpty()) {
			throw new InvalidInputFileException("A component file of the mixture %s was not found.".formatted(baseFile));
		}

		// Copies every base field unchanged except the two components, which are replaced and both
		// marked COMPLETE.
		return new DeserializedMaterial(result.mat.kind(), result.mat.structure(), result.mat.attributes(), result.mat.importWarnings(), result.mat.unparsedAttributes(), result.mat.typeName(), matA, DeserializedMaterial.ComponentState.COMPLETE, matB, DeserializedMaterial.ComponentState.COMPLETE, result.mat.measurementRefsList());
	}

	private Optional<DeserializedMaterial> getComponentMaterial(Path baseFile, List<Path> resultComponentLocations, DeserializationInstructions<?> instructions) throws UnsupportedFileVariantException, InvalidInputFileException, IOException, FileParser.FileParserException {
		// Locations are tried in list order; the first existing file wins and later ones are never
		// opened.
		for (Path relativePath : resultComponentLocations) {
			// Relative locations resolve against the base file's directory, so /d/mix.txt with
			// a.txt gives /d/a.txt; an absolute location is used as given.
			Path path = baseFile.resolveSibling(relativePath);
			if (!Files.exists(path)) {
				continue;
			}

			DeserializationResult result = parseAndDeserialize(path, instructions);
			// A component that lists its own component locations is rejected rather than loaded
			// recursively.
			if (!result.componentALocations.isEmpty() || !result.componentBLocations.isEmpty()) {
				throw new InvalidInputFileException("Found another mixture while loading a mixture component.");
			}

			return Optional.of(result.mat);
		}

		// Reached when no listed location exists, including an empty list.
		return Optional.empty();
	}


}
