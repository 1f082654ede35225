package com.veltadex.moocmate.core.db;

import java.lang.reflect.Field;

final class DBProperties {

    /**
     * @param clazz
     *            table model
     * @param column
     *            column's name,separated by comma if multiple
     * @return if param column is null,then return statement of creating table
     *         or creating table with unique column content.
     */
    public static String createSQl(Class clazz, String column) {
        // The table is named after the class, with one untyped column per declared field. For
        // example, Room{id,name} gives "Room(id,name )", or with column "id" gives "Room(id,name,
        // UNIQUE (id) )".
        StringBuilder createSql = new StringBuilder(" create table IF NOT EXISTS ");
        createSql.append(clazz.getSimpleName()).append("(");
        Field f[] = clazz.getDeclaredFields();
        for (int i = 0; i < f.length; i++) {
            f[i].setAccessible(true);
            String fp = f[i].getName();
            createSql.append(fp).append(",");
        }

        if (null == column) {
            // Drops the trailing comma. In the UNIQUE branch, that comma separates the last field
            // from the clause.
            String sc = createSql.substring(0, createSql.length() - 1);
            return sc + " )";
        } else {

            return createSql.append(" UNIQUE (" + column + ") )").toString();
        }

    }

}
