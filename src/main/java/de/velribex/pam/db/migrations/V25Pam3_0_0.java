/*
 * Migrates the materials database to the 3.0.0 schema as an ordered list of steps that share one
 * statement from the migration params. The steps first drop every foreign key and the obsolete
 * tables. They then add new columns under temporary names, repair material, mixture and
 * master-table rows that disagree with each other, and copy the data into the new columns. Old
 * measurements are split into a MEASUREMENTTYPE table plus a new MEASUREMENT table, and
 * RESULTTRIPEL is remapped to the new ids. Constraints are added only at the end, once the data
 * can satisfy them.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.UserPrivileges;
import de.velribex.pam.model.MaterialAttributesVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class V25Pam3_0_0 implements DatabaseSchema, SupportedDatabaseSchema {
    private static class MaterialFixerUpper {
        /**
         * Classification of a material as reported by the repair queries; the query codes are
         * single bits (1, 2, 4, 8, 16, 32), so they can be compared directly against the bit sums
         * in MASTERFLAGS.
         */
        private enum IndicatedKind {
            PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER,
            SINGLE_NO_TYPE, MIXTURE_NO_ENTRY, MIXTURE_BAD_KIND;
            
            /**
             * Maps a query code to a kind; any code without its own case, such as the 64 the
             * mixture query emits, becomes MIXTURE_BAD_KIND.
             */
            static IndicatedKind from(int queryResult) {
                IndicatedKind kind;
                
                switch (queryResult) {
                    case 1 -> kind = PLASTIC;
                    case 2 -> kind = FILLER;
                    case 4 -> kind = PLASTIC_PLASTIC;
                    case 8 -> kind = PLASTIC_FILLER;
                    case 16 -> kind = SINGLE_NO_TYPE;
                    case 32 -> kind = MIXTURE_NO_ENTRY;
                    default -> kind = MIXTURE_BAD_KIND;
                }
                
                return kind;
            }
        }
        
        /**
         * Snapshot of one mismatched material: the kind its type or MIXTURE row claims, which
         * master tables already hold a row for it (decoded from MASTERFLAGS bits), and whether its
         * plastic master marks it semi-crystalline.
         */
        private static class MaterialInfo {
            final int id;
            final IndicatedKind kind;
            final boolean hasPlastic, hasFiller;
            final boolean hasPlasticPlastic, hasPlasticFiller;
            final boolean isSemiCrystalline;
            
            MaterialInfo(int id, IndicatedKind kind, boolean hasPlastic,
                    boolean hasFiller, boolean hasPlasticPlastic,
                    boolean hasPlasticFiller, boolean isSemiCrystalline) {
                this.id = id;
                this.kind = kind;
                this.hasPlastic = hasPlastic;
                this.hasFiller = hasFiller;
                this.hasPlasticPlastic = hasPlasticPlastic;
                this.hasPlasticFiller = hasPlasticFiller;
                this.isSemiCrystalline = isSemiCrystalline;
            }

            /**
             * Computes the proper kind for this material to resolve kind/entry mismatches.
             */
            IndicatedKind fixedKind() {
                // Singles only ever resolve to PLASTIC or FILLER and mixtures only to
                // PLASTIC_PLASTIC or PLASTIC_FILLER. For example, a FILLER material with only a
                // PLASTIC_MASTER row resolves to PLASTIC, and one with no master row at all stays
                // FILLER.
                IndicatedKind kind;

                switch (this.kind) {
                    case PLASTIC, SINGLE_NO_TYPE -> // prefer plastic if no entry/invalid type
                            kind = firstMatching(IndicatedKind.PLASTIC, IndicatedKind.FILLER).orElse(IndicatedKind.PLASTIC);
                    case FILLER -> // prefer filler if no entry/invalid type
                            kind = firstMatching(IndicatedKind.FILLER, IndicatedKind.PLASTIC).orElse(IndicatedKind.FILLER);
                    case PLASTIC_PLASTIC, MIXTURE_NO_ENTRY, MIXTURE_BAD_KIND -> // prefer plastic-plastic if no entry/invalid type
                            kind = firstMatching(IndicatedKind.PLASTIC_PLASTIC, IndicatedKind.PLASTIC_FILLER).orElse(IndicatedKind.PLASTIC_PLASTIC);
                    case PLASTIC_FILLER -> // prefer plastic filler if no entry/invalid type
                            kind = firstMatching(IndicatedKind.PLASTIC_FILLER, IndicatedKind.PLASTIC_PLASTIC).orElse(IndicatedKind.PLASTIC_FILLER);
                    default -> throw new MatchException(null, null); // unreachable
                }

                return kind;
            }

            /**
             * Searches for the first kind that has a table entry from the given possibilities.
             */
            private Optional<IndicatedKind> firstMatching(IndicatedKind... kinds) {
                // Candidates are tried in argument order, so the first argument is the preferred
                // kind and wins whenever its master row exists.
                for (var k : kinds) {
                    if (k == IndicatedKind.PLASTIC && this.hasPlastic
                            || k == IndicatedKind.FILLER && this.hasFiller
                            || k == IndicatedKind.PLASTIC_PLASTIC && this.hasPlasticPlastic
                            || k == IndicatedKind.PLASTIC_FILLER && this.hasPlasticFiller) {
                        return Optional.of(k);
                    }
                }

                return Optional.empty();
            }
        }
        
        private static void fixMaterialEntries(Statement stmt, Logger log) throws SQLException {
            // Selects single materials (MTYPE > 0) whose type kind (1 plastic, 2 filler, 16 for no
            // usable type) differs from the sum of their master rows (1 plastic, 2 filler).
            // Example: a kind-1 material with rows in both masters has MASTERFLAGS 3, which
            // differs from 1, so it is returned. MATERIALTYPE.KIND is already the upgraded column
            // at this point because upgradeMaterialtype runs first.
            final var selectBrokenSingles = """
            select *
            from (
                select MATERIAL.ID MATERIAL,
                    case
                        when MATERIALTYPE.KIND = 1 then 1
                        when MATERIALTYPE.KIND = 2 then 2
                        else 16
            			end as INDICATED_KIND,
                    case when PLASTIC_MASTER.MATERIAL_ID is null then 0 else 1 end
            			+ case when FILLER_MASTER.MATERIAL_ID is null then 0 else 2 end
            			as MASTERFLAGS,
                    case PLASTIC_MASTER.MOLEKUELSTRUKTUR when 31 then 1 else 0 end
            			as SEMI
                from MATERIAL
                left join MATERIALTYPE on MATERIAL.MTYPE = MATERIALTYPE.MTYPE
                left join PLASTIC_MASTER on MATERIAL.ID = PLASTIC_MASTER.MATERIAL_ID
                left join FILLER_MASTER on MATERIAL.ID = FILLER_MASTER.MATERIAL_ID
                where MATERIAL.MTYPE > 0
            )
            where INDICATED_KIND <> MASTERFLAGS""";
            
            List<MaterialInfo> brokenMats = new ArrayList<>();
            
            // Assemble information required to resolve conflicts in "single" materials.
            try (final var rs = stmt.executeQuery(selectBrokenSingles)) {
                // Each row becomes a MaterialInfo with the two mixture flags false, since single
                // materials are only checked against PLASTIC_MASTER and FILLER_MASTER.
                while (rs.next()) {
                    final var matid = rs.getInt("MATERIAL");
                    final var indicated = rs.getInt("INDICATED_KIND");
                    final var masters = rs.getInt("MASTERFLAGS");
                    final var isSemi = rs.getBoolean("SEMI");
                    
                    brokenMats.add(new MaterialInfo(matid, IndicatedKind.from(indicated),
                        (masters & 1) != 0, (masters & 2) != 0, false, false, isSemi));
                }
            }
            
            log.info(() -> String.format("Found %d broken singles", brokenMats.size()));
            
            // Finds or creates a type for each kind of retyping that some material needs. A result
            // of 0 means no material matched, and the loop below only reads an id whose predicate
            // matched, so 0 is never written as an MTYPE.
            final int amId = findFallbackType(stmt, brokenMats,
                m -> m.fixedKind() == IndicatedKind.PLASTIC
                    && m.kind != IndicatedKind.PLASTIC
                    && !m.isSemiCrystalline,
                "amorphous", 1, 30);
            final int semiId = findFallbackType(stmt, brokenMats,
                m -> m.fixedKind() == IndicatedKind.PLASTIC
                    && m.kind != IndicatedKind.PLASTIC
                    && m.isSemiCrystalline,
                "semi-crystalline", 1, 31);
            final int fillId = findFallbackType(stmt, brokenMats,
                m -> m.fixedKind() == IndicatedKind.FILLER
                    && m.kind != IndicatedKind.FILLER,
                "filler", 2, 30);

            log.info(() -> String.format("Selected fallback mats: am %d, semi %d, fill %d",
                amId, semiId, fillId));
            
            // Retypes a material only when its resolved kind differs from its current kind. A
            // material whose kind is right but that has an extra master row keeps its MTYPE; the
            // stray row is removed by the cleanup deletes at the end.
            for (var brokenMat : brokenMats) {
                try {
                    if (brokenMat.fixedKind() != brokenMat.kind) {
                        final int fallbackMat;

                        // Because single materials resolve only to PLASTIC or FILLER, anything
                        // that is not FILLER is a plastic, and the semi flag picks between the two
                        // plastic fallback types.
                        if (brokenMat.fixedKind() == IndicatedKind.FILLER) {
                            fallbackMat = fillId;
                        } else if (brokenMat.isSemiCrystalline) {
                            fallbackMat = semiId;
                        } else {
                            fallbackMat = amId;
                        }

                        stmt.execute("""
                            update MATERIAL set MTYPE = %d where ID = %d""".formatted(fallbackMat, brokenMat.id));
                    }

                    // Ensures the master row matching the resolved kind exists; "update or insert
                    // ... matching" leaves an existing row unchanged instead of failing on a
                    // duplicate key.
                    String masterTable = brokenMat.fixedKind() == IndicatedKind.PLASTIC
                        ? "PLASTIC_MASTER"
                        : "FILLER_MASTER";

                    stmt.execute("""
                        update or insert into %s (MATERIAL_ID) values (%d) matching (MATERIAL_ID)""".formatted(masterTable, brokenMat.id));
                } catch (SQLException ex) {
                    // Logs which material failed before rethrowing, so the step still aborts with
                    // the original exception.
                    log.severe(() -> String.format("Encountered error while fixing %d. Current kind: %s, new kind: %s",
                        brokenMat.id, brokenMat.kind, brokenMat.fixedKind()));
                    throw ex;
                }
            }
            
            log.info("Fixed singles");
            
            // Find broken mixture materials.
            final var selectBrokenMix = """
            select *
            from (
                select MATERIAL.ID MATERIAL,
                    case
                        when MIXTURE.KIND = 3 and TYP_A.KIND = 1 and TYP_B.KIND = 1 then 4
                        when MIXTURE.KIND = 4 and TYP_A.KIND = 1 and TYP_B.KIND = 2 then 8
                        when MIXTURE.ID is null then 32
                        else 64 			-- MIXTURE.KIND not in (3, 4)
                    	end as INDICATED_KIND,
                    case when PLASTIC_PLASTIC_MASTER.MATERIAL_ID is null then 0 else 4 end
            			+ case when PLASTIC_FILLER_MASTER.MATERIAL_ID is null then 0 else 8 end
            			as MASTERFLAGS
                from MATERIAL MATERIAL
                left join MIXTURE on MIXTURE.ID = MATERIAL.ID
                left join MATERIAL MAT_A on MIXTURE.MATERIAL_ID_A = MAT_A.ID
                left join MATERIALTYPE TYP_A on MAT_A.MTYPE = TYP_A.MTYPE
                left join MATERIAL MAT_B on MIXTURE.MATERIAL_ID_B = MAT_B.ID
                left join MATERIALTYPE TYP_B on MAT_B.MTYPE = TYP_B.MTYPE
                left join PLASTIC_FILLER_MASTER on MATERIAL.ID = PLASTIC_FILLER_MASTER.MATERIAL_ID
                left join PLASTIC_PLASTIC_MASTER on MATERIAL.ID = PLASTIC_PLASTIC_MASTER.MATERIAL_ID
                where MATERIAL.MTYPE <= 0
            )
            where INDICATED_KIND <> MASTERFLAGS""";
            
            // Mixture rows are judged by the mixture query: MIXTURE.KIND 3 with two plastic
            // components yields 4, KIND 4 with plastic A and filler B yields 8, no MIXTURE row
            // yields 32, and anything else 64. This is compared against master flags 4
            // (plastic-plastic) plus 8 (plastic-filler). MIXTURE.KIND is still the old column
            // here, because upgradeMixture runs after this step.
            List<MaterialInfo> brokenMixs = new ArrayList<>();
            
            try (final var rs = stmt.executeQuery(selectBrokenMix)) {
                while (rs.next()) {
                    final var matid = rs.getInt("MATERIAL");
                    final var indicated = rs.getInt("INDICATED_KIND");
                    final var flags = rs.getInt("MASTERFLAGS");
                    
                    // Mixtures carry only the two mixture flags; the single flags and the semi
                    // flag are always false for them.
                    brokenMixs.add(new MaterialInfo(matid, IndicatedKind.from(indicated),
                            false, false, (flags & 4) != 0, (flags & 8) != 0, false));
                }
            }
            
            log.info(() -> String.format("Found %d broken mixtures", brokenMixs.size()));
            
            // Create fallback materials if any mixture's MIXTURE entry will be rewritten.
            final var plasticId = makeFallbackPlastic(stmt, amId != 0 ? amId : findFallbackType(stmt, brokenMixs,
                m -> m.kind != m.fixedKind(), "amorphous", 1, 30), brokenMixs);
            // When the singles pass created no type for a fallback (id 0), a type is looked up or
            // created here with the same rewrite predicate that the makeFallback methods test. So
            // whenever a fallback material is inserted, its MTYPE is a real type id.
            final var fillMatId = makeFallbackFiller(stmt, fillId != 0 ? fillId : findFallbackType(stmt, brokenMixs,
                m -> m.kind != m.fixedKind(), "filler", 2, 30), brokenMixs);

            log.info(() -> String.format("Fallbacks: Plastic %d, Filler %d", plasticId, fillMatId));
            
            for (var brokenMix : brokenMixs) {
                try {
                    // Every mixture handled here is set to MTYPE -1, so the cleanup below, which
                    // keeps MIXTURE rows only for materials whose MTYPE is <= 0, keeps its row.
                    // Later, upgradeMaterial turns any MTYPE <= 0 into a null MATERIALTYPE.
                    stmt.execute("""
                        update MATERIAL set MTYPE = -1 where ID = %d""".formatted(brokenMix.id));

                    // Mixtures resolve only to PLASTIC_PLASTIC or PLASTIC_FILLER, so a false isPp
                    // means plastic-filler.
                    final boolean isPp = brokenMix.fixedKind() == IndicatedKind.PLASTIC_PLASTIC;
                    // Component A is always the fallback plastic; B is the plastic again for
                    // plastic-plastic, or the fallback filler. Both may be -1 when no mixture
                    // needs a rewrite, but then the branch below that uses them never runs.
                    final int matA = plasticId, matB = isPp ? plasticId : fillMatId;
                    
                    // Only mixtures whose resolved kind differs from the indicated kind get their
                    // MIXTURE row replaced. Example: no MIXTURE row (32) with only a
                    // PLASTIC_FILLER_MASTER row resolves to PLASTIC_FILLER, so a row is inserted
                    // with fallback plastic and fallback filler at 0.5/0.5 and KIND 4.
                    if (brokenMix.kind != brokenMix.fixedKind()) {
                        stmt.execute("""
                            update or insert into MIXTURE (ID, MATERIAL_ID_A, MATERIAL_ID_B, WEIGHTPROPORTION_A, WEIGHTPROPORTION_B, KIND)
                            values (%d, %d, %d, 0.5, 0.5, %d) matching (ID)"""
                                .formatted(brokenMix.id, matA, matB, isPp ? 3 : 4));
                    }
                    
                    // Ensures the master row for the resolved mixture kind; a master row of the
                    // other kind is removed by the cleanup deletes below.
                    stmt.execute("""
                        update or insert into %s (MATERIAL_ID) values (%d) matching (MATERIAL_ID)"""
                                .formatted(isPp ? "PLASTIC_PLASTIC_MASTER" : "PLASTIC_FILLER_MASTER", brokenMix.id));
                } catch (SQLException ex) {
                    log.severe(() -> String.format("Encountered error while fixing %d. Current kind: %s, new kind: %s",
                            brokenMix.id, brokenMix.kind, brokenMix.fixedKind()));
                    throw ex;
                }
            }
            
            log.info("Finished fixing mixtures");
            
            // Final cleanup activity.
            final var deletedMixCount = stmt.executeUpdate(
                "delete from MIXTURE where ID not in (select ID from MATERIAL where MATERIAL.MTYPE <= 0)");
            
            // The MIXTURE delete removes rows whose ID belongs to a single material (MTYPE > 0) or
            // to no material at all.
            log.info(() -> String.format("Deleted %d unused MIXTURE entries", deletedMixCount));
            
            // Removes rows from a single master table whose material does not have a type of the
            // matching kind, for example FILLER_MASTER rows of materials typed as plastic (kind
            // 1).
            final String deleteBadSingles = "delete from %s where MATERIAL_ID not in (select ID from MATERIAL inner join MATERIALTYPE on MATERIAL.MTYPE = MATERIALTYPE.MTYPE where MATERIALTYPE.KIND = %d)";
            
            final var plasticCount = stmt.executeUpdate(String.format(deleteBadSingles, "PLASTIC_MASTER", 1));
            final var fillerCount = stmt.executeUpdate(String.format(deleteBadSingles, "FILLER_MASTER", 2));
            
            // Removes mixture master rows whose material has no MIXTURE row of the matching kind
            // (3 plastic-plastic, 4 plastic-filler). This leaves every such row referencing an
            // existing MIXTURE, as the foreign keys added in constrainMaster require.
            final String deleteBadMix = "delete from %s where MATERIAL_ID not in (select ID from MIXTURE where KIND = %d)";
            
            final var plasticPlasticCount = stmt.executeUpdate(String.format(deleteBadMix, "PLASTIC_PLASTIC_MASTER", 3));
            final var plasticFillerCount = stmt.executeUpdate(String.format(deleteBadMix, "PLASTIC_FILLER_MASTER", 4));
            
            log.log(Level.INFO, "Removed orphaned dynamic attributes. "
                    + "Plastic: {0} Filler: {1} Plastic Plastic Mixture: {2} Plastic Filler Mixture: {3}",
                    new Object[] {
                        plasticCount, fillerCount,
                        plasticPlasticCount, plasticFillerCount
                    });
        }

        /**
         * Creates one fallback filler material, plus its FILLER_MASTER row, only if some mixture
         * gets its MIXTURE row rewritten. Otherwise returns -1. Its name may later be renamed by
         * makeMaterialNameUnique.
         */
        private static int makeFallbackFiller(Statement stmt, int fillId, List<MaterialInfo> brokenMixs) throws SQLException {
            final int fillMatId;

            // The same rewrite condition as in the fixing loop decides whether a fallback is
            // needed, so the returned id is a real material exactly when that loop will reference
            // it.
            if (brokenMixs.stream().anyMatch(m -> m.kind != m.fixedKind())) {
                // MATERIAL_COUNTER was raised above the highest existing ID by syncGenerators,
                // which runs earlier, so "next value for" cannot collide with an existing row.
                try (final var rs = stmt.executeQuery("""
                    insert into MATERIAL (ID, MTYPE, NAME, PRODUCER, EDITOR, DATECREATE, DATECHANGE, TEXT, CHARGENO)
                    values (
                    	next value for MATERIAL_COUNTER, %d, 'Fallback Filler',
                    	'', '', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP,
                    	'This material was automatically created to fix a broken mixture.', ''
                    )
                    returning ID
                    """.formatted(fillId))) {
                    // The insert ... returning statement yields exactly one row, which holds the
                    // new material ID.
                    rs.next();
                    fillMatId = rs.getInt(1);
                }

                stmt.execute("""
                    update or insert into FILLER_MASTER (MATERIAL_ID) values (%d) matching (MATERIAL_ID)"""
                        .formatted(fillMatId));
            } else {
                fillMatId = -1;
            }

            return fillMatId;
        }

        /**
         * Same rule as makeFallbackFiller: creates one material with a PLASTIC_MASTER row only if
         * some mixture gets its MIXTURE row rewritten, and returns -1 otherwise.
         */
        private static int makeFallbackPlastic(Statement stmt, int amId, List<MaterialInfo> brokenMixs)
                throws SQLException {
            final int plasticId;

            if (brokenMixs.stream().anyMatch(m -> m.kind != m.fixedKind())) {
                try (final var rs = stmt.executeQuery("""
                    insert into MATERIAL (ID, MTYPE, NAME, PRODUCER, EDITOR, DATECREATE, DATECHANGE, TEXT, CHARGENO)
                    values (
                    	next value for MATERIAL_COUNTER, %d, 'Fallback Plastic',
                    	'', '', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'This material was automatically created to fix a broken mixture.', ''
                    )
                    returning ID
                    """.formatted(amId))) {
                    rs.next();
                    plasticId = rs.getInt(1);
                }

                stmt.execute("""
                    update or insert into PLASTIC_MASTER (MATERIAL_ID) values (%d) matching (MATERIAL_ID)"""
                        .formatted(plasticId));
            } else {
                plasticId = -1;
            }
            
            return plasticId;
        }

        /**
         * Returns the MTYPE of a material type with the given kind and structure, creating one
         * named after name if none exists. It returns 0 without touching the database when no
         * material satisfies pred. Example: kind 1 with structure 31 selects or creates the
         * semi-crystalline plastic type.
         */
        private static int findFallbackType(Statement stmt, List<MaterialInfo> brokenMats,
                Predicate<MaterialInfo> pred, String name, int kind, int structure) throws SQLException {
            final int fallbackType;

            if (brokenMats.stream().anyMatch(pred)) {
                Optional<Integer> maybeId = Optional.empty();

                // "first 1" takes an arbitrary one of several matching types; any match is
                // acceptable as a fallback.
                try (final var rs = stmt.executeQuery(
                        "select first 1 MTYPE from MATERIALTYPE where KIND = %d and STRUCTURE = %d".formatted(kind, structure))) {
                    if (rs.next()) {
                        maybeId = Optional.of(rs.getInt(1));
                    }
                }

                // New types take their MTYPE from MATERIALTYPE_COUNTER, which syncGenerators has
                // moved past the highest existing MTYPE.
                if (!maybeId.isPresent()) {
                    try (final var rs = stmt.executeQuery("""
                        insert into MATERIALTYPE (MTYPE, NAME, KIND, STRUCTURE) values
                        (next value for MATERIALTYPE_COUNTER, '%s', %d, %d) returning MTYPE
                        """.formatted(name, kind, structure))) {
                        rs.next();
                        maybeId = Optional.of(rs.getInt(1));
                    }
                }

                fallbackType = maybeId.get();
            } else {
                fallbackType = 0;
            }

            return fallbackType;
        }
    }

    /**
     * Built-in measurement kinds with the spellings accepted for their names and units; builtin
     * values 0 to 5 fit the BUILTIN_ENUM domain and also index builtinTypes, so the declaration
     * order must match.
     */
    private enum BuiltinMeasurementType {
        VISCOSITY(0, Arrays.asList("Viscosity", "Viskosität"),
                Arrays.asList("Shear rate", "Schergeschwindigkeit"),
                Arrays.asList("1/s"), Arrays.asList("Pas")),
        DENSITY(1, Arrays.asList("Density", "Dichte"),
                Arrays.asList("Pressure", "Druck"),
                Arrays.asList("bar"), Arrays.asList("g/cm³")),
        SPECIFIC_VOLUME(2, Arrays.asList("Spec.Volume", "Spez.Volumen"),
                Arrays.asList("Pressure", "Druck"),
                Arrays.asList("bar"), Arrays.asList("cm³/g")),
        THERMAL_CONDUCTIVITY(3, Arrays.asList("Thermal Conductivity", "Wärmeleitfähigkeit"),
                Collections.emptyList(), Collections.emptyList(), Arrays.asList("W/(mK)")),
        HEAT_CAPACITY(4, Arrays.asList("Heat Capacity", "Spez.Wärmekapazität"),
                Collections.emptyList(), Collections.emptyList(), Arrays.asList("J/(gK)")),
        ENTHALPY(5, Arrays.asList("Enthalpy", "Enthalpie"),
                Collections.emptyList(), Collections.emptyList(), Arrays.asList("J/g"));

        /**
         * Code stored in MEASUREMENTTYPE.BUILTIN and used as the index into builtinTypes.
         */
        public final int builtin;
        private final List<String> names;
        private final List<String> inputName2;
        private final List<String> inputUnit2;
        private final List<String> outputUnit;

        private static Map<BuiltinMeasurementType, Set<String>> reportsByType = new HashMap<>();

        /**
         * Temperature and °C spellings are shared by all built-ins, since every type's first input
         * is checked against them.
         */
        private static final List<String> TEMPERATURE_SPELLINGS = normalize(Arrays.asList("Temperature", "Temperatur"));
        private static final List<String> DEG_C_SPELLINGS = normalize(Arrays.asList("°C", "C"));

        private static List<String> normalize(List<String> l) {
            return l.stream().map(BuiltinMeasurementType::normalize).collect(Collectors.toList());
        }

        /**
         * Drops all whitespace and lowercases, so "Spec. Volume" and "spec.volume" compare equal.
         */
        private static String normalize(String s) {
            return s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        }

        /**
         * Builds a localized note listing every field of a built-in stored type whose value is not
         * an accepted spelling, or empty when all fields match. Example: a DENSITY measurement
         * stored with output unit "kg/m³" yields the header line followed by the output-unit label
         * and "kg/m³".
         */
        public Optional<String> getDifferences(MeasurementType stored, Translation translation) {
            // The output name is checked against the type's names too, since its list includes the
            // generic measurement-name spellings. Second input and unit are checked only when
            // present, which is the case for triples.
            final var maybeDifferences = Arrays.asList(
                appendIfNotNormal(names, stored.name, translation.getText("Migrations_V09_MeasurementChanges_Name")),
                appendIfNotNormal(TEMPERATURE_SPELLINGS, stored.input1, translation.getText("Migrations_V09_MeasurementChanges_Input1")),
                stored.input2.flatMap(storedInput2 -> appendIfNotNormal(inputName2, storedInput2,
                        translation.getText("Migrations_V09_MeasurementChanges_Input2"))),
                appendIfNotNormal(names, stored.output, translation.getText("Migrations_V09_MeasurementChanges_Output")),
                appendIfNotNormal(DEG_C_SPELLINGS, stored.input1unit, translation.getText("Migrations_V09_MeasurementChanges_Input1Unit")),
                stored.input2unit.flatMap(storedInput2Unit -> appendIfNotNormal(inputUnit2, storedInput2Unit,
                        translation.getText("Migrations_V09_MeasurementChanges_Input2Unit"))),
                appendIfNotNormal(outputUnit, stored.outputunit, translation.getText("Migrations_V09_MeasurementChanges_OutputUnit"))
            ).stream();

            // Fields that match yield empty Optionals and are dropped, so the report holds one
            // line per mismatch in field order.
            final var differences = maybeDifferences.filter(Optional::isPresent).map(Optional::get);
            final var diffReport = differences.collect(Collectors.joining("\n"));

            if (diffReport.isEmpty()) {
                return Optional.empty();
            }

            reportsByType.computeIfAbsent(this, type -> new HashSet<>())
                    .add(diffReport);

            // Records each distinct report for this type in the static map before returning the
            // report behind the localized header.
            return Optional.of(translation.getText("Migrations_V09_MeasurementChanges_Header") + "\n" + diffReport);
        }

        /**
         * Normalizes only the stored value; the list entries were normalized once at construction.
         */
        private Optional<String> appendIfNotNormal(List<String> normalValues, String value, String msg) {
            if (!normalValues.contains(normalize(value))) {
                return Optional.of(msg + " " + value);
            } else {
                return Optional.empty();
            }
        }

        /**
         * Normalizes every list once so that later lookups need only normalize the stored value.
         */
        BuiltinMeasurementType(int builtin, List<String> names, List<String> inputName2,
                List<String> inputUnit2, List<String> outputUnit) {
            this.builtin = builtin;
            // Adds the generic measurement-name spellings to every type's accepted names.
            this.names = normalize(
                Stream.concat(
                    names.stream(),
                    Stream.of("Measurement Name", "Name der Messung")
                ).collect(Collectors.toList())
            );
            this.inputName2 = normalize(inputName2);
            this.inputUnit2 = normalize(inputUnit2);
            this.outputUnit = normalize(outputUnit);
        }
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }
    
    /**
     * Order matters: reform steps add new columns under temporary names before the upgrade steps
     * fill and rename them. syncGenerators must precede upgradeMaterial, which inserts rows
     * through the generators. Constraints come last, once the data has been repaired.
     */
    @Override
    public List<MigrationStep> getMigrationSteps() {
        return List.of(
                this::nukeForeignKeys,
                this::dropOldTables,
                this::reformMaterialtype, // MATERIALTYPE
                this::reformMaterial, // MATERIAL
                this::reformMixture, // MIXTURE
                this::reformMaster, // PLASTIC_MASTER, FILLER_MASTER
                this::createMeasurementSchema, // Create MEASUREMENT
                this::createVersionSchema, // VERSION
                this::syncGenerators, // *_COUNTERs
                this::upgradeMaterialtype, // MATERIALTYPE
                this::upgradeMaterial, // MATERIAL
                this::upgradeMixture, // MIXTURE
                this::upgradeVersion, // VERSION
                this::upgradeMeasurement, // MEASUREMENTTYPE, MEASUREMENT
                this::moveToFinalMeasurementTable,
                this::constrainMixture,
                this::constrainMaster,
                this::addOtherConstraints
        );
    }
    
    /**
     * Drops every foreign key in the database, read from the system table
     * RDB$RELATION_CONSTRAINTS, so later steps can drop and retype the tables and columns they
     * referenced. The three constrain steps at the end add new ones.
     */
    private void nukeForeignKeys(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        List<Map.Entry<String, String>> constraints = new ArrayList<>();
        
        // get FK constraints
        try (var rs = stmt.executeQuery("""
                 select R.RDB$RELATION_NAME, R.RDB$CONSTRAINT_NAME
                 from RDB$RELATION_CONSTRAINTS R
                 where R.RDB$CONSTRAINT_TYPE='FOREIGN KEY'""")) {
            // Names are collected first because executing the drops on the same Statement would
            // close this open ResultSet.
            while (rs.next())
                constraints.add(new AbstractMap.SimpleEntry<>(rs.getString(1), rs.getString(2)));
        }
        
        // drop FK constraints
        for (var constraint : constraints) {
            // Relation and constraint names come from the system table and are inserted unquoted
            // into the statement.
            final var sql = String.format("alter table %s drop constraint %s;", constraint.getKey(), constraint.getValue());
            stmt.execute(sql);
        }
    }
    
    /**
     * Each drop fails with an SQLException if the table or view does not exist, which aborts the
     * step.
     */
    private void dropOldTables(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        for (var table : new String[] {
                "DEFINITIONS", "DTEST", "IMPORTVALUE",
                "REGRESSION", "RESULTDUO", "RESULTTRIO" })
            stmt.execute("drop table " + table);
        
        for (var view : new String[] {
                "CHECK_CONSTRAINTS", "CONSTRAINT_INFO"})
            stmt.execute("drop view " + view);
    }

    /**
     * Adds the new KIND_ and STRUCTURE_ columns typed by range-checked domains; the defaults give
     * existing rows a valid value so the not-null columns can be added. upgradeMaterialtype later
     * copies the real values in and renames the columns.
     */
    private void reformMaterialtype(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();

        // SINGLEKIND allows only 1 and 2, so upgradeMaterialtype must delete other kinds before
        // copying, or the copy would fail the check.
        stmt.execute("""
            create domain SINGLEKIND as smallint check(value between 1 and 2)""");
        stmt.execute("""
            create domain STRUCTURE as smallint check(value between 30 and 31)""");
        stmt.execute("alter table MATERIALTYPE add KIND_ SINGLEKIND default 1 not null");
        stmt.execute("alter table MATERIALTYPE add STRUCTURE_ STRUCTURE default 30 not null");
    }

    /**
     * MATERIALTYPE becomes the nullable type reference and NAME_ the future 70-character name;
     * both are filled in upgradeMaterial.
     */
    private void reformMaterial(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        stmt.execute("alter table MATERIAL add MATERIALTYPE integer");
        // Widened to integer so the -1 written to mixtures in fixMaterialEntries and the new MTYPE
        // values fit.
        stmt.execute("alter table MATERIAL alter MTYPE type integer");
        stmt.execute("alter table MATERIAL add NAME_ varchar(70) default '' not null");
    }

    /**
     * MIXKIND allows only 3 and 4; the default 3 fills KIND_ for existing rows until
     * upgradeMixture copies the real kind.
     */
    private void reformMixture(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();

        stmt.execute("""
            create domain MIXKIND as SMALLINT check(value between 3 and 4)""");
        stmt.execute("alter table MIXTURE add KIND_ MIXKIND default 3 not null");
    }

    /**
     * Adds the MFI and MVR fields to both single master tables; upgradeMaterial copies them from
     * MATERIAL and then drops them there.
     */
    private void reformMaster(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();

        for (var table : new String[] {
                "PLASTIC_MASTER", "FILLER_MASTER"
        }) {
            stmt.execute("alter table %s add MFI double precision".formatted(table));
            stmt.execute("alter table %s add MFI_TEST_WEIGHT double precision".formatted(table));
            stmt.execute("alter table %s add MFI_TEST_TEMPERATURE double precision".formatted(table));
            stmt.execute("alter table %s add MVR double precision".formatted(table));
            stmt.execute("alter table %s add MVR_TEST_WEIGHT double precision".formatted(table));
            stmt.execute("alter table %s add MVR_TEST_TEMPERATURE double precision".formatted(table));
        }
    }
    
    private void createMeasurementSchema(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        // create
        stmt.execute("create domain PAIRORTRIPLE as SMALLINT check(value between 0 and 1)");
        // Both small domains hold 0 or 1: AXISSCALE for LINEAR/LOGARITHMIC and PAIRORTRIPLE for
        // PAIR/TRIPLE, matching the MeasurementType constants.
        stmt.execute("create domain AXISSCALE as SMALLINT check(value between 0 and 1)");
        stmt.execute("create domain BUILTIN_ENUM as SMALLINT check(value between 0 and 5)");
        
        // Source of the IDs that insertTypes assigns to new measurement types.
        stmt.execute("create generator MEASUREMENTTYPE_COUNTER;");
        
        // The checks define three sorts of type. A built-in has BUILTIN set and no NAME. An
        // ephemeral type has EPHEMERAL 1, no NAME and an EPHEMERAL_NAME. Any other type must have
        // a NAME. A pair (DATATYPE 0) has no second input or unit, and a triple (DATATYPE 1) must
        // have both.
        stmt.execute("""
            create table MEASUREMENTTYPE(
            	ID						integer not null,
            	NAME					varchar(100),
            	XSCALE					AXISSCALE not null,
            	YSCALE					AXISSCALE not null,
            	DATATYPE				PAIRORTRIPLE not null,
            	INPUT1					varchar(32) not null,
            	INPUT2					varchar(32),
            	OUTPUT					varchar(32) not null,
            	INPUT1UNIT				varchar(16) not null,
            	INPUT2UNIT				varchar(16),
            	OUTPUTUNIT				varchar(16) not null,
            	BUILTIN					BUILTIN_ENUM,
            	EPHEMERAL				smallint not null,
            	EPHEMERAL_NAME			varchar(100),
            	primary key (ID),
            	constraint MEASUREMENTTYPE_UQ_NAME unique (NAME),
            	constraint MEASUREMENTTYPE_UQ_BUILTIN unique (BUILTIN),
            	constraint MEASUREMENTTYPE_CK_TYPENOTNULL check(
            		(DATATYPE = 0 and INPUT2 is null and INPUT2UNIT is null) or (DATATYPE = 1 and INPUT2 is not null and INPUT2UNIT is not null)
            	),
            	constraint MEASUREMENTTYPE_CK_NAMENOTNULL check(
            		((BUILTIN is null and EPHEMERAL = 0) and NAME is not null) or ((BUILTIN is not null or EPHEMERAL <> 0) and NAME is null)
            	),
            	constraint MEASUREMENTTYPE_CK_EPHBOOL check(EPHEMERAL between 0 and 1),
            	constraint MEASUREMENTTYPE_CK_EPHNAME check(EPHEMERAL_NAME is not null and EPHEMERAL = 1 or EPHEMERAL_NAME is null and EPHEMERAL = 0)
            )""");
        
        // Staging table for the new measurements, needed because MEASUREMENT still holds the old
        // rows until createNewMeasurementStructure drops it. Its column order matches the final
        // table, which the insert ... select * in moveToFinalMeasurementTable relies on.
        stmt.execute("""
            create table MEASUREMENT_ (
            	ID 						 integer not null,
            	TYPE 					 integer not null,
            	MATERIAL 				 integer not null,
            	EDITOR 					 varchar(100) not null,
            	DATECREATE 				 timestamp not null,
            	DATECHANGE 				 timestamp not null,
            	TEXT 					 varchar(1023),
            	primary key (ID)
            )""");
        
        // The -1 default marks triples not yet remapped; rows still at -1 after updateTripleIds
        // match no measurement and are deleted in moveToFinalMeasurementTable.
        stmt.execute("alter table RESULTTRIPEL add MEASUREMENT_ID integer default -1 not null");
        
        // Maps an old measurement, identified by old ID plus material, to its new ID;
        // updateTripleIds fills it, uses it once and drops it.
        stmt.execute("""
            create table TMP_TRIPELIDMAPPING (
            	OLDID integer not null,
            	MATID integer not null,
            	NEWID integer not null,
            	primary key (OLDID, MATID)
            )""");
    }
    
    /**
     * NUM_ is the replacement NUM column; upgradeVersion fills and renames it.
     */
    private void createVersionSchema(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        // create
        stmt.execute("alter table VERSION add NUM_ integer default -1 not null");
    }
    
    /**
     * Runs before upgradeMaterial because fixMaterialEntries inserts materials and types through
     * these generators.
     */
    private void syncGenerators(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        ensureGeneratorIsGreaterId(stmt, "MATERIAL_COUNTER", "ID", "MATERIAL");
        ensureGeneratorIsGreaterId(stmt, "MATERIALTYPE_COUNTER", "MTYPE", "MATERIALTYPE");
    }
    
    /**
     * Raises the generator to the table's highest id when it lags behind, so the next value is
     * unused. Example: generator at 10 and max id 15 advances by 5 to 15, making the next value
     * 16. On an empty table max() is null and reads as 0, so nothing changes unless the generator
     * is negative.
     */
    private void ensureGeneratorIsGreaterId(Statement stmt, String generator, String id,
            String table) throws SQLException {
        int gen = 0, max = 0;
        
        // GEN_ID with step 0 reads the current value without changing it.
        try (var rs = stmt.executeQuery("select GEN_ID(%s, 0), max(%s) from %s".formatted(generator, id, table))) {
            if (rs.next()) {
                gen = rs.getInt(1);
                max = rs.getInt(2);
            }
        }
        
        if (gen < max) {
            // "first 1" over the table makes the increment run exactly once; the selected value
            // itself is discarded.
            try (var rs = stmt.executeQuery("select first 1 GEN_ID(%s, %d) from %s".formatted(generator, max - gen, table))) {
                rs.next();
            }
        }
    }
    
    /**
     * One canonical instance per built-in, indexed by its builtin code; extractMeasurements reuses
     * these instances so that every built-in measurement shares one type row.
     */
    private static final MeasurementType[] builtinTypes = new MeasurementType[] {
        MeasurementType.makeBuiltin(BuiltinMeasurementType.VISCOSITY, null, MeasurementType.LOGARITHMIC, MeasurementType.LOGARITHMIC, MeasurementType.TRIPLE),
        MeasurementType.makeBuiltin(BuiltinMeasurementType.DENSITY, null, MeasurementType.LINEAR, MeasurementType.LINEAR, MeasurementType.TRIPLE),
        MeasurementType.makeBuiltin(BuiltinMeasurementType.SPECIFIC_VOLUME, null, MeasurementType.LINEAR, MeasurementType.LINEAR, MeasurementType.TRIPLE),
        MeasurementType.makeBuiltin(BuiltinMeasurementType.THERMAL_CONDUCTIVITY, null, MeasurementType.LINEAR, MeasurementType.LINEAR, MeasurementType.PAIR),
        MeasurementType.makeBuiltin(BuiltinMeasurementType.HEAT_CAPACITY, null, MeasurementType.LINEAR, MeasurementType.LINEAR, MeasurementType.PAIR),
        MeasurementType.makeBuiltin(BuiltinMeasurementType.ENTHALPY, null, MeasurementType.LINEAR, MeasurementType.LINEAR, MeasurementType.PAIR),
    };
    
    /**
     * Cleans MATERIALTYPE so its values fit the new domains, then swaps the new columns in under
     * the old names.
     */
    private void upgradeMaterialtype(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();

        // Types of any other kind would fail the SINGLEKIND check when copied into KIND_.
        final int deleted = stmt.executeUpdate("delete from MATERIALTYPE where KIND not in (1, 2)");

        params.logger().log(Level.INFO, "Deleted {0} Material types with invalid kind", deleted);

        // Forces structure 30 on every non-plastic type and on invalid structures. Example: a
        // filler type (kind 2) with structure 31 becomes 30, which the MATERIALTYPE_CK_FILLISAM
        // check added below requires.
        final int normalized = stmt.executeUpdate("update MATERIALTYPE set STRUCTURE = 30 where STRUCTURE not in (30, 31) or KIND <> 1");

        params.logger().log(Level.INFO, "Normalized {0} structure fields in Material types", normalized);

        stmt.execute("update MATERIALTYPE set STRUCTURE_ = STRUCTURE, KIND_ = KIND");
        stmt.execute("alter table MATERIALTYPE drop KIND");
        stmt.execute("alter table MATERIALTYPE drop STRUCTURE");
        stmt.execute("alter table MATERIALTYPE alter KIND_ to KIND");
        stmt.execute("alter table MATERIALTYPE alter STRUCTURE_ to STRUCTURE");
        // The defaults served only to populate existing rows; new rows must now supply explicit
        // values.
        stmt.execute("alter table MATERIALTYPE alter KIND drop default");
        stmt.execute("alter table MATERIALTYPE alter STRUCTURE drop default");
        stmt.execute("""
            alter table MATERIALTYPE add constraint MATERIALTYPE_CK_FILLISAM check(KIND <> 2 or STRUCTURE = 30)""");
    }

    /**
     * Runs after upgradeMaterialtype, because fixMaterialEntries queries the renamed KIND and
     * STRUCTURE columns, and it must run before MTYPE is dropped, since the repair reads and
     * writes MTYPE.
     */
    private void upgradeMaterial(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();

        MaterialFixerUpper.fixMaterialEntries(stmt, params.logger());
        
        // Mixtures, with MTYPE <= 0 (including the -1 set during repair), get no type; singles
        // keep their MTYPE as the new reference.
        stmt.executeUpdate("update MATERIAL set MATERIALTYPE = case when MTYPE <= 0 then NULL else MTYPE end");
        stmt.execute("alter table MATERIAL drop MTYPE");
        
        // Null names become empty and longer names are cut to 70 characters to fit NAME_.
        stmt.execute("update MATERIAL set NAME_ = case when NAME is null then '' else SUBSTRING(NAME FROM 1 FOR 70) end");
        stmt.execute("alter table MATERIAL drop NAME");
        stmt.execute("alter table MATERIAL alter NAME_ to NAME");
        stmt.execute("alter table MATERIAL alter NAME drop default");
        // Position 2 places NAME right after the first column.
        stmt.execute("alter table MATERIAL alter NAME position 2");
        
        // Must run after the names are truncated, since truncation can create new duplicates.
        makeMaterialNameUnique(con, stmt, params.logger());

        // Moves each field into both master tables before dropping it from MATERIAL; a master row
        // takes its own material's value, with 0 turned into null.
        for (var field : new String[] {
                "MFI", "MFI_TEST_WEIGHT", "MFI_TEST_TEMPERATURE",
                "MVR", "MVR_TEST_WEIGHT", "MVR_TEST_TEMPERATURE"
        }) {
            for (var table : new String[] {
                    "PLASTIC_MASTER", "FILLER_MASTER"
            }) {
                // Correlated update: each master row reads the field from the MATERIAL row with
                // the same ID. Example: MFI 0 becomes NULL, while 12.5 stays 12.5.
                stmt.execute("""
                    update %1$s set %2$s = (select case %2$s when 0 then null else %2$s end from MATERIAL where MATERIAL.ID = %1$s.MATERIAL_ID)"""
                        .formatted(table, field));
            }

            stmt.execute("alter table MATERIAL drop %s".formatted(field));
        }
    }
    
    /**
     * Renames duplicate names one row at a time until all are unique, then adds the unique
     * constraint. Example: three rows named "PP" become "PP (2)", "PP (3)" and one plain "PP". An
     * empty name becomes " (2)".
     */
    private void makeMaterialNameUnique(Connection con, Statement stmt, Logger logger) throws SQLException {
        int nDeduped = 0;
        boolean foundDuplicates = false;
        
        // checkStmt tests whether a candidate name is taken, setStmt applies the rename, and
        // findStmt returns any row whose name also belongs to another row.
        try (final var checkStmt = con.prepareStatement("""
                select first 1 ID from MATERIAL where NAME = ?""");
             final var setStmt = con.prepareStatement("""
                update MATERIAL set NAME = ? where ID = ?""");
             final var findStmt = con.prepareStatement("""
                select M1.ID, M1.NAME from MATERIAL M1
                where exists (select M2.ID from MATERIAL M2 where M1.NAME = M2.NAME and M1.ID <> M2.ID)""")) {
            // Each round renames one row and searches again, because a rename changes which rows
            // are still duplicates.
            do {
                int id = -1;
                String name = "";
                
                try (var rs = findStmt.executeQuery()) {
                    // Only the first duplicate row is handled per round; the others are found in
                    // later rounds.
                    foundDuplicates = rs.next();
                    
                    if (foundDuplicates) {
                        id = rs.getInt("ID");
                        name = rs.getString("NAME");
                    }
                }
                
                if (foundDuplicates) {
                    // Counting starts at 2, so the first rename gets suffix "(2)".
                    int counter = 1;
                    String newName;
                    boolean isDuplicate;
                    
                    do {
                        counter += 1;
                        // The base is cut to 50 characters so that the name plus " (n)" fits the
                        // 70-character column.
                        newName = String.format("%s (%d)",
                                name.substring(0, Math.min(name.length(), 50)),
                                counter);

                        checkStmt.setString(1, newName);
                        
                        try (final var rs = checkStmt.executeQuery()) {
                            isDuplicate = rs.next();
                        }
                    } while (isDuplicate);
                    
                    setStmt.setString(1, newName);
                    setStmt.setInt(2, id);
                    setStmt.execute();
                    nDeduped += 1;
                }
            } while (foundDuplicates);
        }

        logger.log(Level.INFO, "Finished deduplicating {0} names", nDeduped);

        // Succeeds only because the loop above ended with no name shared by two rows.
        stmt.execute("alter table MATERIAL add constraint MATERIAL_UQ_NAME unique (NAME)");
    }

    /**
     * Copies mixture kinds into the MIXKIND column: 4 stays 4 and every other value, including the
     * fixer's 3, becomes 3. It then swaps the column in under the old name.
     */
    private void upgradeMixture(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();

        // MIXTURE
        stmt.execute("update MIXTURE set KIND_ = case KIND when 4 then 4 else 3 end");
        stmt.execute("alter table MIXTURE drop KIND");
        stmt.execute("alter table MIXTURE alter KIND_ to KIND");
        stmt.execute("alter table MIXTURE alter KIND drop default");
    }
    
    /**
     * Reduces VERSION to unique, non-null NUM values among the two listed ones, which the
     * VERSION_PK primary key added in addOtherConstraints needs.
     */
    private void upgradeVersion(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        // Among rows with the same NUM, only the one with the highest RDB$DB_KEY survives, because
        // every other one has a later row with the same NUM. Rows with a NUM outside the two
        // listed values, or a null NUM, are deleted too.
        final int affected = stmt.executeUpdate("""
                delete from VERSION V1 where exists (
                	select 1 from VERSION V2
                	where V1.NUM is not distinct from V2.NUM and V1.RDB$DB_KEY < V2.RDB$DB_KEY
                )
                or V1.NUM not in (0xBEEF, 0xBEF0)
                or V1.NUM is null""");

        params.logger().log(Level.INFO, "Deleted {0} VERSION entries", affected);

        stmt.execute("update VERSION set NUM_ = NUM");
        stmt.execute("alter table VERSION drop NUM");
        stmt.execute("alter table VERSION alter NUM_ to NUM");
        stmt.execute("alter table VERSION alter NUM drop default");
        stmt.execute("alter table VERSION alter NUM position 1");
    }
    
    /**
     * Order matters: types get their IDs before measurements reference them, and the new IDs exist
     * before triples are remapped. Permissions are read from MEASUREMENT before
     * createNewMeasurementStructure drops that table.
     */
    private void upgradeMeasurement(Connection con, MigrationParams params) throws SQLException {
        // populate type map
        Map<MeasurementType, MeasurementType> types = Arrays.stream(builtinTypes)
                .collect(Collectors.toMap(Function.identity(), Function.identity()));
        // The map is seeded with the six built-ins mapped to themselves, so all six are inserted
        // even when no measurement uses them.
        List<Measurement> measurements = new ArrayList<>();
        
        // extract types
        extractMeasurements(con, types, measurements, params.logger(), params.translation());
        
        // enter types & measurements
        insertTypes(con, types, params.logger());
        // Reads each measurement's type.id, which insertTypes has just assigned.
        insertMeasurements(con, measurements, params.logger());
        
        // update & drop tripel measur_id
        updateTripleIds(con, measurements);
        
        // copy permissions to new tables
        copyPermissionsToNewTables(con);
        
        // update & destroy tripel
        try (var stmt = con.createStatement()) {
            finalizeTripleStructure(stmt);
            
            // Drops the old MEASUREMENT and creates its final form; moveToFinalMeasurementTable
            // fills it in the next step.
            createNewMeasurementStructure(stmt);
        }
    }
    
    /**
     * Turns each old measurement row into a MeasurementType and a Measurement. Measurements with
     * equal types share one type object, so a single MEASUREMENTTYPE row serves all of them. The
     * inner join skips measurements whose material no longer exists.
     */
    private void extractMeasurements(Connection con, Map<MeasurementType, MeasurementType> types,
            List<Measurement> measurements, Logger logger,
            Translation translation) throws SQLException {
        try (var stmt = con.createStatement();
                var rs = stmt.executeQuery("""
                select M.ID, MATERIAL_ID, M.NAME, M.EDITOR, M.DATECREATE, M.DATECHANGE, NO_OF_VALUES,
                	INPUTUNIT1, INPUTSCALING1, INPUTUNIT2, INPUTSCALING2, OUTPUTUNIT, OUTPUTSCALING,
                	M.TEXT, INPUTNAME1, INPUTNAME2, OUTPUTNAME, TYP
                from MEASUREMENT M inner join MATERIAL on MATERIAL.ID = M.MATERIAL_ID""")) {
            while (rs.next()) {
                // Three values per point make a triple; any other count is treated as a pair.
                var isTriple = rs.getInt("NO_OF_VALUES") == 3;
                // Every stored type starts out ephemeral, named after the measurement. Missing
                // input and output names and units become empty strings, and the second input is
                // present only for triples.
                var storedType = new MeasurementType(
                        rs.getString("NAME"),
                        scaling(rs.getInt("INPUTSCALING1")),
                        scaling(rs.getInt("OUTPUTSCALING")),
                        isTriple ? MeasurementType.TRIPLE : MeasurementType.PAIR,
                        Utils.firstNonNull(rs.getString("INPUTNAME1"), ""),
                        isTriple ? Optional.of(Utils.firstNonNull(rs.getString("INPUTNAME2"), "")) : Optional.empty(),
                        Utils.firstNonNull(rs.getString("OUTPUTNAME"), ""),
                        Utils.firstNonNull(rs.getString("INPUTUNIT1"), ""),
                        isTriple ? Optional.of(Utils.firstNonNull(rs.getString("INPUTUNIT2"), "")) : Optional.empty(),
                        Utils.firstNonNull(rs.getString("OUTPUTUNIT"), ""),
                        builtin(rs.getInt("TYP")),
                        true);
                // A stored type with a builtin code is replaced by the canonical built-in,
                // dropping its stored names and units.
                var typeMaybeBuiltin = tryNormalizeToBuiltin(storedType);
                var workCopy = typeMaybeBuiltin.copy();
                
                // putIfAbsent returns the existing value for an equal type, or null when the copy
                // was just added; either way t is the single shared instance for this type.
                var t = Utils.firstNonNull(types.putIfAbsent(typeMaybeBuiltin, workCopy), workCopy);
                // Built-in differences are noted against the original stored fields, since the
                // normalized type has lost them.
                var newComment = noteChangesInComment(storedType, rs.getString("TEXT"), translation);
                var m = new Measurement(rs.getInt("ID"), t, rs.getInt("MATERIAL_ID"),
                        rs.getString("EDITOR"), rs.getTimestamp("DATECREATE"),
                        rs.getTimestamp("DATECHANGE"), newComment);
                
                measurements.add(m);
            }
        }
        logger.log(Level.INFO, "Extracted {0} types and {1} measurements", new Object[] { types.size(), measurements.size() });
    }

    /**
     * Appends the difference report of a built-in type to the measurement text after a blank line,
     * or uses the report alone when the text is null or empty; without a report the text is
     * returned unchanged, which may be null.
     */
    private String noteChangesInComment(MeasurementType storedType,
            String comment, Translation translation) {
        var diffNote = storedType.builtin.flatMap(b -> b.getDifferences(storedType, translation));
        
        if (diffNote.isPresent()) {
            if (comment == null || comment.isEmpty()) {
                comment = diffNote.get();
            } else {
                comment += "\n\n" + diffNote.get();
            }
        }
        
        return comment;
    }
    
    /**
     * Inserts each distinct type and stores its generated ID back into the shared object, which
     * every measurement of that type sees.
     */
    private void insertTypes(Connection con, Map<MeasurementType, MeasurementType> types,
            Logger logger) throws SQLException {
        // The two inserts differ in parameters: non-ephemeral rows bind NAME first and BUILTIN
        // eleventh, while ephemeral rows have no NAME or BUILTIN parameter and bind EPHEMERAL_NAME
        // tenth.
        try (PreparedStatement nonEphStmt = con.prepareStatement("""
                insert into MEASUREMENTTYPE (
                ID, NAME, XSCALE, YSCALE, DATATYPE, INPUT1, INPUT2, OUTPUT, INPUT1UNIT, INPUT2UNIT, OUTPUTUNIT, BUILTIN, EPHEMERAL, EPHEMERAL_NAME)
                values (next value for MEASUREMENTTYPE_COUNTER, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, null)
                returning ID"""); PreparedStatement ephStmt = con.prepareStatement("""
                insert into MEASUREMENTTYPE (
                ID, NAME, XSCALE, YSCALE, DATATYPE, INPUT1, INPUT2, OUTPUT, INPUT1UNIT, INPUT2UNIT, OUTPUTUNIT, BUILTIN, EPHEMERAL, EPHEMERAL_NAME)
                values (next value for MEASUREMENTTYPE_COUNTER, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, 1, ?)
                returning ID"""))
        {
            for (var t : types.values()) {
                // Only the canonical built-ins are non-ephemeral, because every stored type is
                // ephemeral unless it was replaced by a built-in.
                PreparedStatement pStmt = t.ephemeral ? ephStmt : nonEphStmt;
                int i = 0;
                
                // The shared counter i shifts the remaining indexes. Example: for a non-ephemeral
                // type xscale is parameter 2 and outputunit 10, while for an ephemeral one they
                // are 1 and 9.
                if (!t.ephemeral)
                    pStmt.setString(++i, t.name);
                
                pStmt.setInt(++i, t.xscale);
                pStmt.setInt(++i, t.yscale);
                pStmt.setInt(++i, t.datatype);
                pStmt.setString(++i, t.input1);
                pStmt.setString(++i, t.input2.orElse(null));
                pStmt.setString(++i, t.output);
                pStmt.setString(++i, t.input1unit);
                pStmt.setString(++i, t.input2unit.orElse(null));
                pStmt.setString(++i, t.outputunit);
                
                // Built-in instances have a null name, which gives NAME null with BUILTIN set, as
                // MEASUREMENTTYPE_CK_NAMENOTNULL requires.
                if (!t.ephemeral) {
                    if (t.builtin.isPresent())
                        pStmt.setInt(++i, t.builtin.get().builtin);
                    else
                        pStmt.setNull(++i, Types.INTEGER);
                }
                
                if (t.ephemeral)
                    pStmt.setString(++i, t.name);
                
                // Because id is excluded from equals and hashCode, setting it here leaves the type
                // map's lookups intact.
                try (var rs = pStmt.executeQuery()) {
                    rs.next();
                    t.id = rs.getInt(1);
                }
            }
        }
        
        logger.log(Level.INFO, "Inserted {0} types", types.size());
    }
    
    /**
     * Writes each measurement into the staging table, with its type's new ID, and keeps the
     * generated ID in newid for remapping the triples.
     */
    private void insertMeasurements(Connection con, List<Measurement> measurements,
            Logger logger) throws SQLException {
        try (final var pStmt = con.prepareStatement("""
                insert into MEASUREMENT_ (ID, TYPE, MATERIAL, EDITOR, DATECREATE, DATECHANGE, TEXT)
                values (next value for MEASUREMENT_COUNTER, ?, ?, ?, ?, ?, ?) returning ID"""))
        {
            for (var m : measurements) {
                int i = 0;
                pStmt.setInt(++i, m.type.id);
                pStmt.setInt(++i, m.material);
                pStmt.setString(++i, m.editor);
                pStmt.setTimestamp(++i, m.datecreate);
                pStmt.setTimestamp(++i, m.datechange);
                pStmt.setString(++i, m.text);
                
                try (var rs = pStmt.executeQuery()) {
                    rs.next();
                    m.newid = rs.getInt(1);
                }
            }
        }
        logger.log(Level.INFO, "Inserted {0} measurements", measurements.size());
    }
    
    /**
     * Records old-to-new IDs keyed by old ID and material, then sets MEASUREMENT_ID on every
     * RESULTTRIPEL row whose MEASURE_ID and MATERIAL_ID match.
     */
    private void updateTripleIds(Connection con, List<Measurement> measurements) throws SQLException {
        try (var pStmt = con.prepareStatement(
                "insert into TMP_TRIPELIDMAPPING(OLDID, MATID, NEWID) values (?, ?, ?)"))
        {
            for (var m : measurements) {
                int i = 0;
                pStmt.setInt(++i, m.oldid);
                pStmt.setInt(++i, m.material);
                pStmt.setInt(++i, m.newid);
                
                pStmt.addBatch();
            }
            // All mappings go to the database as one batch before the merge reads the table.
            pStmt.executeBatch();
        }
        
        try (var stmt = con.createStatement()) {
            // Triples without a match keep the -1 default.
            stmt.execute("""
                merge into RESULTTRIPEL T using TMP_TRIPELIDMAPPING M
                on T.MEASURE_ID = M.OLDID and T.MATERIAL_ID = M.MATID
                when matched then update set T.MEASUREMENT_ID = M.NEWID""");
            
            stmt.execute("drop table TMP_TRIPELIDMAPPING");
        }
    }
    
    /**
     * Grants on the old MEASUREMENT are copied to both new tables; this must happen while the old
     * table still exists.
     */
    private void copyPermissionsToNewTables(Connection con) throws SQLException {
        final var perms = UserPrivileges.getPermissionsOn(con, "MEASUREMENT");
        
        UserPrivileges.applyPermissionsTo(con, perms, "MEASUREMENT_");
        UserPrivileges.applyPermissionsTo(con, perms, "MEASUREMENTTYPE");
    }
    
    /**
     * With MEASUREMENT_ID filled, the -1 default and the old composite reference columns are no
     * longer needed.
     */
    private void finalizeTripleStructure(Statement stmt) throws SQLException {
        stmt.execute("alter table RESULTTRIPEL alter MEASUREMENT_ID drop default");
        stmt.execute("alter table RESULTTRIPEL drop MEASURE_ID");
        stmt.execute("alter table RESULTTRIPEL drop MATERIAL_ID");
    }
    
    private void createNewMeasurementStructure(Statement stmt) throws SQLException {
        stmt.execute("drop table MEASUREMENT");
        
        // The unquoted name is stored in upper case, so this table is MEASUREMENT again. Its
        // columns match MEASUREMENT_ one for one.
        stmt.execute("""
            CREATE TABLE measurement (
            	ID 						 integer not null,
            	TYPE 					 integer not null,
            	MATERIAL 				 integer not null,
            	EDITOR 					 varchar(100) not null,
            	DATECREATE 				 timestamp not null,
            	DATECHANGE 				 timestamp not null,
            	TEXT 					 varchar(1023),
            	primary key (ID),
            	constraint MEASUREMENT_FK_TYPE foreign key (TYPE) references MEASUREMENTTYPE (ID) on delete no action on update cascade,
            	constraint MEASUREMENT_FK_MATERIAL foreign key (MATERIAL) references MATERIAL (ID) on delete cascade on update cascade
            )""");
    }
    
    /**
     * Relies on builtinTypes being ordered by builtin code.
     */
    private MeasurementType tryNormalizeToBuiltin(MeasurementType storedType) {
        return storedType.builtin
                .map(t -> builtinTypes[t.builtin])
                .orElse(storedType);
    }
    
    // maps the old scaling code: 41 is logarithmic, everything else linear
    private static int scaling(int x) {
        return (x == 41) ? 1 : 0;
    }
    
    /**
     * Old TYP codes are offset by 101 from the builtin codes: TYP 103 maps to SPECIFIC_VOLUME (2),
     * and codes outside 101 to 106 give an empty result.
     */
    private static Optional<BuiltinMeasurementType> builtin(int type) {
        int builtinVal = type - 101;
        return Arrays.stream(BuiltinMeasurementType.values())
                .filter(t -> t.builtin == builtinVal)
                .findAny();
    }
    
    /**
     * Mutable description of a measurement type; id stays 0 until insertTypes assigns it.
     */
    private static class MeasurementType {
        /**
         * The values are stored in the DATATYPE column.
         */
        static final int PAIR = 0;
        static final int TRIPLE = 1;
        
        /**
         * The values are stored in the XSCALE and YSCALE columns.
         */
        static final int LINEAR = 0;
        static final int LOGARITHMIC = 1;
        
        int id;
        String name;
        int xscale;
        int yscale;
        int datatype;
        String input1;
        Optional<String> input2;
        String output;
        String input1unit;
        Optional<String> input2unit;
        String outputunit;
        Optional<BuiltinMeasurementType> builtin;
        boolean ephemeral;
        
        /**
         * Built-ins have null name and empty strings for inputs, output and units. The datatype ==
         * TRIPLE predicate passed to Utils.filterValue decides whether input2 and input2unit carry
         * a value.
         */
        static final MeasurementType makeBuiltin(BuiltinMeasurementType type, String name,
                int xscale, int yscale, int datatype) {
            return new MeasurementType(name, xscale, yscale, datatype, "",
                    Utils.filterValue("", s -> datatype == TRIPLE), "", "",
                    Utils.filterValue("", s -> datatype == TRIPLE),
                    "", Optional.of(type), false);
        }
        
        /**
         * Gives every newly seen stored type its own object, so id assignments never touch the key
         * object built from the stored row.
         */
        public MeasurementType copy() {
            return new MeasurementType(name, xscale, yscale, datatype, input1, input2, output, input1unit, input2unit, outputunit, builtin, ephemeral);
        }
        
        public MeasurementType(String name, int xscale, int yscale,
                int datatype, String input1, Optional<String> input2,
                String output, String input1unit, Optional<String> input2unit,
                String outputunit, Optional<BuiltinMeasurementType> builtin,
                boolean ephemeral) {
            this.name = name;
            this.xscale = xscale;
            this.yscale = yscale;
            this.datatype = datatype;
            this.input1 = input1;
            this.input2 = input2;
            this.output = output;
            this.input1unit = input1unit;
            this.input2unit = input2unit;
            this.outputunit = outputunit;
            this.builtin = builtin;
            this.ephemeral = ephemeral;
        }
        
        /**
         * Covers every field except id, so equality means the same type definition, and a type
         * keeps its hash after its ID is set.
         */
        @Override
        public int hashCode() {
            return Objects.hash(builtin, datatype, ephemeral, input1, input1unit,
                    input2, input2unit, name, output, outputunit, xscale, yscale);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MeasurementType other = (MeasurementType) obj;
            if (!Objects.equals(builtin, other.builtin))
                return false;
            if (datatype != other.datatype)
                return false;
            if (ephemeral != other.ephemeral)
                return false;
            if (!Objects.equals(input1, other.input1))
                return false;
            if (!Objects.equals(input1unit, other.input1unit))
                return false;
            if (!Objects.equals(input2, other.input2))
                return false;
            if (!Objects.equals(input2unit, other.input2unit))
                return false;
            if (!Objects.equals(name, other.name))
                return false;
            if (!Objects.equals(output, other.output))
                return false;
            if (!Objects.equals(outputunit, other.outputunit))
                return false;
            if (xscale != other.xscale)
                return false;
            if (yscale != other.yscale)
                return false;
            return true;
        }
    }
    
    /**
     * One old measurement on its way to the new table: oldid comes from the old ID, and newid is
     * filled by insertMeasurements.
     */
    private static class Measurement {
        int oldid, newid;
        MeasurementType type;
        int material;
        String editor;
        Timestamp datecreate;
        Timestamp datechange;
        String text;
        
        Measurement(int oldid, MeasurementType type, int material, String editor,
                Timestamp datecreate, Timestamp datechange, String text) {
            this.oldid = oldid;
            this.type = type;
            this.material = material;
            this.editor = editor;
            this.datecreate = datecreate;
            this.datechange = datechange;
            this.text = text;
        }
    }
    
    /**
     * Copies grants from MEASUREMENT_ to the new MEASUREMENT before moving the rows and dropping
     * the staging table.
     */
    private void moveToFinalMeasurementTable(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        // move permission to final measurement table and then move data and drop
        UserPrivileges.applyPermissionsTo(con, UserPrivileges.getPermissionsOn(con, "MEASUREMENT_"), "MEASUREMENT");
        // select * relies on MEASUREMENT_ and MEASUREMENT having the same columns in the same
        // order.
        stmt.execute("insert into MEASUREMENT select * from MEASUREMENT_");
        stmt.execute("drop table MEASUREMENT_");
        
        // remove orphaned resulttripels
        int count = stmt.executeUpdate("""
            delete from RESULTTRIPEL where MEASUREMENT_ID not in (select ID from MEASUREMENT)""");

        // The count covers triples that were never remapped (still -1) or whose measurement was
        // not migrated, which clears the way for RESULTTRIPEL_FK_MEASUREMENT.
        params.logger().log(Level.INFO, "Deleted {0} orphaned RESULTTRIPEL", count);
    }
    
    /**
     * Deleting a material removes its MIXTURE row, while a material still used as component A or B
     * cannot be deleted.
     */
    private void constrainMixture(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        // MIXTURE
        stmt.execute("""
            alter table MIXTURE add constraint MIXTURE_FK_ID foreign key (ID)
            references MATERIAL(ID) on delete cascade on update cascade
            """);
        stmt.execute("""
            alter table MIXTURE add constraint MIXTURE_FK_MATERIAL_ID_A foreign key (MATERIAL_ID_A)
            references MATERIAL(ID) on delete no action on update cascade
            """);
        stmt.execute("""
            alter table MIXTURE add constraint MIXTURE_FK_MATERIAL_ID_B foreign key (MATERIAL_ID_B)
            references MATERIAL(ID) on delete no action on update cascade
            """);
    }
    
    /**
     * Single master rows cascade from MATERIAL, mixture master rows from MIXTURE; the cleanup in
     * fixMaterialEntries left no master row without its parent.
     */
    private void constrainMaster(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        // _MASTER
        stmt.execute("""
            alter table PLASTIC_MASTER add constraint PLASTIC_MASTER_FK_MATERIAL_ID foreign key
            (MATERIAL_ID) references MATERIAL(ID) on delete cascade on update cascade
            """);
        stmt.execute("""
            alter table FILLER_MASTER add constraint FILLER_MASTER_FK_MATERIAL_ID foreign key
            (MATERIAL_ID) references MATERIAL(ID) on delete cascade on update cascade
            """);
        stmt.execute("""
            alter table PLASTIC_PLASTIC_MASTER add constraint PP_MASTER_FK_MATERIAL_ID foreign key
            (MATERIAL_ID) references MIXTURE(ID) on delete cascade on update cascade
            """);
        stmt.execute("""
            alter table PLASTIC_FILLER_MASTER add constraint PF_MASTER_FK_MATERIAL_ID foreign key
            (MATERIAL_ID) references MIXTURE(ID) on delete cascade on update cascade
            """);
    }
    
    /**
     * Each constraint depends on earlier cleanup: orphaned triples were deleted, mixtures hold a
     * null MATERIALTYPE, and VERSION was reduced to unique non-null NUM values.
     */
    private void addOtherConstraints(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        
        // RESULTTRIPEL
        stmt.execute("""
            alter table RESULTTRIPEL add constraint RESULTTRIPEL_FK_MEASUREMENT
            foreign key (MEASUREMENT_ID) references MEASUREMENT (ID) on delete cascade on update cascade
            """);
        
        //MATERIAL
        stmt.execute("""
            alter table MATERIAL add constraint MATERIAL_FK_MATERIALTYPE foreign key (MATERIALTYPE)
            references MATERIALTYPE(MTYPE) on delete no action on update cascade
            """);
        
        // VERSION
        stmt.execute("alter table VERSION add constraint VERSION_PK primary key (NUM)");
    }

    @Override
    public MaterialAttributesVersion getAttributesVersion() {
        return MaterialAttributesVersion.PAM_3_0;
    }
}
