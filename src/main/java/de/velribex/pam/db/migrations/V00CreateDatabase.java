/*
 * Builds the initial schema of an empty database over one JDBC connection: migrateTo runs
 * createTables, insertValues and grantUserRights in that order. The first two steps each end with
 * their own commit, so the connection must have auto-commit turned off, or commit throws and the
 * step fails. On failure those two steps show a modal error dialog, roll back the open transaction
 * and throw IllegalStateException. insertValues reads material types from a JSON resource, which
 * deserializeTypes binds into MaterialType objects, and it depends on the DEFINITIONS table and
 * the MATERIALTYPE_COUNTER generator made in the first step.
 */
package de.velribex.pam.db.migrations;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;
import com.fasterxml.jackson.jr.stree.JacksonJrsTreeCodec;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.gui.PAMFrame;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Initial setup of the db
 */
public class V00CreateDatabase {

	/**
	 * Order matters: rows go in only after the tables exist, and grants cover tables and views
	 * made in the first step. If creating tables or inserting values fails, that step rolls back
	 * and throws, so later steps do not run.
	 */
	public static void migrateTo(Connection con, String username) {
		// The tables and the MATERIALTYPE_COUNTER generator must exist before insertValues runs,
		// because its inserts and the "next value for" expression refer to them.
		createTables(con);
		insertValues(con);
		// Unlike the two steps above, this one only logs its failures, so migrateTo still returns
		// normally when a grant is rejected.
		grantUserRights(con, username);
	}

	/**
	 * Used only by grantUserRights, which logs an exception here instead of throwing it.
	 */
	private static final Logger LOGGER = Utils.getLogger(V00CreateDatabase.class);

	/**
	 * Shared failure path for createTables and insertValues. It always ends by throwing, so the
	 * caller's remaining steps never run after it.
	 */
	private static void rollbackAndFail(Connection con, Exception e) {
		try {
			con.rollback();
		} catch (SQLException re) {
			// A failing rollback must not hide the first error, so it is attached to the original
			// exception as a suppressed exception.
			e.addSuppressed(re);
		}
		// Wrapping the exception in an unchecked exception lets migrateTo stay free of throws
		// clauses while still aborting the whole migration.
		throw new IllegalStateException(e);
	}

