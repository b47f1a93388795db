package de.velribex.pam.io.text;

import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.FileAttributeConsumer;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.importing.MaterialAOrB;
import de.velribex.pam.io.importing.NameToPaths;
import de.velribex.pam.io.importing.ParsedFile;
import de.velribex.pam.io.importing.ValueParser;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.MaterialAttributeKey;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.measure.Unit;

/**
 * <p>Factory for {@link FormatVariant}s.</p>
 * <p>Each FormatVariant is able to deserialize files of a certain version of some {@link TextFileFormat}. For
 * versioning, a FormatVariant can define some file attributes (with their respective paths) as optional.</p>
 */
public class TextFileVariantBuilder {

  private final KindSettings kindSettings;

  private final ValueParser<String> stringParser;
  private final ValueParser<Double> doubleParser;

  /**
   * Whether an attribute is required to be present for a dataset to be valid.
   */
  public enum ReqOrOptional {
    /**
     * When an attribute is required, parsing the file will fail when the attribute is not present for a sample.
     */
    REQUIRED,
    /**
     * When an attribute is optional, parsing the file will not fail when it is not present for a sample.
     */
    OPTIONAL;
  }

  /**
   * The list of incompletely defined {@link UnfinishedAttribute}s. When a new attribute is specified in this class, it
   * is simply appended to this list. When {@link #build()} is called, the {@link UnfinishedAttribute} instances are
   * turned in {@link AttributePair}s and the {@link FormatVariant} is finally constructed.
   */
  private final List<UnfinishedAttribute<?>> unfinishedAttrList = new ArrayList<>();

  /**
   * Set of {@link DeserializedMaterial.AttributeReference}s that have been used previously. This is used to ensure
   * that the user of this class doesn't accidentally define the same attribute value twice, as the order in which they
   * are defined should not influence the order of deserialization.
   */
  private final Set<DeserializedMaterial.AttributeReference<?>> existingRefs = new HashSet<>();

  /**
   * Warnings attached to every import done with this variant, in the order warn() was called.
   */
  private final List<DeserializedMaterial.ImportWarning> importWarnings = new ArrayList<>();

  /**
   * Set of {@link DeserializedMaterial.AttributeReference.MixtureComponent}s that have already been used
   */
  private final Set<DeserializedMaterial.AttributeReference.MixtureComponent> componentsHaveMaterialTypeName = new HashSet<>();

  /**
   * Creates a TextFileVariantBuilder.
   * @param kindSettings  the {@link KindSettings} to use for the builder
   * @param stringParser default string parser
   * @param doubleParser default double parser
   */
  TextFileVariantBuilder(KindSettings kindSettings, ValueParser<String> stringParser, ValueParser<Double> doubleParser) {
    this.kindSettings = kindSettings;
    this.stringParser = stringParser;
    this.doubleParser = doubleParser;
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredStringType} with a given {@link
   * FileRepresentation}. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param fileRep the file representation to use
   * @return One of the {@link UnfinishedAttributeString}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @see #build()
   */
  private UnfinishedAttributeString string(FileRepresentation<String> fileRep) {
    var unfinAttr = new UnfinishedAttributeString(fileRep);
    return registerUnfinished(unfinAttr);
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredStringType} at a given {@link ParsedFile.ParsePath}
   * inside the file. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param path     the path to access the value
   * @param required whether the attribute is required to be present
   * @return One of the {@link UnfinishedAttributeString}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @throws TextFileFormatException if another {@link UnfinishedAttribute} has already been registered at the same path.
   * @see #build()
   */
  public UnfinishedAttributeString string(ParsedFile.ParsePath path, ReqOrOptional required, ValueParser<String> stringParser) throws TextFileFormatException {
    // Rejects a path already used by any earlier stored attribute, whatever its type. Fixed values
    // are NotStored, have no path and are skipped.
    for (var unfinAttr : unfinishedAttrList) {
      if (unfinAttr.fileRep instanceof FileRepresentation.Stored<?> stored) {
        if (stored.path().equals(path)) {
          throw new TextFileFormatException(String.format("The path %s has already been defined in this variant. Each path may only be defined once!", path));
        }
      }
    }
    // This checks the parameter, which shadows the field. Overloads that pass the default
    // therefore fail here when no default string parser was given to the constructor.
    if (stringParser == null) {
      throw new TextFileFormatException("No default string parser set! You must either use " +
          "TextFileFormatBuilder#setDefaultStringParser or explicitly pass a string parser on each call.");
    }
    // REQUIRED maps to true. Anything else, including OPTIONAL, maps to false.
    var fileRep = new FileRepresentation.Stored<>(path, required == ReqOrOptional.REQUIRED, new StoredType.StoredStringType(), stringParser);
    return string(fileRep);
  }

