/*
 * Holds a column name and SQL type, defaulting to double precision when no type is given.
 */
package de.velribex.pam.db.migrations;

class ColumnDesc {

    final String name;
    final String type;

    ColumnDesc(String name) {
        this(name, "double precision");
    }

    ColumnDesc(String name, String type) {
        this.name = name;
        this.type = type;
    }
    
}
