/*
 * A database schema that also reports its material attributes version.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.model.MaterialAttributesVersion;

public interface SupportedDatabaseSchema extends DatabaseSchema {
    MaterialAttributesVersion getAttributesVersion();
}