  public UnfinishedAttributeString string(ParsedFile.ParsePath path, ReqOrOptional required) throws TextFileFormatException {
    return string(path, required, stringParser);
  }

  /**
   * Overloads without a ReqOrOptional default to OPTIONAL, so a missing value does not fail the
   * parse.
   */
  public UnfinishedAttribute<String> string(ParsedFile.ParsePath path, ValueParser<String> parser) {
    return this.string(path, ReqOrOptional.OPTIONAL, parser);
  }

  public UnfinishedAttributeString string(ParsedFile.ParsePath path) {
    return string(path, ReqOrOptional.OPTIONAL, stringParser);
  }

  /**
   * The value is supplied here instead of being read from the file. It can still be mapped with
   * attribute() or materialTypeName(), but ignored() and constant() throw for it.
   */
  public UnfinishedAttributeString fixedString(String value) {
    return string(new FileRepresentation.NotStored<>(value, new StoredType.StoredStringType()));
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredDoubleType} with a given {@link
   * FileRepresentation}. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param fileRep the file representation to use
   * @return One of the {@link UnfinishedAttribute}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @see #build()
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private UnfinishedAttribute<Double> number(FileRepresentation<Double> fileRep) {
    var unfinAttr = new UnfinishedAttribute<>(fileRep);
    return registerUnfinished(unfinAttr);
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredDoubleType} at a given {@link ParsedFile.ParsePath}
   * inside the file. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param path     the path to access the value
   * @param required whether the attribute is required to be present
   * @return One of the {@link UnfinishedAttribute}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @throws TextFileFormatException if no double parser is available.
   * @see #build()
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public UnfinishedAttribute<Double> number(ParsedFile.ParsePath path, Unit<?> unit, ReqOrOptional required, ValueParser<Double> doubleParser) {
    // As with strings, this tests the parameter. Overloads relying on the default double parser
    // throw here when that default is null.
    if (doubleParser == null) {
      throw new TextFileFormatException("No default double parser set! You must either use " +
          "TextFileFormatBuilder#setDefaultStringParser or explicitly pass a string parser on each call.");
    }
    FileRepresentation<Double> fileRep = new FileRepresentation.Stored<>(path, required == ReqOrOptional.REQUIRED, new StoredType.StoredDoubleType(unit), doubleParser);
    return number(fileRep);
  }

  public UnfinishedAttribute<Double> number(ParsedFile.ParsePath path, Unit<?> unit, ValueParser<Double> parser) {
    return number(path, unit, ReqOrOptional.OPTIONAL, parser);
  }

  public UnfinishedAttribute<Double> number(ParsedFile.ParsePath path, Unit<?> unit, ReqOrOptional required) {
    return number(path, unit, required, doubleParser);
  }

  public UnfinishedAttribute<Double> number(ParsedFile.ParsePath path, Unit<?> unit) {
    return number(path, unit, ReqOrOptional.OPTIONAL, doubleParser);
  }

