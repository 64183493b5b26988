/*
 * Builds one MariaDB script in memory and writes it to the file only at the end, so an entity that
 * fails to map leaves the file untouched. export writes the database and user statements, then
 * asks findEntities for the entity classes and appends createTable for each. createTable gets its
 * columns from getColumnFields, renders each with columnDefinition and columnType, then adds keys
 * and indexes from @Table.
 */
package com.dallevex.crypto.store.model.support;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Writes the MariaDB DDL for the @Entity classes under a package and its subpackages: the
 * database, its read-write user dbName_rw and read-only user dbName_ro, then one table per entity.
 * Columns are the public fields of the entity and its @MappedSuperclass parents; a column name is
 * the field name.
 */
public class SchemaBuilder {

    public static void export(String basePackage, String dbName, File ddlFile, String charset) throws IOException {
        StringBuilder sb = new StringBuilder(4096);
        sb.append(String.format("-- DDL of %s\n\n", basePackage));
        // The script builds the database from scratch, so running it again drops all data.
        sb.append(String.format("DROP DATABASE IF EXISTS %s;\n", dbName));
        sb.append(String.format("CREATE DATABASE %s DEFAULT CHARACTER SET %s;\n\n", dbName, charset));
        // In String.format '%%' is a literal '%', so with dbName ex the user is ex_rw@'%', which
        // may connect from any host.
        sb.append(String.format("CREATE USER IF NOT EXISTS %s_rw@'%%' IDENTIFIED BY '%s_rw_password';\n", dbName, dbName));
        sb.append(String.format("CREATE USER IF NOT EXISTS %s_ro@'%%' IDENTIFIED BY '%s_ro_password';\n", dbName, dbName));
        sb.append(String.format("GRANT SELECT, INSERT, UPDATE, DELETE ON %s.* TO %s_rw@'%%';\n", dbName, dbName));
        sb.append(String.format("GRANT SELECT ON %s.* TO %s_ro@'%%';\n", dbName, dbName));
        sb.append("FLUSH PRIVILEGES;\n\n");
        sb.append(String.format("USE %s;\n\n", dbName));
        for (Class<?> clazz : findEntities(basePackage)) {
            sb.append(createTable(clazz, charset));
        }
        // An existing file is replaced, and the text is always encoded as UTF-8, whatever charset
        // names for the database.
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(ddlFile), StandardCharsets.UTF_8))) {
            writer.write(sb.toString());
        }
        System.out.println("DDL was saved in file: " + ddlFile.getAbsolutePath());
    }

    static List<Class<?>> findEntities(String basePackage) {
        // Passing false turns off the default @Component filters, so only the @Entity filter below
        // selects classes, in basePackage and its subpackages.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        List<Class<?>> list = new ArrayList<>();
        for (BeanDefinition bd : scanner.findCandidateComponents(basePackage)) {
            try {
                list.add(Class.forName(bd.getBeanClassName()));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Every entity must carry @Table, or getAnnotation returns null and the sort throws
        // NullPointerException. Names compare as strings, so order_sequences_10 sorts before
        // order_sequences_2.
        list.sort(Comparator.comparing(c -> c.getAnnotation(Table.class).name()));
        return list;
    }

    static String createTable(Class<?> clazz, String charset) {
        Table table = clazz.getAnnotation(Table.class);
        List<Field> fields = getColumnFields(clazz);
        List<String> lines = new ArrayList<>();
        for (Field f : fields) {
            lines.add(columnDefinition(f));
        }
        fields.stream().filter(f -> f.isAnnotationPresent(Id.class))
                .forEach(f -> lines.add("PRIMARY KEY (" + f.getName() + ")"));
        for (UniqueConstraint uc : table.uniqueConstraints()) {
            String columns = String.join(", ", uc.columnNames());
            // An empty name, the annotation default, gives UNIQUE (orderId); a named one gives
            // CONSTRAINT UNI_ORDER_ID UNIQUE (orderId).
            lines.add(uc.name().isEmpty() ? "UNIQUE (" + columns + ")"
                    : "CONSTRAINT " + uc.name() + " UNIQUE (" + columns + ")");
        }
        for (Index index : table.indexes()) {
            // Trimming makes 'a,b' and 'a , b' both render as 'a, b'.
            String columns = Stream.of(index.columnList().split(",")).map(String::trim)
                    .collect(Collectors.joining(", "));
            lines.add("INDEX " + index.name() + " (" + columns + ")");
        }
        return "CREATE TABLE " + table.name() + " (\n  " + String.join(",\n  ", lines)
                + "\n) ENGINE=INNODB DEFAULT CHARSET=" + charset + ";\n\n";
    }

    /**
     * Fields of the superclasses come first, and the id comes before all others.
     */
    static List<Field> getColumnFields(Class<?> clazz) {
        List<Class<?>> classes = new ArrayList<>();
        // Only @Entity or @MappedSuperclass classes are kept, so fields of an unannotated
        // superclass never become columns; the reverse then puts the root class first.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Entity.class) || c.isAnnotationPresent(MappedSuperclass.class)) {
                classes.add(c);
            }
        }
        Collections.reverse(classes);
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Private fields, static constants and fields marked transient or @Transient are
                // skipped.
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)
                        && !f.isAnnotationPresent(Transient.class)) {
                    fields.add(f);
                }
            }
        }
        // List.sort is stable, so the id moves to the front while the other fields keep their
        // superclass-first order.
        fields.sort(Comparator.comparing(f -> f.isAnnotationPresent(Id.class) ? 0 : 1));
        return fields;
    }

    static String columnDefinition(Field f) {
        Column col = f.getAnnotation(Column.class);
        // Every column field needs @Column, since col is used without a check; nullable defaults
        // to true, giving NULL.
        String def = f.getName() + " " + columnType(f, col) + (col.nullable() ? " NULL" : " NOT NULL");
        if (f.isAnnotationPresent(GeneratedValue.class)) {
            def = def + " AUTO_INCREMENT";
        }
        return def;
    }

    static String columnType(Field f, Column col) {
        if (!col.columnDefinition().isEmpty()) {
            return col.columnDefinition();
        }
        Class<?> type = f.getType();
        // Only primitive types match here; a boxed Long falls through to the exception at the end.
        if (type == long.class) {
            return "BIGINT";
        }
        if (type == int.class) {
            return "INTEGER";
        }
        if (type == boolean.class) {
            return "BOOL";
        }
        if (type == double.class) {
            return "DOUBLE";
        }
        if (type == BigDecimal.class) {
            // precision and scale default to 0 in @Column, giving DECIMAL(0,0); with precision 36
            // and scale 18 the result is DECIMAL(36,18).
            return "DECIMAL(" + col.precision() + "," + col.scale() + ")";
        }
        // Enums are stored by name.
        if (type == String.class || type.isEnum()) {
            // length defaults to 255, giving VARCHAR(255).
            return "VARCHAR(" + col.length() + ")";
        }
        // Any other type, such as a date or a boxed number, stops the whole export.
        throw new IllegalArgumentException("Unsupported type of field: " + f);
    }
}
