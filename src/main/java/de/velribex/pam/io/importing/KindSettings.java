package de.velribex.pam.io.importing;

import de.velribex.pam.model.Kind;

import java.util.Objects;

/**
 * The kind a deserialized material gets, and for mixtures whether each component's data is
 * contained completely in the file or only partially (e.g. only referenced by name).
 */
public sealed interface KindSettings {
	KindSettings PLASTIC = nonMixture(Kind.PLASTIC);
	KindSettings FILLER = nonMixture(Kind.FILLER);

	Kind kind();

	/**
	 * @throws IllegalArgumentException if kind is a mixture kind
	 */
	static KindSettings nonMixture(Kind kind) {
		return new NonMixtureKind(kind);
	}

	/**
	 * @throws IllegalArgumentException if kind is not a mixture kind
	 */
	static MixtureKind mixture(Kind kind, DeserializedMaterial.ComponentState componentA,
	                           DeserializedMaterial.ComponentState componentB) {
		return new MixtureKind(kind, componentA, componentB);
	}

	record NonMixtureKind(Kind kind) implements KindSettings {
		public NonMixtureKind {
			if (Objects.requireNonNull(kind).isMixture()) {
				throw new IllegalArgumentException("The kind %s is a mixture kind.".formatted(kind));
			}
		}
	}

	record MixtureKind(Kind kind, DeserializedMaterial.ComponentState componentA,
	                   DeserializedMaterial.ComponentState componentB) implements KindSettings {
		public MixtureKind {
			if (!Objects.requireNonNull(kind).isMixture()) {
				throw new IllegalArgumentException("The kind %s is not a mixture kind.".formatted(kind));
			}
			Objects.requireNonNull(componentA);
			Objects.requireNonNull(componentB);
		}
	}
}