  /**
   * Stored as a NotStored double with the given unit, so attribute() still checks this unit
   * against the key's default unit.
   */
  public UnfinishedAttribute<Double> fixedNumber(Double value, Unit<?> unit) {
    return number(new FileRepresentation.NotStored<>(value, new StoredType.StoredDoubleType(unit)));
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredTimestampType} with a given {@link
   * FileRepresentation}. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param fileRep the file representation to use
   * @return One of the {@link UnfinishedAttribute}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @see #build()
   */
  private UnfinishedAttribute<LocalDateTime> timestamp(FileRepresentation<LocalDateTime> fileRep) {
    var unfinAttr = new UnfinishedAttribute<>(fileRep);
    return registerUnfinished(unfinAttr);
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredTimestampType} at a given {@link ParsedFile.ParsePath}
   * inside the file. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param path              the path to access the value
   * @param timestampParser parser to use for the timestamp
   * @param required          whether the attribute is required to be present
   * @return One of the {@link UnfinishedAttribute}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @see #build()
   */
  public UnfinishedAttribute<LocalDateTime> timestamp(ParsedFile.ParsePath path, ValueParser<LocalDateTime> timestampParser, ReqOrOptional required) {
    // Timestamps have no default parser, so one must always be passed. A null parser fails with
    // NullPointerException rather than TextFileFormatException.
    Objects.requireNonNull(timestampParser);
    var fileRep = new FileRepresentation.Stored<>(path, required  == ReqOrOptional.REQUIRED, new StoredType.StoredTimestampType(), timestampParser);
    return timestamp(fileRep);
  }

  public UnfinishedAttribute<LocalDateTime> timestamp(ParsedFile.ParsePath path, ValueParser<LocalDateTime> parser) {
    return this.timestamp(path, parser, ReqOrOptional.OPTIONAL);
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredChoiceType} with a given {@link
   * FileRepresentation}. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param fileRep the file representation to use
   * @return One of the {@link UnfinishedAttribute}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @see #build()
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private <T extends Enum<T>> UnfinishedAttribute<T> choice(FileRepresentation<T> fileRep) {
    var unfinAttr = new UnfinishedAttribute<T>(fileRep);
    return registerUnfinished(unfinAttr);
  }

  /**
   * Defines a new {@link UnfinishedAttribute} of {@link StoredType.StoredChoiceType} at a given {@link ParsedFile.ParsePath}
   * inside the file. The UnfinishedAttribute is registered for this format version, but its {@link PamRepresentation}s
   * are not yet defined.
   *
   * @param path         the path to access the value
   * @param choiceParser parser to convert a string into one choice from a list of strings
   * @param required     whether the attribute is required to be present
   * @return One of the {@link UnfinishedAttribute}s, one per {@link de.velribex.pam.io.text.FormatVariant}
   * @see #build()
   */
  public <T extends Enum<T>> UnfinishedAttribute<T> choice(ParsedFile.ParsePath path, Class<T> valueClass, ValueParser<T> choiceParser, ReqOrOptional required) {
    // Choices have no default parser either, and a null parser fails with NullPointerException.
    Objects.requireNonNull(choiceParser);
    var fileRep = new FileRepresentation.Stored<>(path, required == ReqOrOptional.REQUIRED, new StoredType.StoredChoiceType<>(valueClass), choiceParser);
    return choice(fileRep);
  }

  public <T extends Enum<T>> UnfinishedAttribute<T> choice(ParsedFile.ParsePath path, Class<T> valueClass, ValueParser<T> choiceParser) {
    return this.choice(path, valueClass, choiceParser, ReqOrOptional.OPTIONAL);
  }

  public <T extends Enum<T>> UnfinishedAttribute<T> fixedChoice(T value) {
    // The enum class is taken from the value, so a null value throws NullPointerException here.
    @SuppressWarnings({"rawtypes", "unchecked"})
    var valueClass = (Class<T>) value.getClass();
    return choice(new FileRepresentation.NotStored<>(value, new StoredType.StoredChoiceType<>(valueClass)));
  }