	/**
	 * Runs every DDL statement through one Statement and commits once at the end. The order
	 * matters: referenced tables are created before the alter statements that point foreign keys
	 * at them.
	 */
	private static void createTables(final Connection con) {
		// try-with-resources closes the Statement before the catch block runs, so the rollback in
		// the catch happens on a connection with no open statement.
		try (Statement st = con.createStatement()) {
			String sql;

			// MATERIAL is created first because MEASUREMENT, REGRESSION, RESULTDUO and
			// RESULTTRIPEL all add foreign keys to MATERIAL(ID) later in this method.
			sql = "create table MATERIAL (\n" +
					"	ID						integer not null,\n" +
					"	MTYPE					smallint not null,\n" +
					"	NAME					varchar(100) not null,\n" +
					"	PRODUCER				varchar(100) not null,\n" +
					"	EDITOR          		varchar(100) not null,\n" +
					"	MFI						double precision,\n" +
					"	MFI_TEST_WEIGHT         double precision,\n" +
					"	MFI_TEST_TEMPERATURE	double precision,\n" +
					"	MVR						double precision,\n" +
					"	MVR_TEST_WEIGHT			double precision,\n" +
					"	MVR_TEST_TEMPERATURE	double precision,\n" +
					"	DATECREATE				timestamp not null,\n" +
					"	DATECHANGE				timestamp not null,\n" +
					"	TEXT					varchar(255),\n" +
					"	DOMINANT_MEAS_ID		integer,\n" +
					"	CHARGENO				varchar(32),\n" +
					"	primary key (ID)\n" +
					")";
			st.execute(sql);

			// DEFINITIONS is one code table keyed by KIND. Foreign keys from MATERIALTYPE and
			// MEASUREMENT point at it, and insertValues fills it with material-kind, type and
			// structure codes.
			sql = "create table DEFINITIONS (\n" +
					"	KIND           smallint not null,\n" +
					"	DEFINITION     varchar(32) not null,\n" +
					"	primary key (KIND)\n" +
					")";
			st.execute(sql);

			// DTEST holds a single nullable double column and has no key.
			sql = "create table DTEST (\n" +
					"	DTST 		double precision\n" +
					")";
			st.execute(sql);

			// FILLER_MASTER is keyed by MATERIAL_ID alone, so there can be at most one row per
			// material. It has no foreign key to MATERIAL.
			sql = "create table FILLER_MASTER (\n" +
					"	MATERIAL_ID						integer not null,\n" +
					"	FESTSTOFFDICHTE					double precision,\n" +
					"	SPEZWAERMEKAPAZITAET			double precision,\n" +
					"	WAERMELEITFAEHIGKEIT			double precision,\n" +
					"	WAERMELEITFAEHIGKEITFESTSTOFF	double precision,\n" +
					"	SCHUETTDICHTE					double precision,\n" +
					"	PRIMPARTIKELDURCHMESSER			double precision,\n" +
					"	POROESITAET						double precision,\n" +
					"	ZUGFESTIGKEIT					double precision,\n" +
					"	primary key (MATERIAL_ID)\n" +
					")";
			st.execute(sql);

			// IMPORTVALUE is keyed by NAME. insertValues seeds two rows into it, filling the
			// columns positionally.
			sql = "create table IMPORTVALUE (\n" +
					"	NAME            varchar(32) not null,\n" +
					"	INPUT1          varchar(50),\n" +
					"	INPUT2          varchar(50),\n" +
					"	OUTPUT          varchar(50),\n" +
					"	primary key (NAME)\n" +
					")";
			st.execute(sql);

			// MTYPE gets no default here; insertValues fills it from MATERIALTYPE_COUNTER.
			sql = "create table MATERIALTYPE (\n" +
					"	MTYPE           integer not null,\n" +
					"	NAME            varchar(32) not null,\n" +
					"	KIND            smallint not null,\n" +
					"	STRUCTURE       smallint not null,\n" +
					"	primary key (MTYPE)\n" +
					")";
			st.execute(sql);

			// Both KIND and STRUCTURE reference DEFINITIONS(KIND). For example, a MATERIALTYPE row
			// with KIND 1 and STRUCTURE 30 can only be inserted once codes 1 and 30 are both
			// present in DEFINITIONS.
			sql = "alter table MATERIALTYPE add foreign key (STRUCTURE) references DEFINITIONS (KIND)";

			st.execute(sql);

			sql = "alter table MATERIALTYPE add foreign key (KIND) references DEFINITIONS (KIND)";

			st.execute(sql);

			// The primary key is the pair (MATERIAL_ID, ID), so the same ID may appear under
			// different materials. The check on NO_OF_VALUES accepts 2, 3 or null, since a check
			// that evaluates to unknown on null passes.
			sql = "create table MEASUREMENT (\n" +
					"	ID              integer not null,\n" +
					"	MATERIAL_ID     integer not null,\n" +
					"	NAME            varchar(32) not null,\n" +
					"	EDITOR          varchar(100) not null,\n" +
					"	DATECREATE      timestamp not null,\n" +
					"	DATECHANGE      timestamp not null,\n" +
					"	NO_OF_VALUES    smallint check(NO_OF_VALUES = 2 or NO_OF_VALUES = 3),\n" +
					"	INPUTUNIT1      varchar(32),\n" +
					"	INPUTSCALING1   smallint,\n" +
					"	INPUTUNIT2      varchar(32),\n" +
					"	INPUTSCALING2   smallint,\n" +
					"	OUTPUTUNIT      varchar(32),\n" +
					"	OUTPUTSCALING   smallint,\n" +
					"	TEXT            varchar(255),\n" +
					"	INPUTNAME1      varchar(32),\n" +
					"	INPUTNAME2      varchar(32),\n" +
					"	OUTPUTNAME      varchar(32),\n" +
					"	TYP             integer,\n" +
					"	constraint PK_MEASUREMENT primary key (MATERIAL_ID, ID)\n" +
					")";
			st.execute(sql);

			// The scaling columns can hold only a KIND present in DEFINITIONS, such as 40 or 41,
			// or null.
			sql = "alter table MEASUREMENT add foreign key (INPUTSCALING1) references DEFINITIONS (KIND)";


			st.execute(sql);

			sql = "alter table MEASUREMENT add foreign key (INPUTSCALING2) references DEFINITIONS (KIND)";


			st.execute(sql);

			// This foreign key works because MATERIAL was created at the start of this method.
			sql = "alter table MEASUREMENT add foreign key (MATERIAL_ID) references MATERIAL (ID)";


			st.execute(sql);
			sql = "alter table MEASUREMENT add foreign key (OUTPUTSCALING) references DEFINITIONS (KIND)";


			st.execute(sql);

			// MIXTURE links two materials with their weight proportions. No foreign keys or checks
			// are declared for it here.
			sql = "create table MIXTURE (\n" +
					"	ID              		integer not null,\n" +
					"	MATERIAL_ID_A   		integer not null,\n" +
					"	MATERIAL_ID_B   		integer not null,\n" +
					"	WEIGHTPROPORTION_A 		double precision not null,\n" +
					"	WEIGHTPROPORTION_B 		double precision not null,\n" +
					"	KIND 					integer,\n" +
					"	primary key (ID)\n" +
					")";

			st.execute(sql);

			// The checks accept null or a bounded value. ETA_INFINITY must lie between 0 and
			// NULLVISKOSITAET: with NULLVISKOSITAET 1000, an ETA_INFINITY of 1200 is rejected, and
			// if NULLVISKOSITAET is null the check is unknown and passes. The WLF columns take
			// their defaults of 8.86 and 101.6 only when an insert omits them.
			sql = "create table PLASTIC_FILLER_MASTER (\n" +
					"	MATERIAL_ID						integer not null,\n" +
					"	VISKOSITAETSANSATZ				double precision,\n" +
					"	SCHNECKENREIBUNGSKOEFFIZIENT	double precision,\n" +
					"	ZYLINDERREIBUNGSKOEFFIZIENT		double precision,\n" +
					"	TEMABHREIBUNGSKOEFFIZIENT		double precision,\n" +
					"	INNERERREIBUNGSKOEFFIZIENT		double precision,\n" +
					"	KRIT_WANDSCHUB1					double precision,\n" +
					"	KRIT_WANDSCHUB2					double precision,\n" +
					"	TEMPERATUR1						double precision,\n" +
					"	TEMPERATUR2						double precision,\n" +
					"	TEMPERATURANSATZ				double precision,\n" +
					"	NULLVISKOSITAET					double precision,\n" +
					"	ETA_INFINITY					double precision check (ETA_INFINITY is null or ETA_INFINITY between 0 and NULLVISKOSITAET),\n" +
					"	REZUEBERGSCHERGESCHWINDIGKEIT	double precision check (REZUEBERGSCHERGESCHWINDIGKEIT is null or REZUEBERGSCHERGESCHWINDIGKEIT > 0),\n" +
					"	STEIGUNG        				double precision check (STEIGUNG is null or STEIGUNG <= 1),\n" +
					"	EXPONENT        				double precision check (EXPONENT is null or EXPONENT > 0 and EXPONENT <= 1),\n" +
					"	BEZUGSTEMP      				double precision,\n" +
					"	STANDARDTEMPERATUR				double precision check (STANDARDTEMPERATUR is null or STANDARDTEMPERATUR > -273.15),\n" +
					"	WLFKONSTANTE1  					double precision default 8.86,\n" +
					"	WLFKONSTANTE2   				double precision default 101.6,\n" +
					"	AKTIVIERUNGSENERGIE				double precision check (AKTIVIERUNGSENERGIE is null or AKTIVIERUNGSENERGIE > 0),\n" +
					"	GRENZFLAECHENENERGIE 			double precision check (GRENZFLAECHENENERGIE is null or GRENZFLAECHENENERGIE > 0),\n" +
					"	NORMALSPANNUNGSDIFFERENZ 		double precision,\n" +
					"	CARREAUART      				double precision,\n" +
					"	ANSBERKRITKAPILLARZAHLOBERHGRW 	double precision,\n" +
					"	KONT            				double precision,\n" +
					"	DISP            				double precision,\n" +
					"	PARTIKELDURCHMESSERA 			double precision,\n" +
					"	PARTIKELDURCHMESSERB 			double precision,\n" +
					"	MISCHUNGSREGEL  				double precision,\n" +
					"	ANSBERKRITKAPILLARZAHLUNTERHGRW double precision,\n" +
					"	STEIGUNGGRENZFLAECHENENERGIE 	double precision,\n" +
					"	B               				double precision,\n" +
					"	GRUNBERGKONSTANTE 				double precision,\n" +
					"	A0              				double precision default null,\n" +
					"	A1              				double precision default null,\n" +
					"	A2              				double precision default null,\n" +
					"	A12             				double precision default null,\n" +
					"	A22             				double precision default null,\n" +
					"	K               				double precision default null,\n" +
					"	N               				double precision default null check (N is null or N >= 0 and N <= 1),\n" +
					"	A11             				double precision default null,\n" +
					"	BETA 							double precision,\n" +
					"	KAPPA 							double precision,\n" +
					"	primary key (MATERIAL_ID)\n" +
					")";
			// Like the other *_MASTER tables, this table is keyed by MATERIAL_ID with one row per
			// material.
			st.execute(sql);

			// Several checks compare two columns of the same row. MINGRANULATDURCHMESSER must be
			// positive and at most GRANULATDURCHMESSER, and MAXGRANULATDURCHMESSER at least
			// GRANULATDURCHMESSER: with a GRANULATDURCHMESSER of 3, a minimum of 4 is rejected.
			// Temperature columns reject any value at or below -273.15.
			sql = "create table PLASTIC_MASTER (\n" +
					"	MATERIAL_ID							integer not null,\n" +
					"	GRANULATDURCHMESSER 				double precision check (GRANULATDURCHMESSER is null or GRANULATDURCHMESSER > 0),\n" +
					"	KRISTALLITSCHMELZTEMPERATUR 		double precision check (KRISTALLITSCHMELZTEMPERATUR is null or KRISTALLITSCHMELZTEMPERATUR > -273.15),\n" +
					"	GLASTEMPERATUR  					double precision check (GLASTEMPERATUR is null or GLASTEMPERATUR > -273.15),\n" +
					"	WAERMELEITFAEHIGKEIT 				double precision check (WAERMELEITFAEHIGKEIT is null or WAERMELEITFAEHIGKEIT > 0),\n" +
					"	STEIGUNGWAERMELEITFAEHIGKEIT 		double precision check (STEIGUNGWAERMELEITFAEHIGKEIT is null or STEIGUNGWAERMELEITFAEHIGKEIT >= 0),\n" +
					"	WAERMELEITFAEHIGKEITFESTSTOFF 		double precision check (WAERMELEITFAEHIGKEITFESTSTOFF is null or WAERMELEITFAEHIGKEITFESTSTOFF > 0),\n" +
					"	SPEZWAERMEKAPAZITAET 				double precision check (SPEZWAERMEKAPAZITAET is null or SPEZWAERMEKAPAZITAET > 0),\n" +
					"	STEIGUNGSPEZWAERMEKAPAZITAET 		double precision check (STEIGUNGSPEZWAERMEKAPAZITAET is null or STEIGUNGSPEZWAERMEKAPAZITAET >= 0),\n" +
					"	AUFSCHMELZENTHALPIE 				double precision check (AUFSCHMELZENTHALPIE is null or AUFSCHMELZENTHALPIE > 0),\n" +
					"	FESTSTOFFENTHALPIE 					double precision check (FESTSTOFFENTHALPIE is null or FESTSTOFFENTHALPIE > 0),\n" +
					"	FESTSTOFFDICHTE 					double precision check (FESTSTOFFDICHTE is null or FESTSTOFFDICHTE > 0),\n" +
					"	SCHUETTDICHTE   					double precision check (SCHUETTDICHTE is null or SCHUETTDICHTE > 0),\n" +
					"	SPEZVOLUMEN     					double precision check (SPEZVOLUMEN is null or SPEZVOLUMEN > 0),\n" +
					"	STEIGUNGSPEZVOLUMEN 				double precision check (STEIGUNGSPEZVOLUMEN is null or STEIGUNGSPEZVOLUMEN >= 0),\n" +
					"	DICHTE          					double precision check (DICHTE is null or DICHTE > 0),\n" +
					"	STEIGUNGDICHTE 						double precision check (STEIGUNGDICHTE is null or STEIGUNGDICHTE >= 0),\n" +
					"	VISKOSITAETSANSATZ 					double precision,\n" +
					"	TEMPERATURANSATZ 					double precision,\n" +
					"	NULLVISKOSITAET 					double precision check (NULLVISKOSITAET is null or NULLVISKOSITAET > 0),\n" +
					"	ETA_INFINITY    					double precision check (ETA_INFINITY is null or ETA_INFINITY BETWEEN 0 and NULLVISKOSITAET),\n" +
					"	REZUEBERGSCHERGESCHWINDIGKEIT 		double precision check (REZUEBERGSCHERGESCHWINDIGKEIT is null or REZUEBERGSCHERGESCHWINDIGKEIT > 0),\n" +
					"	STEIGUNG        					double precision check (STEIGUNG is null or STEIGUNG <= 1),\n" +
					"	EXPONENT        					double precision check (EXPONENT is null or EXPONENT > 0 and EXPONENT <= 1),\n" +
					"	BEZUGSTEMP      					double precision,\n" +
					"	STANDARDTEMPERATUR 					double precision check (STANDARDTEMPERATUR is null or STANDARDTEMPERATUR > -273.15),\n" +
					"	MINGRANULATDURCHMESSER 				double precision check (MINGRANULATDURCHMESSER is null or MINGRANULATDURCHMESSER > 0 and MINGRANULATDURCHMESSER <= GRANULATDURCHMESSER),\n" +
					"	WLFKONSTANTE1   					double precision default 8.86,\n" +
					"	WLFKONSTANTE2   					double precision default 101.6,\n" +
					"	AKTIVIERUNGSENERGIE 				double precision check (AKTIVIERUNGSENERGIE is null or AKTIVIERUNGSENERGIE > 0),\n" +
					"	MAXGRANULATDURCHMESSER 				double precision check (MAXGRANULATDURCHMESSER is null or MAXGRANULATDURCHMESSER >= GRANULATDURCHMESSER),\n" +
					"	SCHERSPANNUNG   					double precision check (SCHERSPANNUNG is null or SCHERSPANNUNG > 0),\n" +
					"	ZYLINDERREIBUNGSKOEFFIZIENT 		double precision check (ZYLINDERREIBUNGSKOEFFIZIENT is null or ZYLINDERREIBUNGSKOEFFIZIENT >= 0 and ZYLINDERREIBUNGSKOEFFIZIENT < 1),\n" +
					"	SCHNECKENREIBUNGSKOEFFIZIENT 		double precision check (SCHNECKENREIBUNGSKOEFFIZIENT is null or SCHNECKENREIBUNGSKOEFFIZIENT >=  0 and SCHNECKENREIBUNGSKOEFFIZIENT < 1),\n" +
					"	INNERERREIBUNGSKOEFFIZIENT 			double precision check (INNERERREIBUNGSKOEFFIZIENT is null or INNERERREIBUNGSKOEFFIZIENT >= 0 and INNERERREIBUNGSKOEFFIZIENT < 1),\n" +
					"	TEMABHREIBUNGSKOEFFIZIENT 			double precision check (TEMABHREIBUNGSKOEFFIZIENT is null or TEMABHREIBUNGSKOEFFIZIENT >= 0 and TEMABHREIBUNGSKOEFFIZIENT < 1),\n" +
					"	MITTLERERREIBUNGSKOEFFIZIENT 		double precision check (MITTLERERREIBUNGSKOEFFIZIENT is null or MITTLERERREIBUNGSKOEFFIZIENT between 0 and 1),\n" +
					"	BERECHNUNGSART_DICHTE 				double precision,\n" +
					"	EINGABEGRUNDLAGE 					double precision,\n" +
					"	ENTHALPIEDATEN1 					double precision,\n" +
					"	ENTHALPIEDATEN2 					double precision,\n" +
					"	ENTHALPIEDATEN3 					double precision,\n" +
					"	ENTHALPIEDATEN4 					double precision,\n" +
					"	KRIT_WANDSCHUB1 					double precision,\n" +
					"	KRIT_WANDSCHUB2 					double precision,\n" +
					"	TEMPERATUR1     					double precision,\n" +
					"	TEMPERATUR2     					double precision,\n" +
					"	MOLEKUELSTRUKTUR 					double precision,\n" +
					"	BEZUGSDRUCK     					double precision check (BEZUGSDRUCK is null or BEZUGSDRUCK > 0),\n" +
					"	A0              					double precision default null,\n" +
					"	A1              					double precision default null,\n" +
					"	A2              					double precision default null,\n" +
					"	A12             					double precision default null,\n" +
					"	A22             					double precision default null,\n" +
					"	K               					double precision default null,\n" +
					"	N               					double precision default null check (N is null or N >= 0 and N <= 1),\n" +
					"	A11             					double precision default null,\n" +
					"	BETA 								double precision,\n" +
					"	KAPPA 								double precision,\n" +
					"	primary key (MATERIAL_ID)\n" +
					")";
			// The friction coefficient checks allow values from 0 up to, but not including, 1,
			// while MITTLERERREIBUNGSKOEFFIZIENT also accepts 1 itself.
			st.execute(sql);

			// Besides the shared viscosity columns, this table adds GRUNBERGKONSTANTE limited to
			// 0..10, and six lower and six upper capillary-number columns.
			sql = "create table PLASTIC_PLASTIC_MASTER (\n" +
					"	MATERIAL_ID							integer not null,\n" +
					"	VISKOSITAETSANSATZ 					double precision,\n" +
					"	TEMPERATURANSATZ 					double precision,\n" +
					"	GRUNBERGKONSTANTE 					double precision check (GRUNBERGKONSTANTE is null or GRUNBERGKONSTANTE between 0 and 10),\n" +
					"	NULLVISKOSITAET 					double precision check (NULLVISKOSITAET is null or NULLVISKOSITAET > 0),\n" +
					"	ETA_INFINITY    					double precision check (ETA_INFINITY is null or ETA_INFINITY between 0 and NULLVISKOSITAET),\n" +
					"	REZUEBERGSCHERGESCHWINDIGKEIT 		double precision check (REZUEBERGSCHERGESCHWINDIGKEIT is null or REZUEBERGSCHERGESCHWINDIGKEIT > 0),\n" +
					"	STEIGUNG        					double precision check (STEIGUNG is null or STEIGUNG <= 1),\n" +
					"	EXPONENT        					double precision check (EXPONENT is null or EXPONENT > 0 AND EXPONENT <= 1),\n" +
					"	BEZUGSTEMP      					double precision,\n" +
					"	STANDARDTEMPERATUR 					double precision check (STANDARDTEMPERATUR is null or STANDARDTEMPERATUR > -273.15),\n" +
					"	WLFKONSTANTE1   					double precision default 8.86,\n" +
					"	WLFKONSTANTE2   					double precision default 101.6,\n" +
					"	AKTIVIERUNGSENERGIE 				double precision check (AKTIVIERUNGSENERGIE is null or AKTIVIERUNGSENERGIE > 0),\n" +
					"	STEIGUNGGRENZFLAECHENENERGIE 		double precision check (STEIGUNGGRENZFLAECHENENERGIE is null or STEIGUNGGRENZFLAECHENENERGIE >= 0),\n" +
					"	GRENZFLAECHENENERGIE 				double precision check (GRENZFLAECHENENERGIE is null or GRENZFLAECHENENERGIE > 0),\n" +
					"	B               					double precision check (B is null or B >= 0),\n" +
					"	SCHNECKENREIBUNGSKOEFFIZIENT 		double precision,\n" +
					"	ZYLINDERREIBUNGSKOEFFIZIENT 		double precision,\n" +
					"	TEMABHREIBUNGSKOEFFIZIENT 			double precision,\n" +
					"	INNERERREIBUNGSKOEFFIZIENT 			double precision,\n" +
					"	KRIT_WANDSCHUB1 					double precision,\n" +
					"	KRIT_WANDSCHUB2 					double precision,\n" +
					"	TEMPERATUR1 						double precision,\n" +
					"	TEMPERATUR2 						double precision,\n" +
					"	KRITKAPILLARZAHLUNTERHGRWA1 		double precision,\n" +
					"	KRITKAPILLARZAHLUNTERHGRWA2 		double precision,\n" +
					"	KRITKAPILLARZAHLUNTERHGRWA3 		double precision,\n" +
					"	KRITKAPILLARZAHLUNTERHGRWA4 		double precision,\n" +
					"	KRITKAPILLARZAHLUNTERHGRWA5 		double precision,\n" +
					"	KRITKAPILLARZAHLUNTERHGRWA6 		double precision,\n" +
					"	KRITKAPILLARZAHLOBERHGRWA1 			double precision,\n" +
					"	KRITKAPILLARZAHLOBERHGRWA2 			double precision,\n" +
					"	KRITKAPILLARZAHLOBERHGRWA3 			double precision,\n" +
					"	KRITKAPILLARZAHLOBERHGRWA4 			double precision,\n" +
					"	KRITKAPILLARZAHLOBERHGRWA5 			double precision,\n" +
					"	KRITKAPILLARZAHLOBERHGRWA6 			double precision,\n" +
					"	CARREAUART      					double precision,\n" +
					"	NORMALSPANNUNGSDIFFERENZ 			double precision,\n" +
					"	ANSBERKRITKAPILLARZAHLOBERHGRW 		double precision,\n" +
					"	ANSBERKRITKAPILLARZAHLUNTERHGRW 	double precision,\n" +
					"	KONT            					double precision,\n" +
					"	DISP            					double precision,\n" +
					"	PARTIKELDURCHMESSERA 				double precision,\n" +
					"	PARTIKELDURCHMESSERB 				double precision,\n" +
					"	MISCHUNGSREGEL  					double precision,\n" +
					"	A0              					double precision default null,\n" +
					"	A1              					double precision default null,\n" +
					"	A2              					double precision default null,\n" +
					"	A12             					double precision default null,\n" +
					"	A22             					double precision default null,\n" +
					"	K               					double precision default null,\n" +
					"	N               					double precision default null check (N is null or N >= 0 and N <= 1),\n" +
					"	A11             					double precision default null,\n" +
					"	BETA 								double precision,\n" +
					"	KAPPA 								double precision,\n" +
					"	primary key (MATERIAL_ID)\n" +
					")";
			// The PLASTIC_PLASTIC_MASTER check on B requires a non-negative value, whereas
			// PLASTIC_FILLER_MASTER declared B without a check.
			st.execute(sql);

			// The primary key spans four columns, so each named parameter of each function is
			// stored once per measurement of a material.
			sql="create table REGRESSION (\n" +
					"	MATERIAL_ID     integer not null,\n" +
					"	MEASURE_ID      integer not null,\n" +
					"	FUNCTIONNAME    varchar(32) not null,\n" +
					"	PARAMETERNAME   varchar(32) not null,\n" +
					"	RVALUE          double precision not null,\n" +
					"	UNIT            varchar(32),\n" +
					"	primary key (MATERIAL_ID, MEASURE_ID, FUNCTIONNAME, PARAMETERNAME)\n" +
					")";
			st.execute(sql);
			// Only MATERIAL_ID gets a foreign key here; MEASURE_ID is not tied to MEASUREMENT by
			// any constraint.
			sql=
					"alter table REGRESSION add foreign key (MATERIAL_ID) references MATERIAL (ID)";
			st.execute(sql);
			// RESULTDUO has no primary key, so repeated value pairs for the same measurement are
			// allowed.
			sql="create table RESULTDUO (\n" +
					"	MEASURE_ID      integer not null,\n" +
					"	MATERIAL_ID     integer not null,\n" +
					"	VALUE_A         double precision,\n" +
					"	VALUE_B         double precision\n" +
					")";
			st.execute(sql);
			sql="alter table RESULTDUO add foreign key (MATERIAL_ID) references MATERIAL (ID)";
			st.execute(sql);

			// RESULTTRIO gets no foreign key in this method, unlike RESULTDUO and RESULTTRIPEL.
			sql="create table RESULTTRIO (\n" +
					"	MEASURE_ID      integer not null,\n" +
					"	MATERIAL_ID     integer not null,\n" +
					"	VALUE_A         double precision,\n" +
					"	VALUE_B         double precision,\n" +
					"	VALUE_C         double precision\n" +
					")";
			st.execute(sql);

			// RESULTTRIPEL stores one input/input/output triple per row and also has no primary
			// key.
			sql = "create table RESULTTRIPEL (\n" +
					"	MEASURE_ID		integer not null,\n" +
					"	MATERIAL_ID		integer not null,\n" +
					"	INPUT1			double precision,\n" +
					"	INPUT2			double precision,\n" +
					"	OUTPUT          double precision\n" +
					")";
			st.execute(sql);
			sql= "alter table RESULTTRIPEL add foreign key (MATERIAL_ID) references MATERIAL (ID)";
			st.execute(sql);

			// VERSION is created empty; nothing in this migration inserts into it.
			sql = "create table VERSION (\n" +
					"	NUM             integer,\n" +
					"	VERS            integer\n" +
					")";
			st.execute(sql);

			// Generators give sequence values through "next value for". Only MATERIALTYPE_COUNTER
			// is used in this file, in insertValues.
			sql = "create generator MATERIALTYPE_COUNTER";
			st.execute(sql);

			sql = "create generator MATERIAL_COUNTER";
			st.execute(sql);

			sql = "create generator MEASUREMENT_COUNTER";
			st.execute(sql);


			// The view joins the database's system check-constraint table with its trigger table,
			// exposing each check constraint's name together with the source text of its
			// condition.
			sql = "	create view CHECK_CONSTRAINTS (\n" +
					"		CONSTRAINT_NAME,\n" +
					"		CHECK_CLAUSE\n" +
					"	) as\n" +
					"		select RDB$CONSTRAINT_NAME, RDB$TRIGGER_SOURCE\n" +
					"		from RDB$CHECK_CONSTRAINTS RC, RDB$TRIGGERS RT\n" +
					"		where RT.RDB$TRIGGER_NAME = RC.RDB$TRIGGER_NAME;\n";
			st.execute(sql);

			// DISTINCT collapses repeated dependency rows, so each constraint/table/field
			// combination appears once.
			sql= "create view CONSTRAINT_INFO (\n" +
					"	CONSTRAINT_NAME,\n" +
					"	ON_WHICH_TABLE,\n" +
					"	ON_WHICH_FIELD\n" +
					") as\n" +
					"	select distinct RDB$CONSTRAINT_NAME, RDB$DEPENDED_ON_NAME, RDB$FIELD_NAME\n" +
					"	from RDB$CHECK_CONSTRAINTS CA, RDB$DEPENDENCIES CB\n" +
					"	where CA.RDB$TRIGGER_NAME = CB.RDB$DEPENDENT_NAME;\n";
			st.execute(sql);

			// This is the only commit of this method; if any earlier statement throws, control
			// jumps to the catch block and none of the DDL is committed here.
			con.commit();
		} catch (SQLException e) {
			// The dialog is modal, so the rollback and the exception wait until the user dismisses
			// it. The message text comes from the translation key.
			JOptionPane.showMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("FailureAtCreatingMaterialtables"), null, JOptionPane.ERROR_MESSAGE);
			// Never returns normally; migrateTo stops here and insertValues does not run.
			rollbackAndFail(con, e);
		}
	}

	/**
	 * Seeds the code table, the material types and two import rows, then commits once. If a step
	 * fails, nothing from this method is committed and the pending work is rolled back.
	 */
	private static void insertValues(final Connection con) {
		try (Statement st = con.createStatement()) {
			String sql;

			// All twelve DEFINITIONS rows go through one prepared statement as a single batch, so
			// a duplicate KIND makes executeBatch throw.
			try (PreparedStatement prepStmt = con.prepareStatement("insert into DEFINITIONS(KIND, DEFINITION) values (?, ?)")) {
				// Material-kind codes 1 to 4 each name one of the *_MASTER tables. The
				// MATERIALTYPE insert below uses only 1 and 2.
				int[] kindVal = new int[]{1, 2, 3, 4};
				String[] kindString = new String[]{"PLASTIC_MASTER", "FILLER_MASTER", "PLASTIC_PLASTIC_MASTER", "PLASTIC_FILLER_MASTER"};
				for(int i = 0; i < kindVal.length; i++) {
					prepStmt.setInt(1, kindVal[i]);
					prepStmt.setString(2, kindString[i]);
					prepStmt.addBatch();
				}

				// Type codes, each stored with a SQL type name as its DEFINITION text.
				int[] typeVal = new int[]{11, 15, 12, 13};
				String[] typeString = new String[]{"double precision", "varchar", "integer", "smallint"};
				for(int i = 0; i < typeVal.length; i++) {
					prepStmt.setInt(1, typeVal[i]);
					prepStmt.setString(2, typeString[i]);
					prepStmt.addBatch();
				}

				// Structure codes. 30 and 31 are the two values the MATERIALTYPE insert below can
				// write into STRUCTURE.
				int[] structVal = new int[]{40, 41, 30, 31};
				String[] structString = new String[]{"linear", "logarithmisch", "amorph", "teilkristallin"};
				for(int i = 0; i < structVal.length; i++) {
					prepStmt.setInt(1, structVal[i]);
					prepStmt.setString(2, structString[i]);
					prepStmt.addBatch();
				}

				// The DEFINITIONS rows must be in place before the MATERIALTYPE batch, whose KIND
				// and STRUCTURE foreign keys refer to them.
				prepStmt.executeBatch();
			}

			// MTYPE is never taken from the JSON; each row draws the next generator value, so IDs
			// follow the order of the list.
			try (PreparedStatement prepStmt = con.prepareStatement("insert into MATERIALTYPE(MTYPE, NAME, KIND, STRUCTURE) values (next value for MATERIALTYPE_COUNTER, ?, ?, ?)")) {
				// The resource name is relative, so it is looked up in this class's package on the
				// classpath.
				try (InputStream is = V00CreateDatabase.class.getResourceAsStream("initial_types.json")) {
					// The whole resource is read into memory and bound in one call; the list keeps
					// the order of the JSON array.
					List<MaterialType> mtypes = deserializeTypes(Utils.readAllBytes(is));

					for (MaterialType mt : mtypes) {
						prepStmt.setString(1, mt.name);
						// Any kind other than exactly "Plastic" maps to 2. For example, "plastic"
						// in lower case or "Filler" both become 2. A missing kind leaves the field
						// null, and equals then throws NullPointerException, which this method's
						// catch does not handle.
						prepStmt.setInt(2, mt.kind.equals("Plastic") ? 1 : 2);
						// Any structure other than exactly "Amorphous" maps to 31. A null
						// structure throws here in the same way as a null kind.
						prepStmt.setInt(3, mt.structure.equals("Amorphous") ? 30 : 31);
						prepStmt.addBatch();
					}

					// An empty JSON array leads to an empty batch here, and no material types are
					// created.
					prepStmt.executeBatch();
				}
			}

			// No column list is given, so the four values fill NAME, INPUT1, INPUT2 and OUTPUT in
			// the table's column order.
			sql = "insert into IMPORTVALUE values ('TESTTRIPLE','Temperatur','Dichte','Energie')";
			st.execute(sql);

			// INPUT2 is explicitly null, because this row has only one input.
			sql = "insert into IMPORTVALUE values ('TESTDUO','Kapazität',NULL,'Volumen')";
			st.execute(sql);

			// This commit covers the DEFINITIONS, MATERIALTYPE and IMPORTVALUE inserts together,
			// so either all of them are committed or, after a failure, none are.
			con.commit();

		} catch (IOException | SQLException e) {
			// IOException is handled here too, because reading or binding the JSON resource can
			// fail before any SQL error occurs.
			JOptionPane.showMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("FailureAtInsertingStandartvalues"), null, JOptionPane.ERROR_MESSAGE);
			rollbackAndFail(con, e);
		}
	}

	/**
	 * Sends one grant statement per table and per view as a single batch. The list names all
	 * sixteen tables and both views made by createTables, but none of the generators.
	 */
	private static void grantUserRights(Connection con, String username) {
		try (Statement st = con.createStatement()) {
			// A table or view added to createTables must also be listed here to become accessible
			// to the user.
			for (String tableName : new String[] {
					"DEFINITIONS",
					"DTEST",
					"FILLER_MASTER",
					"IMPORTVALUE",
					"MATERIAL",
					"MATERIALTYPE",
					"MEASUREMENT",
					"MIXTURE",
					"PLASTIC_FILLER_MASTER",
					"PLASTIC_MASTER",
					"PLASTIC_PLASTIC_MASTER",
					"REGRESSION",
					"RESULTDUO",
					"RESULTTRIO",
					"RESULTTRIPEL",
					"VERSION",
					"CHECK_CONSTRAINTS",
					"CONSTRAINT_INFO"}) {
				// The username is inserted into the SQL text verbatim. For example, "PAMUSER"
				// produces "grant all on MATERIAL to PAMUSER".
				st.addBatch(String.format("grant all on %s to %s", tableName, username));
			}
			// If any grant in the batch fails, the exception lands in the catch below.
			st.executeBatch();
		} catch (Exception e) {
			// Any exception, not just SQLException, is logged at WARNING and swallowed, so callers
			// cannot tell whether the grants succeeded.
			LOGGER.log(Level.WARNING, "Encountered Exception", e);
		}
	}

	/**
	 * Binding target for one JSON object. The fields are public so that jackson-jr, with
	 * USE_FIELDS enabled, can set name, kind and structure directly without setters.
	 */
	private static class MaterialType {
		public String name;
		public String kind;
		public String structure;
	}

	/**
	 * Expects the bytes to hold a JSON array of objects and returns one MaterialType per element,
	 * in array order.
	 */
	private static List<MaterialType> deserializeTypes(byte[] bytes) throws JSONObjectException, IOException {
		// A fresh, separately configured JSON instance is built on every call. USE_FIELDS lets the
		// reader write MaterialType's public fields, and READ_ONLY affects the containers it
		// returns; the caller only iterates the list.
		JSON parser = JSON.builder().treeCodec(new JacksonJrsTreeCodec())
				.disable(
						JSON.Feature.PRESERVE_FIELD_ORDERING,
						JSON.Feature.USE_DEFERRED_MAPS)
				.enable(
						JSON.Feature.USE_FIELDS,
						JSON.Feature.READ_ONLY)
				.build();
		// listOfFrom binds every array element to MaterialType, and a syntax or mapping error
		// surfaces as the declared JSONObjectException or IOException.
		return parser.listOfFrom(MaterialType.class, bytes);
	}
}
