/*
 * Carries, as an exception, why a function chosen through a choice attribute cannot be used. The
 * static factories build an UndefinedFunctionInfo with the matching Cause and wrap it, and
 * catchers read it back through info(). NOT_AVAILABLE always comes with an empty attribute list,
 * while MISSING_ATTRIBUTES carries the keys the caller passes in.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;

import java.util.List;

public final class UndefinedFunctionException extends PAMException {

  public static enum Cause {
    NOT_AVAILABLE,
    MISSING_ATTRIBUTES
  }

  /**
   * TType ties the selected function to the enum type of its attribute key, so the key and the
   * function cannot come from different choices.
   */
  public record UndefinedFunctionInfo<TType extends Enum<TType>> (
      ChoiceAttributeKey<TType> key,
      TType function,
      Cause cause,
      List<MaterialAttributeKey> missingAttributes) {

    public static final <TType extends Enum<TType>> UndefinedFunctionInfo<TType> notAvailable(
        ChoiceAttributeKey<TType> key,
        TType function) {
      // List.of() gives an empty list, so consumers can iterate missingAttributes without a null
      // check.
      return new UndefinedFunctionInfo<>(key, function, Cause.NOT_AVAILABLE, List.of());
    }

    public static final <TType extends Enum<TType>> UndefinedFunctionInfo<TType> missingAttributes(
        ChoiceAttributeKey<TType> key,
        TType function, List<MaterialAttributeKey> missingAttributes) {
      return new UndefinedFunctionInfo<>(key, function, Cause.MISSING_ATTRIBUTES,
          missingAttributes);
    }
  }

  private final UndefinedFunctionInfo<?> info;

  public UndefinedFunctionException(UndefinedFunctionInfo<?> info) {
    this.info = info;
  }

  public UndefinedFunctionInfo<?> info() {
    return info;
  }

  public static final <TType extends Enum<TType>> UndefinedFunctionException notAvailable(
      ChoiceAttributeKey<TType> key,
      TType function) {
    return new UndefinedFunctionException(UndefinedFunctionInfo.notAvailable(key, function));
  }

  public static final <TType extends Enum<TType>> UndefinedFunctionException missingAttributes(
      ChoiceAttributeKey<TType> key,
      TType function, List<MaterialAttributeKey> missingAttributes) {
    return new UndefinedFunctionException(
        UndefinedFunctionInfo.missingAttributes(key, function, missingAttributes));
  }
}