  /**
   * Registers an import warning for the current variant. The warning is added to the result whenever a file is
   * imported using this variant.
   *
   * @param importWarning the generic warning to raise.
   */
  public void warn(DeserializedMaterial.ImportWarning importWarning) {
    importWarnings.add(importWarning);
  }

  /**
   * Registers an {@link UnfinishedAttribute} for the {@link de.velribex.pam.io.text.FormatVariant}. This means, the
   * unfinished attribute is added to the internal list {@link #unfinishedAttrList} and thereby included into
   * the build {@link de.velribex.pam.io.text.FormatVariant}
   * @param unfinAttr the UnfinishedAttribute instance to register for this format variant
   * @return the UnfinishedAttribute
   * @param <T> the type for the 'value' of each attribute value of the UnfinishedAttribute.
   */
  private <T extends UnfinishedAttribute<?>> T registerUnfinished(T unfinAttr) {
    // The list order decides the order of the AttributePairs handed to the FormatVariant in
    // build().
    unfinishedAttrList.add(unfinAttr);
    return unfinAttr;
  }

  /**
   * <p>Represents an {@link AttributePair} that is not yet finished being defined inside the {@link FormatVariant}.</p>
   * <p>An {@link AttributePair} links a {@link FileRepresentation} (how to obtain a raw value for an attribute from the
   * file) with a {@link PamRepresentation} (what should PAM do with the raw value) which represent that attribute value
   * in PAM. When the AttributePair is deserialized, the FileRepresentation is deserialized and then processed using
   * the PamRepresentation.</p>
   * <p>As it is possible to define multiple PamRepresentations for one FileRepresentation, the full AttributePair
   * passes through a builder stage in this class. Calls like {@link TextFileVariantBuilder#string(ParsedFile.ParsePath, ReqOrOptional)}
   * add an UnfinishedAttribute, which can be modified by calling additional functions on the instance (like
   * {@link UnfinishedAttribute#attribute(MaterialAttributeKey)} to define how the file attribute should be represented
   * in PAM).</p>
   * <p>When {@link #build()} is called, all UnfinishedAttributes are turned into proper AttributePairs and the
   * {@link FormatVariant} is built.</p>
   *
   * @param <T> the type of the value read from the file
   */
  public class UnfinishedAttribute<T> {
    /**
     * Set once at creation. All later checks on this attribute depend on whether it is stored or
     * fixed.
     */
    private final FileRepresentation<T> fileRep;

    /**
     * A list of all PamRepresentation instances defined for this file attribute.
     */
    protected List<PamRepresentation<T>> pamRep = new ArrayList<>();

    private UnfinishedAttribute(FileRepresentation<T> fileRep) {
      this.fileRep = fileRep;
    }

    /**
     * Specifies that the value of the file attribute is discarded.
     * @throws TextFileFormatException if the FileRepresentation is not stored
     */
    public void ignored() {
      // A NotStored attribute reads nothing from the file, so there is no value to discard.
      if (fileRep instanceof FileRepresentation.NotStored<?>) {
        throw new TextFileFormatException("Ignoring the value of an attribute that is not stored has no effect. Remove this attribute pair.");
      }

      pamRep.add(new PamRepresentation.Discarded<>());
    }

    /**
     * Specifies that the value of the file attribute must be equal to the given value for the file to be considered
     * to match this FormatVariant.
     * @param constantValue the constant value
     * @throws TextFileFormatException if the FileRepresentation is not stored
     */
    public void constant(T constantValue) {
      // A fixed value cannot be checked against the file, since nothing is read for it.
      if (fileRep instanceof FileRepresentation.NotStored<?>) {
        throw new TextFileFormatException("You cannot require an attribute that isn't stored in the file to have a certain value.");
      }

      pamRep.add(new PamRepresentation.Constant<>(constantValue));
    }

