/*
 * Collects one variant builder per constant of the variant enum and produces a TextFileFormat.
 * Optional default string and double parsers must be set before the first newVariant call, because
 * each variant builder receives the parsers current at its creation. build then checks that every
 * constant has a variant and builds them all.
 */
package de.velribex.pam.io.text;

import de.velribex.pam.io.importing.FormatVariantDecider;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.importing.ValueParser;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class TextFileFormatBuilder<V extends Enum<V>> {

    private final FormatVariantDecider<V> variantDecider;
    private final Class<V> variantClass;
    /**
     * Stays null until set; a variant created while it is still null receives null as its default
     * parser.
     */
    private ValueParser<String> stringParser = null;
    private ValueParser<Double> doubleParser = null;

    private final Map<V, TextFileVariantBuilder> variants = new HashMap<>();

    public TextFileFormatBuilder(Class<V> variantClass, FormatVariantDecider<V> variantDecider) {
        this.variantClass = variantClass;
        this.variantDecider = variantDecider;
    }

    /**
     * @param variant must be a previously unassigned variant of the enumeration specified at construction.
     */
    public TextFileVariantBuilder newVariant(V variant, KindSettings kind) {
        var b = new TextFileVariantBuilder(kind, stringParser, doubleParser);
        // Calling again with the same constant replaces the earlier builder in the map, so only
        // the last one is built.
        this.variants.put(variant, b);
        return b;
    }

    /**
     * Sets the default string parser handed to variants created afterwards. Can only be set once, before any variant.
     */
    public void setStringParser(ValueParser<String> p) throws TextFileFormatException {
        if (stringParser != null) throw new TextFileFormatException("The default string parser can only be set once! All methods which use the default parser have overloads that accept custom parsers; consider using those.");

        // Rejected once any variant exists, because existing variant builders already hold the old
        // default and would not see the change.
        if (!this.variants.isEmpty()) throw new TextFileFormatException("The default string parser cannot be changed after newVariant has been called!");

        stringParser = p;
    }

    public void setDoubleParser(ValueParser<Double> p) throws TextFileFormatException {
        if (doubleParser != null) throw new TextFileFormatException("The default double parser can only be set once! All methods which use the default parser have overloads that accept custom parsers; consider using those.");

        if (!this.variants.isEmpty()) throw new TextFileFormatException("The default double parser cannot be changed after newVariant has been called!");

        doubleParser = p;
    }


    public TextFileFormat<V> build() throws TextFileFormatException {
        // Every enum constant must have a variant; for example, with constants A and B and only A
        // defined, build throws naming B.
        for (V declaredVariant : variantClass.getEnumConstants()) {
            if (!this.variants.containsKey(declaredVariant)) {
                throw new TextFileFormatException("The variant %s has not been defined!".formatted(declaredVariant));
            }
        }

        Map<V, FormatVariant> builtVariants = variants.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                kv -> kv.getValue().build()
        ));

        return new TextFileFormat<>(this.variantClass, this.variantDecider, builtVariants);
    }
}
