/*
 * Brings the schema to the PAM_3_1 attributes version and reports major version 1. The four steps
 * are listed in a fixed order, and each runs on the shared statement from the migration
 * parameters. First DATABASE_INFO is created and given the privileges of VERSION. Then the
 * BUILTIN_ENUM domain loses its constraint, and a measurement type row with BUILTIN 6 is inserted.
 * Last, the four master tables receive their new columns. An SQLException from any step propagates
 * out of it.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.db.UserPrivileges;
import de.velribex.pam.model.MaterialAttributesVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates the DATABASE_INFO table, adds a new builtin measurement type
 * and adds new attributes to the dynamic attributes tables.
 */
final class V29Pam3_1_0 implements SupportedDatabaseSchema {
	@Override
	public MaterialAttributesVersion getAttributesVersion() {
		return MaterialAttributesVersion.PAM_3_1;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public List<MigrationStep> getMigrationSteps() {
		// Order matters here: dropping the domain constraint comes in a step before the insert
		// that stores BUILTIN 6.
		return List.of(this::createDatabaseInfoTable, this::prepareNewBuiltin, this::prepareNewBuiltin2,
				this::updateDynamicAttributes);
	}

	/**
	 * DATABASE_INFO is a key/value table. The primary key keeps each KEY unique, and both columns
	 * are stored as raw octets, so their lengths of 128 and 8190 count bytes.
	 */
	private void createDatabaseInfoTable(Connection con, MigrationParams params) throws SQLException {
		final var stmt = params.stmt();
		// @formatter:off
		final var table =
				"""
					create table DATABASE_INFO(
						KEY varchar( 128) character set octets not null,
						VAL varchar(8190) character set octets not null,
						primary key(KEY)
					)""";
		// @formatter:on
		stmt.execute(table);

		// Copy privileges from version table to database info table
		final var permissions = UserPrivileges.getPermissionsOn(con, "VERSION");
		// This has to run after the create statement, since permissions can only be applied to a
		// table that already exists.
		UserPrivileges.applyPermissionsTo(con, permissions, "DATABASE_INFO");
	}

	private void prepareNewBuiltin(Connection con, MigrationParams params) throws SQLException {
		final var stmt = params.stmt();
		// Removes the domain's constraint as a separate step, so the next step's insert of BUILTIN
		// 6 is not checked against it.
		stmt.execute("alter domain BUILTIN_ENUM drop constraint");
	}

	/**
	 * Inserts one measurement type row. Its ID is taken from the MEASUREMENTTYPE_COUNTER sequence,
	 * the scale and datatype fields are 0, NAME and EPHEMERAL_NAME are null, the text unit fields
	 * are empty, BUILTIN is 6 and EPHEMERAL is 0.
	 */
	private void prepareNewBuiltin2(Connection con, MigrationParams params) throws SQLException {
		final var stmt = params.stmt();
		// @formatter:off
		stmt.execute(
					"""
						insert into MEASUREMENTTYPE (ID, NAME, XSCALE, YSCALE, DATATYPE, INPUT1, INPUT2, OUTPUT, INPUT1UNIT, INPUT2UNIT, OUTPUTUNIT, BUILTIN, EPHEMERAL, EPHEMERAL_NAME)
						values (next value for MEASUREMENTTYPE_COUNTER, null, 0, 0, 0, '', null, '', '', null, '', 6, 0, null)
						""");
		// @formatter:on
	}

	/**
	 * Issues one alter table per master table. Each added column is nullable with no default, so
	 * existing rows read null in it. PLASTIC_PLASTIC_MASTER and PLASTIC_FILLER_MASTER get the same
	 * sixteen columns, FILLER_MASTER gets six, and PLASTIC_MASTER gets the longest list. If a
	 * statement fails, for example because a column already exists, the exception stops the step
	 * and the later tables stay unaltered.
	 */
	private void updateDynamicAttributes(Connection con, MigrationParams params) throws SQLException {
		final var stmt = params.stmt();
		// @formatter:off
		// Plastic
		stmt.execute("""
			alter table PLASTIC_MASTER
					add TYPE_NAME varchar(70) character set none,
					add FESTSTOFFENTHALPIE_TG50 double precision,
					add THERM_COND_MEASURE_PARAMS varchar(8191) character set none,
					add HEAT_CAP_MEASURE_PARAMS varchar(8191) character set none,
					add INTERVAL_THERM_COND_MIN double precision,
					add INTERVAL_THERM_COND_MAX double precision,
					add INTERVAL_HEAT_CAP_MIN double precision,
					add INTERVAL_HEAT_CAP_MAX double precision,
					add B1S double precision,
					add B2S double precision,
					add B3S double precision,
					add B4S double precision,
					add B1M double precision,
					add B2M double precision,
					add B3M double precision,
					add B4M double precision,
					add B5 double precision,
					add B6 double precision,
					add B7 double precision,
					add B8 double precision,
					add B9 double precision,
					add DENSITY_MEASURE_PARAMS varchar(8191) character set none,
					add INTERVAL_DENSITY_MIN double precision,
					add INTERVAL_DENSITY_MAX double precision,
					add CROSS_N double precision,
					add CROSS_TAU_STAR double precision,
					add CROSS_D1 double precision,
					add CROSS_D2 double precision,
					add CROSS_D3 double precision,
					add CROSS_A1 double precision,
					add CROSS_A2_TILDE double precision,
					add RHEO_MEASURE_PARAMS varchar(8191) character set none,
					add INTERVAL_RHEO_MIN double precision,
					add INTERVAL_RHEO_MAX double precision,
					add GRANULATFORM varchar(127) character set none,
					add TRIBOLOGY_REFERENCE_PRESSURE double precision,
					add DEGRADATION_TEMP_SENS double precision,
					add DEGRADATION_TEMP_SENS_EXP double precision,
					add DEGRADATION_SHEAR_RATE_SENS double precision,
					add DEGRADATION_SHEAR_SENS_EXP double precision,
					add DEGRADATION_REL_FINAL_VISC double precision,
					add FIBERDIST_TYPE double precision,
					add FIBERDIST_EXPECTATION double precision,
					add FIBERDIST_VARIANCE double precision,
					add FIBERDIST_MAX_LENGTH double precision,
					add FIBERDIST_FIXED_LENGTH double precision,
					add FIBERDIST_SOLID_DENSITY double precision,
					add CO2_BILANZIERUNG double precision
			""");

		// Plastic Plastic
		stmt.execute("""
			alter table PLASTIC_PLASTIC_MASTER
					add TYPE_NAME varchar(70) character set none,
					add MFI double precision,
					add MFI_TEST_WEIGHT double precision,
					add MFI_TEST_TEMPERATURE double precision,
					add MVR double precision,
					add MVR_TEST_WEIGHT double precision,
					add MVR_TEST_TEMPERATURE double precision,
					add CROSS_N double precision,
					add CROSS_TAU_STAR double precision,
					add CROSS_D1 double precision,
					add CROSS_D2 double precision,
					add CROSS_D3 double precision,
					add CROSS_A1 double precision,
					add CROSS_A2_TILDE double precision,
					add RHEO_MEASURE_PARAMS varchar(8191) character set none,
					add TRIBOLOGY_REFERENCE_PRESSURE double precision
			""");

		// Filler
		stmt.execute("""
			alter table FILLER_MASTER
					add TYPE_NAME varchar(70) character set none,
					add THERM_COND_MEASURE_PARAMS varchar(8191) character set none,
					add HEAT_CAP_MEASURE_PARAMS varchar(8191) character set none,
					add DENSITY_MEASURE_PARAMS varchar(8191) character set none,
					add RHEO_MEASURE_PARAMS varchar(8191) character set none,
					add GRANULATFORM varchar(127) character set none
			""");

		// Plastic Filler
	stmt.execute("""
			alter table PLASTIC_FILLER_MASTER
					add TYPE_NAME varchar(70) character set none,
					add MFI double precision,
					add MFI_TEST_WEIGHT double precision,
					add MFI_TEST_TEMPERATURE double precision,
					add MVR double precision,
					add MVR_TEST_WEIGHT double precision,
					add MVR_TEST_TEMPERATURE double precision,
					add CROSS_N double precision,
					add CROSS_TAU_STAR double precision,
					add CROSS_D1 double precision,
					add CROSS_D2 double precision,
					add CROSS_D3 double precision,
					add CROSS_A1 double precision,
					add CROSS_A2_TILDE double precision,
					add RHEO_MEASURE_PARAMS varchar(8191) character set none,
					add TRIBOLOGY_REFERENCE_PRESSURE double precision
			""");
		// @formatter:on
	}
}
