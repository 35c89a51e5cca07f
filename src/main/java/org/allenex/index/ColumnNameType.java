/*
 * Marks a ColumnName subclass with its one-byte magic value. Runtime retention lets getAnnotation
 * read it.
 */
package org.allenex.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ColumnNameType {
    byte value();
}