    /**
     * Specifies that the value of the file attribute is used for the root attribute of a given key.
     * @param key the {@link MaterialAttributeKey} to assign the file value to
     * @return this to continue the builder chain
     * @throws TextFileFormatException if the MaterialAttribute is not compatible with the FileRepresentation (incompatible units)
     * @see #attribute(MaterialAttributeKey, DeserializedMaterial.AttributeReference.MixtureComponent)
     */
    public UnfinishedAttribute<T> attribute(MaterialAttributeKey key) {
      return this.attribute(key, DeserializedMaterial.AttributeReference.MixtureComponent.ROOT_MATERIAL);
    }

    /**
     * Specifies that the value of the file attribute is used for a given component of a given key.
     * @param key the {@link MaterialAttributeKey} to assign the file value to
     * @param component the {@link DeserializedMaterial.AttributeReference.MixtureComponent} to assign the file value to
     * @return this to continue the builder chain
     * @throws TextFileFormatException if the MaterialAttribute is not compatible with the FileRepresentation (incompatible units)
     * @see #attribute(MaterialAttributeKey)
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public UnfinishedAttribute<T> attribute(MaterialAttributeKey key, DeserializedMaterial.AttributeReference.MixtureComponent component) throws TextFileFormatException {
      // A null kind means the variant's kind has no such component, for example a non-mixture kind
      // asked for a mixture component.
      Kind kind = kindSettings.kind().ofComponent(component);

      if (kind == null) {
        throw new TextFileFormatException("This TextFileVariant has kind %s which does not have a component %s!".formatted(kindSettings.kind(), component));
      }

      // the attribute key must be applicable to the material
      if (!Attrs.TABLE.isEverApplicable(key, kind)) {
        throw new TextFileFormatException(String.format("The key %s does not apply to materials of kind %s!", key.name(), kind));
      }

      StoredType<T> type;

      // if units incompatible, raise error!
      if ((type = fileRep.storedType()) instanceof StoredType.StoredDoubleType) {
        StoredType.StoredDoubleType doubleType = (StoredType.StoredDoubleType) type;

        if (key instanceof MaterialAttributeKey.DoubleAttributeKey<?> doubleKey
            && !doubleType.unit().isCompatible(doubleKey.defaultUnit())) {
          throw new TextFileFormatException(String.format(
              "Units are not compatible! The unit of the file representation at %s (%s) " +
                  "and of the given MaterialAttribute \"%s\" (%s) are incompatible.",
              fileRep, doubleType.unit(), key.name(), doubleKey.defaultUnit()));
        }
      }

      // The key always comes paired with a component. The single-argument overload uses
      // ROOT_MATERIAL, so it collides with an explicit ROOT_MATERIAL reference to the same key.
      var attrRef = new DeserializedMaterial.AttributeReference<>(component, key);

      // existingRefs is shared by all attributes of this variant. The same key and component pair
      // is rejected whether it was first used by another file attribute or earlier on this one.
      // The ref is recorded only after every check has passed, so a rejected call leaves no trace.
      if (existingRefs.contains(attrRef)) {
        throw new TextFileFormatException(String.format("The attribute %s cannot be assigned from %s " +
            "because it has already been used in a different file attribute! " +
            "The same attribute cannot be assigned a value from two different places, " +
            "to prevent non-determinicstic behaviour.", attrRef, fileRep));
      }

      // if checks above pass, save new PamRepresentation
      pamRep.add(new PamRepresentation.Attribute<>(attrRef, fileRep.storedType().valueClass()));
      existingRefs.add(attrRef);

      return this;
    }

    /**
     * Specifies a custom deserialization routine for the PamRepresentation.
     *
     * @param consumer a consumer to call with the file value parsed at the current location.
     */
    public void custom(Function<TextFileFormat.DeserializationParams, FileAttributeConsumer<T>> consumer) {
      // Unlike ignored() and constant(), this is accepted for fixed values as well as stored ones.
      pamRep.add(new PamRepresentation.Custom<>(consumer));
    }

