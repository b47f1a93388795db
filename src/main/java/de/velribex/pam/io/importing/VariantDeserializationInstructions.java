package de.velribex.pam.io.importing;

import de.velribex.pam.io.text.TextFileFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * How the files of one format variant become a material: which path feeds which attribute, which
 * paths must be present, which values are fixed and which warnings every import carries.
 */
public final class VariantDeserializationInstructions {
	private final KindSettings kindSettings;
	private final TextFileFormat.DeserializationParams params;
	private final Map<ParsedFile.ParsePath, AttributeDeserialization<?>> pathDeserializations;
	private final Set<ParsedFile.ParsePath> requiredPaths;
	private final List<FixedValue<?>> fixedValues;
	private final List<DeserializedMaterial.ImportWarning> importWarnings;

	private VariantDeserializationInstructions(Builder builder) {
		this.kindSettings = builder.kindSettings;
		this.params = builder.params;
		this.pathDeserializations = Map.copyOf(builder.pathDeserializations);
		this.requiredPaths = Set.copyOf(builder.requiredPaths);
		this.fixedValues = List.copyOf(builder.fixedValues);
		this.importWarnings = List.copyOf(builder.importWarnings);
	}

	public static Builder newBuilder(KindSettings kindSettings, TextFileFormat.DeserializationParams params) {
		return new Builder(kindSettings, params);
	}

	/**
	 * Sets the kind first, then checks that every required path is in the file, then hands each
	 * entry of pathSet to the deserialization of its path. An entry whose path this variant does
	 * not know is only recorded as unexpected data. Fixed values are applied last, and the import
	 * warnings are attached.
	 *
	 * @param pathSet the entries of parsedFile to deserialize
	 * @throws ConfiguredImportFormat.InvalidInputFileException if a required path is missing or a
	 *                                                          consumer rejects a value
	 */
	public ConfiguredImportFormat.DeserializationResultBuilder deseralize(ParsedFile parsedFile,
	                                                                      Set<Map.Entry<ParsedFile.ParsePath, String>> pathSet)
			throws ConfiguredImportFormat.InvalidInputFileException {
		var builder = new ConfiguredImportFormat.DeserializationResultBuilder(params.matAttr());
		builder.getMatBuilder().setKind(kindSettings);

		for (ParsedFile.ParsePath requiredPath : requiredPaths) {
			if (parsedFile.get(requiredPath).isEmpty()) {
				throw new ConfiguredImportFormat.InvalidInputFileException(
						"The required entry %s is missing from the file.".formatted(requiredPath));
			}
		}

		for (Map.Entry<ParsedFile.ParsePath, String> entry : pathSet) {
			AttributeDeserialization<?> deserialization = pathDeserializations.get(entry.getKey());
			if (deserialization == null) {
				builder.getUnexpectedData().add(entry.getKey());
			} else {
				deserialization.deserializeAttribute(builder, entry.getValue());
			}
		}

		for (FixedValue<?> fixedValue : fixedValues) {
			fixedValue.applyTo(builder);
		}

		builder.getMatBuilder().addWarnings(importWarnings);
		return builder;
	}

	public static class Builder {
		private final KindSettings kindSettings;
		private final TextFileFormat.DeserializationParams params;
		private final Map<ParsedFile.ParsePath, AttributeDeserialization<?>> pathDeserializations = new LinkedHashMap<>();
		private final Set<ParsedFile.ParsePath> requiredPaths = new LinkedHashSet<>();
		private final List<FixedValue<?>> fixedValues = new ArrayList<>();
		private List<DeserializedMaterial.ImportWarning> importWarnings = List.of();

		private Builder(KindSettings kindSettings, TextFileFormat.DeserializationParams params) {
			this.kindSettings = Objects.requireNonNull(kindSettings);
			this.params = Objects.requireNonNull(params);
		}

		public TextFileFormat.DeserializationParams params() {
			return params;
		}

		/**
		 * @throws IllegalStateException if the path already has a deserialization
		 */
		public Builder addPathDeserialization(ParsedFile.ParsePath path, AttributeDeserialization<?> deserialization) {
			if (pathDeserializations.putIfAbsent(path, Objects.requireNonNull(deserialization)) != null) {
				throw new IllegalStateException("The path %s already has a deserialization.".formatted(path));
			}
			return this;
		}

		public Builder addRequiredPath(ParsedFile.ParsePath path) {
			requiredPaths.add(path);
			return this;
		}

		public Builder addFixedValue(FixedValue<?> fixedValue) {
			fixedValues.add(Objects.requireNonNull(fixedValue));
			return this;
		}

		/**
		 * Replaces the warnings set before; the list is copied.
		 */
		public Builder setImportWarnings(List<DeserializedMaterial.ImportWarning> importWarnings) {
			this.importWarnings = List.copyOf(importWarnings);
			return this;
		}

		public VariantDeserializationInstructions build() {
			return new VariantDeserializationInstructions(this);
		}
	}
}
