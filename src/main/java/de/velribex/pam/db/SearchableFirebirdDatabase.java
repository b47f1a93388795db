/*
 * Turns SearchableDatabase queries into Firebird SQL text and hands it to
 * DataAccess.getMaterialsByQuery. A keyword query becomes one fixed statement that matches the
 * keyword against several text columns or a material type number. An attribute query joins
 * MATERIAL with the master table for its kind. Each constrained attribute adds a parenthesised
 * group whose constraints are OR'd, and the groups are AND'd together. stringifySearchParameter
 * renders each value as a literal chosen by the target's type, and getColumnExpression picks the
 * column side, so string columns and values are both compared in upper case.
 */
package de.velribex.pam.db;

import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialType;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class SearchableFirebirdDatabase implements SearchableDatabase {

    /**
     * Renders timestamps as day.month.year, hours:minutes:seconds.millis; the date-time branch
     * below puts quotes around the result.
     */
    private final static DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm:ss.SSS");

    @Override
    public Material[] search(Query query) throws SQLException {
        // The switch is exhaustive over the sealed Query, so adding a query type forces a new case
        // here.
        return switch (query) {
            case AttributeQuery attributeQuery -> search(attributeQuery);
            case KeywordQuery keywordQuery -> search(keywordQuery);
        };
    }

    private Material[] search(KeywordQuery query) throws SQLException {
        String keyword = query.keyword();

        // Hole den Wert zum Suchbegriff - falls ein passender existiert
        // Wird verwendet, um ganze Materialtypengruppen zu finden
        var mType = DataAccess.getMaterialType(keyword).map(t -> t.type).orElse(0);

        // The keyword is uppercased so it lines up with the UPPER(...) columns; NAME uses the
        // lenient pattern, the other text columns the strict one.
        String lenientPattern = DataAccess.makeLenientSqlPattern(keyword.toUpperCase());
        String strictPattern = DataAccess.makeSqlPattern(keyword.toUpperCase());
        // CHARGENO and TEXT get an extra leading % so the pattern may also match later in the
        // value; when the keyword names no material type, mType is 0 and the last condition
        // compares MATERIALTYPE with 0.
        String sqlQuery = "select * from MATERIAL "
                + "where UPPER(NAME) like '" + lenientPattern + "' "
                + "or UPPER(PRODUCER) like '" + strictPattern + "' "
                + "or UPPER(CHARGENO) like '%" + strictPattern + "' "
                + "or UPPER(EDITOR) like '" + strictPattern + "' "
                + "or UPPER(TEXT) like '%" + strictPattern + "' "
                + "or MATERIALTYPE = " + mType;
        return DataAccess.getMaterialsByQuery(sqlQuery);
    }

    private Material[] search(AttributeQuery query) throws SQLException {
        StringBuilder sqlQuery = new StringBuilder();
        // Listing both tables and ending with ID = MATERIAL_ID joins each material to the master
        // row for its kind.
        sqlQuery.append("select * from MATERIAL, ");
        sqlQuery.append(DataAccess.getMasterTable(query.kind()));
        sqlQuery.append(" where ");

        // Each group leaves a trailing " and ", which the join condition below completes; with no
        // attributes, or only empty constraint lists, the where clause is just the join.
        for (var constrainedAttribute : query.attributes())
            appendSearchConstraints(sqlQuery, constrainedAttribute);

        sqlQuery.append("ID = MATERIAL_ID");
        return DataAccess.getMaterialsByQuery(sqlQuery.toString());
    }

    /**
     * Example: constraints A and B give "((A) or (B)) and "; an empty list adds nothing, so that
     * attribute does not narrow the search.
     */
    private <T> void appendSearchConstraints(StringBuilder sqlQuery, ConstrainedAttribute<T> constrainedAttribute) {
        var constraints = constrainedAttribute.constraints();
        if(constraints.isEmpty())
            return;

        sqlQuery.append("(");
        for (int i = 0; i < constraints.size(); i++) {
            if (i > 0)
                sqlQuery.append(" or ");
            sqlQuery.append("(");
            appendSearchConstraint(sqlQuery, constrainedAttribute.target(), constraints.get(i));
            sqlQuery.append(")");
        }
        sqlQuery.append(") and ");
    }

    private <T> void appendSearchConstraint(StringBuilder sqlQuery, ConstraintTarget<T> target, AttributeConstraint<T> constraint) {
        // Dispatches to the overload for the concrete constraint; the sealed interface makes this
        // switch exhaustive.
        switch (constraint) {
            case EqualityConstraint<T> equalityC -> appendSearchConstraint(sqlQuery, target, equalityC);
            case RangeConstraint<T> rangeC -> appendSearchConstraint(sqlQuery, target, rangeC);
            case ContainsConstraint<T> containsC -> appendSearchConstraint(sqlQuery, target, containsC);
        }
    }

    /**
     * Writes one comparison per present bound, e.g. ofHalfOpen(1.0, 2.0) on a double column gives
     * "col >= 1.0 AND col < 2.0".
     */
    private <T> void appendSearchConstraint(StringBuilder sqlQuery, ConstraintTarget<T> target, RangeConstraint<T> constraint) {
        final String columnExpression = getColumnExpression(target);

        constraint.lowerBound().ifPresent(lowerBound -> {
            final String op = lowerBound.isInclusive() ? ">=" : ">";
            final String value = stringifySearchParameter(lowerBound.value(), target, false);
            appendSearchConstraint(sqlQuery, columnExpression, op, value);
        });
        // AND is written only between two bounds, so a one-sided range yields a single comparison.
        if (constraint.lowerBound().isPresent() & constraint.upperBound().isPresent())
            sqlQuery.append(" AND ");
        constraint.upperBound().ifPresent(upperBound -> {
            final String op = upperBound.isInclusive() ? "<=" : "<";
            final String value = stringifySearchParameter(upperBound.value(), target, false);
            appendSearchConstraint(sqlQuery, columnExpression, op, value);
        });
    }

    /**
     * String columns are wrapped in UPPER to match the uppercased string literals; other attribute
     * columns stay raw, and the type target maps to MATERIALTYPE.
     */
    private String getColumnExpression(ConstraintTarget<?> target){
        return switch (target) {
            case AttributeConstraintTarget<?> attrTarget -> {
                final String rawColumnName = DataAccess.getColumnName(attrTarget.attribute());
                yield switch(attrTarget.attribute()){
                    case MaterialAttributeKey.StringAttributeKey stringKey -> "UPPER(" + rawColumnName + ')';
                    default -> rawColumnName;
                };
            }
            case TypeConstraintTarget typeTarget -> "MATERIALTYPE";
        };
    }

    private <T> void appendSearchConstraint(StringBuilder sqlQuery, ConstraintTarget<T> attribute, EqualityConstraint<T> constraint) {
        final String columnExpression = getColumnExpression(attribute);
        // NOT_EQUALS is the only other relation, so anything that is not EQUALS becomes !=.
        final String op = constraint.relation() == EqualityConstraint.Relation.EQUALS ? "=" : "!=";
        final String value = stringifySearchParameter(constraint.constant(), attribute, false);
        appendSearchConstraint(sqlQuery, columnExpression, op, value);
    }

    private <T> void appendSearchConstraint(StringBuilder sqlQuery, ConstraintTarget<T> attribute, ContainsConstraint<T> constraint) {
        final String columnExpression = getColumnExpression(attribute);
        final String op = "like";
        // Passing isContains = true keeps a string unquoted, so the % wildcards go in first and
        // the whole pattern is quoted once, e.g. "ab" becomes '%AB%'.
        final String value = unsafelyWrapStringForSql('%' + stringifySearchParameter(constraint.constant(), attribute, true) + '%');
        appendSearchConstraint(sqlQuery, columnExpression, op, value);
    }

    private void appendSearchConstraint(StringBuilder sqlQuery, String columnExpression, String operator, String constant) {
        sqlQuery.append(columnExpression);
        sqlQuery.append(' ');
        sqlQuery.append(operator);
        sqlQuery.append(' ');
        sqlQuery.append(constant);
    }

    /**
     * isContains only matters for string targets; every other target renders the same literal
     * either way.
     */
    private <T> String stringifySearchParameter(T value, ConstraintTarget<T> target, boolean isContains){
        return switch (target) {
            case DoubleConstraintTarget doubleTarget -> Double.toString((Double)value);
            case ChoiceConstraintTarget<?> attrTarget -> stringifyChoice(value, attrTarget);
            case StringConstraintTarget stringTarget -> {
                // Uppercases, then turns Ä, Ö, Ü back into lower-case umlauts, so "Müller" becomes
                // "MüLLER".
                var valueUpper = ((String) value).toUpperCase()
                        .replace('Ä', 'ä')
                        .replace('Ö', 'ö')
                        .replace('Ü', 'ü');
                yield isContains ? valueUpper : unsafelyWrapStringForSql(valueUpper);
            }
            case DateTimeConstraintTarget dateTimeTarget -> {
                var val = (LocalDateTime)value;
                yield '\'' + val.format(TIMESTAMP_FORMATTER) + '\'';
            }
            case TypeConstraintTarget typeTarget -> {
                var typeValue = (MaterialType) value;
                // Material types compare by their integer type code, matching the MATERIALTYPE
                // column.
                yield Integer.toString(typeValue.type);
            }
        };
    }


    /**
     * A separate static method binds the enum type E so castValue and toStored can be called on
     * the key; the choice is compared by its stored numeric form, printed with Double.toString.
     */
    private static <E extends Enum<E>> String stringifyChoice(Object value, ChoiceConstraintTarget<E> attrTarget) {
        var key = attrTarget.attribute();
        var val = key.castValue(value);
        return Double.toString(key.toStored(val));
    }

    // Quotes inside the value are doubled so the literal cannot be terminated early
    @Deprecated
    private String unsafelyWrapStringForSql(String value){
        return '\'' + value.replace("'", "''") + '\'';
    }
}
