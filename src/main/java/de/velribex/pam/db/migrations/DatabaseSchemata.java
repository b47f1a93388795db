/*
 * Flattens the ordered list of schemata into one migration sequence, giving every step a minor
 * version equal to its one-based position. Only the last step of a schema carries that schema's
 * major version; earlier steps carry TRANSIENT. The other methods use this sequence. They check a
 * stored version against it, find the step that reaches a version and find the version that
 * follows. They also map a version back to its schema and its material attributes.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.db.DatabaseVersion;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialAttributesVersion;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

public enum DatabaseSchemata {
	/**
	 * An enum with no constants, so it cannot be instantiated and only holds static members.
	 */
	;

	/**
	 * Order is significant: minor versions come from the position of each step in this sequence,
	 * so inserting or reordering entries renumbers every later version.
	 */
	static final DatabaseSchema[] SCHEMATA = new DatabaseSchema[] {
		new V01UpgradeFromUnversioned(),
		new V02TruncateMaterialNames(),
		new V03MinMaxOnPotenzgesetzexpAndKonsistenzfaktor(),
		new V04LargerComments(),
		new V05UnconstrainSteigungWlf(),
		new V06DropDynattrConstraints(),
		new V07DropDominantMeasurement(),
		new V25Pam3_0_0(),
		new V29Pam3_1_0()
	};
	
	/**
	 * Upgrader names read from DATABASE_INFO; databases at minor 27 or above that were last
	 * upgraded by one of these are rejected.
	 */
	private static final Set<String> UNSUPPORTED_UPGRADERS = Set.of(
		"PAM 3.1.0-beta.1",
		"PAM 3.1.0-beta.2"
	);
	
	/**
	 * Must stay after SCHEMATA, and LATEST_VERSION must stay after this line, because static
	 * fields initialize in textual order.
	 */
	static final Migration[] MIGRATIONS = makeMigrationArray(SCHEMATA);
	
	static record Migration(DatabaseVersion version, DatabaseSchema schema, DatabaseSchema.MigrationStep step) {}
	
	private static Migration[] makeMigrationArray(DatabaseSchema[] schemata){
		List<Migration> migrations = new ArrayList<>();
		
		for(DatabaseSchema schema : schemata) {
			List<DatabaseSchema.MigrationStep> steps = schema.getMigrationSteps();
			for(int i = 0; i < steps.size(); i++) {
				// Example: a schema with three steps appended after four earlier migrations yields
				// minors 5, 6 and 7, with majors TRANSIENT, TRANSIENT and the schema's own major.
				boolean isEnd = (i == steps.size() - 1);
				int major = isEnd ? schema.getMajorVersion() : DatabaseSchema.Major.TRANSIENT;
				// Computed before the add, so the first migration gets minor 1 and minor 0 stays
				// free for the unversioned database.
				int minor = migrations.size() + 1; //Most recent migration's minor version number.
				migrations.add(new Migration(new DatabaseVersion(major, minor), schema, steps.get(i)));
			}
		}
		
		return migrations.toArray(new Migration[0]);
	}
	

	public static void validateDatabaseVersion(Connection con, DatabaseVersion v, Logger log) throws InvalidVersionException, SQLException{
		if(v.minor() < 0) {
			String msg = String.format("Encountered negative minor version %d.", v.minor());
			log.warning(msg);
			throw new InvalidVersionException(msg);
		}
		
		int expectedMajor;
		
		// Minor 0 is the PAM2 database, a known minor must carry the major recorded for it, and a
		// minor beyond the known range is accepted with any major.
		if     (v.minor() == 0) expectedMajor = DatabaseSchema.Major.PAM2;
		else if(v.minor() <= DatabaseSchemata.MIGRATIONS.length) expectedMajor = DatabaseSchemata.MIGRATIONS[v.minor()-1].version().major();
		else expectedMajor = v.major(); //Don't know it yet, could be anything
		
		if(expectedMajor != v.major()) {
			String msg = String.format("Encountered unknown version %d with major %d, expected major version %d",
				v.minor(), v.major(), expectedMajor);
			log.warning(msg);
			throw new InvalidVersionException(msg);
		}
		
		//Check version supported.
		if(v.minor() >= 27) {
			String upgrader;
			try(PreparedStatement ps = con.prepareStatement("select VAL from DATABASE_INFO where KEY = ?")){
				ps.setBytes(1, DatabaseVersion.INFO_KEY_UPGRADER);
				
				try(ResultSet rs = ps.executeQuery()){
					rs.next();
					upgrader = new String(rs.getBytes(1), StandardCharsets.UTF_8);
				}
			}
			
			
			if(UNSUPPORTED_UPGRADERS.contains(upgrader)) {
				String msg = String.format("Database was last upgraded by %s which is unsupported", upgrader);
				log.severe(msg);
				throw new InvalidVersionException(msg);
			}
		}

	}
	
	/**
	 * Index minor-1 holds the migration that produces minor, so a minor of 0 or above
	 * MIGRATIONS.length falls outside the array.
	 */
	public static DatabaseSchema.MigrationStep getMigrationTo(DatabaseVersion v) {
		Migration migration = DatabaseSchemata.MIGRATIONS[v.minor() -1];
		assert(migration.version().equals(v));
		return migration.step();
	}
	
	/**
	 * MIGRATIONS[minor] is the migration producing minor+1; at LATEST_VERSION, or beyond it, the
	 * result is empty.
	 */
	public static Optional<DatabaseVersion> getVersionAfter(DatabaseVersion v){
		if(v.minor() < MIGRATIONS.length) {
			Migration nextMigration = MIGRATIONS[v.minor()];
			return Optional.of(nextMigration.version());
		}else {
			return Optional.empty();
		}
	}
	
	public static final DatabaseVersion LATEST_VERSION = new DatabaseVersion(
	 	SCHEMATA[SCHEMATA.length - 1].getMajorVersion(),
	 	MIGRATIONS.length
	);
	
	public static MaterialAttributes getAttributes(DatabaseVersion v) {
		// orElseThrow throws NoSuchElementException when getSchema finds none, for example for a
		// TRANSIENT version.
		MaterialAttributesVersion version = ((SupportedDatabaseSchema) getSchema(v).orElseThrow()).getAttributesVersion();
		return Attrs.TABLE.forVersion(version);
	}

	/**
	 * Adds up step counts schema by schema and returns the schema whose last step ends exactly at
	 * the minor. Example: step counts 1 and 2 map minor 3 to the second schema. An unmatched minor
	 * with the latest major maps to the last schema.
	 */
	public static Optional<DatabaseSchema> getSchema(DatabaseVersion v) {
		
		final boolean isTransient = (v.major() == DatabaseSchema.Major.TRANSIENT);
		
		if(isTransient) return Optional.empty();
		
		int count = 0;
		for(DatabaseSchema s : SCHEMATA) {
			count += s.getMigrationSteps().size();
			if(count == v.minor()) return Optional.of(s);
		}
		if(v.major() == LATEST_VERSION.major()) return Optional.of(SCHEMATA[SCHEMATA.length - 1]);
		else return Optional.empty();
	}
	
}
