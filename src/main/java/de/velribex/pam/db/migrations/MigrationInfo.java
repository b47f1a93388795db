/*
 * Snapshot passed to listeners: current version and any backup path.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.db.DatabaseVersion;

import java.nio.file.Path;
import java.util.Optional;

public record MigrationInfo(DatabaseVersion current, Optional<Path> backupPath) {}
