package de.velribex.pam.io.importing;

import java.nio.file.Path;
import java.util.List;

/**
 * Maps the name of a mixture component, as written in a mixture file, to the file locations that
 * may hold that component. The locations are relative to the mixture file and tried in list order.
 */
@FunctionalInterface
public interface NameToPaths {
	List<Path> toPaths(String name);
}
