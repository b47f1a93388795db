/*
 * Reads, grants and revokes table privileges through Firebird's rdb$user_privileges system table
 * and GRANT/REVOKE statements. readPermissions turns rows into Permission records, and the
 * with-methods give modified copies of them. applyPermissionsTo retargets a list to another table
 * before applyPermissions grants it. Each grant or revoke call sends its statements as one JDBC
 * batch on a statement that is closed afterwards.
 */
package de.velribex.pam.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class UserPrivileges {
    /**
     * The column order fixes the indexes readPermissions reads: 1 user, 2 grantor, 3 privilege, 4
     * grant option, 5 relation. The trailing space lets callers append a WHERE clause directly.
     */
    private static final String SELECT_USER_PRIV
            = "SELECT rdb$user, rdb$grantor, rdb$privilege, rdb$grant_option, rdb$relation_name" +
            " FROM rdb$user_privileges ";


    public enum Privilege {
        SELECT("SELECT"),
        UPDATE("UPDATE"),
        DELETE("DELETE"),
        INSERT("INSERT"),
        REFERENCE("REFERENCES"),
        EXECUTE("EXECUTE"),
        ALL("ALL");

        /**
         * Keyword text written verbatim into GRANT and REVOKE; it differs from the constant name
         * only for REFERENCE.
         */
        public final String name;

        Privilege(String name){this.name = name;}

        /**
         * Matches on the first character only, so a one-letter code such as "S" and a full word
         * such as "SELECT" both resolve; 'X' maps to EXECUTE explicitly because no keyword starts
         * with it, and unmatched codes return null.
         */
        public static Privilege fromName(String name){
            char permChar = name.charAt(0);
            if(permChar == 'X')
                return EXECUTE;
            else
                return Arrays.stream(values())
                        .filter(p -> p.name.charAt(0) == permChar)
                        .findAny()
                        .orElse(null);
        }
    }

    public record Permission(
            String user,
            String grantor,
            Privilege privilege,
            boolean grantOption,
            String relationName) {

        /**
         * Records are immutable; each with-method returns a copy with one component replaced.
         */
        public Permission withUser(String user) {
            return new Permission(user, grantor, privilege, grantOption, relationName);
        }

        public Permission withGrantor(String grantor) {
            return new Permission(user, grantor, privilege, grantOption, relationName);
        }

        public Permission withPrivilege(Privilege privilege) {
            return new Permission(user, grantor, privilege, grantOption, relationName);
        }

        public Permission withGrantOption(boolean grantOption) {
            return new Permission(user, grantor, privilege, grantOption, relationName);
        }

        public Permission withRelation(String relationName) {
            return new Permission(user, grantor, privilege, grantOption, relationName);
        }
    }

    /**
     * Sets every permission's relation to table before granting, so a list read from one table can
     * be granted on another; the caller's list is not changed.
     */
    public static void applyPermissionsTo(Connection con, List<Permission> permissions, String table) throws SQLException {
        applyPermissions(con, permissions.stream()
                .map(p -> p.withRelation(table))
                .collect(Collectors.toList()));
    }

    public static void applyPermissions(Connection con, List<Permission> permissions) throws SQLException {
        try (var stmt = con.createStatement()) {
            for (var p : permissions) {
                // Example: SELECT for user U by grantor G on table T with grant option gives
                // "GRANT SELECT ON TABLE T TO U WITH GRANT OPTION GRANTED BY G"; without the
                // option that slot stays empty.
                String sql = String.format("GRANT %s ON TABLE %s TO %s %s GRANTED BY %s",
                        p.privilege.name, p.relationName, p.user, p.grantOption ? "WITH GRANT OPTION" : "", p.grantor);
                stmt.addBatch(sql);
            }
            // All statements run in one batch; a failing statement surfaces as an SQLException
            // from executeBatch.
            stmt.executeBatch();
        }
    }

    public static void revokePermissions(Connection con, List<Permission> permissions) throws SQLException {
        try (var stmt = con.createStatement()) {
            for (var p : permissions) {
                // Only privilege, relation and user are used; grantor and grant option play no
                // part in a revoke.
                String sql = String.format("REVOKE %s ON TABLE %s FROM %s",
                        p.privilege.name, p.relationName, p.user);
                stmt.addBatch(sql);
            }
            stmt.executeBatch();
        }
    }

    public static List<Permission> getPermissionsOn(Connection con, String table) throws SQLException {
        // The table name is bound as a parameter, and the rows come back in no set order.
        try (var pStmt = con.prepareStatement(SELECT_USER_PRIV + "WHERE rdb$relation_name = ?")) {
            pStmt.setString(1, table);
            try (var rs = pStmt.executeQuery()) {
                return readPermissions(rs);
            }
        }
    }

    public static List<Permission> getPermissionsOf(Connection con, String user) throws SQLException {
        // Sorted by relation, then privilege, so the rights on one table stay together.
        try (var pStmt = con.prepareStatement(SELECT_USER_PRIV + "WHERE rdb$user = ? " +
                "ORDER BY rdb$relation_name, rdb$privilege")) {
            pStmt.setString(1, user);
            try (var rs = pStmt.executeQuery()) {
                return readPermissions(rs);
            }
        }
    }

    private static List<Permission> readPermissions(ResultSet rs) throws SQLException {
        var perms = new ArrayList<Permission>();
        while (rs.next()) {
            var privilege = Privilege.fromName(rs.getString(3));
            // Rows whose privilege code maps to no enum constant are skipped rather than failing
            // the read.
            if (privilege == null)
                continue;
            perms.add(new Permission(
                    rs.getString(1),
                    rs.getString(2),
                    privilege,
                    rs.getBoolean(4),
                    rs.getString(5)));
        }
        return perms;
    }
}