    private AttributePair<T> build() throws TextFileFormatException {
      // Every registered attribute needs at least one representation, so an attribute that is only
      // registered makes the whole build fail. A single representation is used as is. Several are
      // wrapped in the order they were added.
      if (pamRep.isEmpty()) {
        throw new TextFileFormatException(String.format("The attribute at %s has not been assigned a PamRepresentation! " +
            "You must always define how each file attribute is represented in PAM (e.g. using the `ignored()` function to discard its value).", fileRep));
      } else if (pamRep.size() == 1) {
        return new AttributePair<>(fileRep, pamRep.get(0));
      } else {
        return new AttributePair<>(fileRep, new PamRepresentation.MultipleRepresentation<>(pamRep));
      }
    }
  }

  public class UnfinishedAttributeString extends UnfinishedAttribute<String> {
    public UnfinishedAttributeString(FileRepresentation<String> fileRep) {
      super(fileRep);
    }

    public void componentPath(MaterialAOrB chosenComponent, NameToPaths mapping) {
      // Scans every representation registered so far on any attribute of this variant. Each
      // MaterialAOrB can be bound to a component path only once per variant.
      for (var unfinAttr : unfinishedAttrList) {
        for (PamRepresentation<?> rep : unfinAttr.pamRep) {
          if (rep instanceof PamRepresentation.ComponentPath compPath) {
            if (compPath.aOrB().equals(chosenComponent)) throw new TextFileFormatException(String.format("The material %s is already used.", chosenComponent));
          }
        }
      }
      // Returns nothing, so this ends the builder chain for this attribute.
      super.pamRep.add(new PamRepresentation.ComponentPath(chosenComponent, mapping));
    }

    public UnfinishedAttributeString materialTypeName(DeserializedMaterial.AttributeReference.MixtureComponent mixtureComponent) {
      // Non-mixture kinds accept only ROOT_MATERIAL, and mixture kinds accept anything except
      // ROOT_MATERIAL. So the no-argument overload below always throws for a mixture kind, and
      // passing a component for a non-mixture kind throws too.
      if (!kindSettings.kind().isMixture() && mixtureComponent != DeserializedMaterial.AttributeReference.MixtureComponent.ROOT_MATERIAL ||
          kindSettings.kind().isMixture() && mixtureComponent == DeserializedMaterial.AttributeReference.MixtureComponent.ROOT_MATERIAL) {
        throw new TextFileFormatException(String.format("Only Mixture Components has Component Materials", mixtureComponent));
      }
      // Each mixture component may receive its type name from at most one file attribute in this
      // variant. The set is shared across all attributes, so the same attribute cannot name it
      // twice either.
      if (componentsHaveMaterialTypeName.contains(mixtureComponent)) {
        throw new TextFileFormatException(String.format("The MaterialType cannot be assigned because it has already been used in a different file attribute!"));
      }
      // The representation is added before the component is recorded. Both happen only after the
      // kind and duplicate checks have passed.
      super.pamRep.add(new PamRepresentation.MaterialTypeName(mixtureComponent));
      componentsHaveMaterialTypeName.add(mixtureComponent);
      return this;
    }

    public UnfinishedAttributeString materialTypeName() {
      return materialTypeName(DeserializedMaterial.AttributeReference.MixtureComponent.ROOT_MATERIAL);
    }
  }

  /**
   * Completes this builder and returns the {@link FormatVariant} that allows importing files according to the previously
   * setup rules.
   * @return the built FormatVariant
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  FormatVariant build() throws TextFileFormatException {
    List<AttributePair<?>> attributePairs = new ArrayList<>();
    // Pairs keep the order in which the attributes were registered. The first attribute without a
    // representation aborts the build, and no variant is returned.
    for (UnfinishedAttribute<?> unfinishedAttr : unfinishedAttrList) {
      attributePairs.add(unfinishedAttr.build());
    }
    // The variant receives the same kind settings and warning list this builder was created with
    // and filled.
    return new FormatVariant(kindSettings, attributePairs, importWarnings);
  }
}
