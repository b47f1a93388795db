package de.velribex.pam.io.importing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The entries of a parsed file, each with its path inside the file. The map keeps the order the
 * parser gave and cannot be changed.
 */
public record ParsedFile(Map<ParsePath, String> fileContents) {
	public ParsedFile {
		fileContents = Collections.unmodifiableMap(new LinkedHashMap<>(fileContents));
	}

	public Optional<String> get(ParsePath path) {
		return Optional.ofNullable(fileContents.get(path));
	}

	/**
	 * The location of an entry inside a file, e.g. section and key of an ini file. A '/' inside a
	 * component separates components, the same way ini section names like "[A/B]" are split, so
	 * ParsePath.of("A/B", "key") equals ParsePath.of("A", "B", "key"). Paths are equal when their
	 * components are.
	 */
	public record ParsePath(List<String> components) {
		public ParsePath {
			List<String> split = new ArrayList<>();
			for (String component : components) {
				split.addAll(Arrays.asList(component.split("/")));
			}
			components = List.copyOf(split);
		}

		public static ParsePath of(String... components) {
			return new ParsePath(Arrays.asList(components));
		}

		public ParsePath resolve(String... more) {
			List<String> joined = new ArrayList<>(components);
			joined.addAll(Arrays.asList(more));
			return new ParsePath(joined);
		}

		/**
		 * @throws IllegalStateException for the empty path
		 */
		public ParsePath parent() {
			ensureNotEmpty();
			return new ParsePath(components.subList(0, components.size() - 1));
		}

		/**
		 * @throws IllegalStateException for the empty path
		 */
		public String last() {
			ensureNotEmpty();
			return components.getLast();
		}

		private void ensureNotEmpty() {
			if (components.isEmpty()) {
				throw new IllegalStateException("The empty path has no parent and no last component.");
			}
		}

		@Override
		public String toString() {
			return String.join("/", components);
		}
	}
}
