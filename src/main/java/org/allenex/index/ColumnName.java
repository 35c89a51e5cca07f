/*
 * Base for column identifiers that test HBase cells and serialize themselves to bytes that begin
 * with a one-byte magic value. Each subclass declares that byte with @ColumnNameType. The static
 * block records the byte and class name of four subclasses in a shared registry when this class
 * initializes. getMagicChar accepts a class only if its annotated byte is registered to that exact
 * name. A superclass initializes before its subclass, so the registry is filled before a
 * subclass's static field, such as MAGIC_CHAR, calls getMagicChar.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;

/**
 * The column name is defined in a self-explained format
 * to avoid unnecessary translation and backfill.
 */
public abstract class ColumnName {
    // Limit the length of family as one byte length
    public static final int FAMILY_LIMIT = 127;
    // Limit the length of qualifier as one byte length
    public static final int QUALIFIER_LIMIT = 127;

    /**
     * Registering one byte twice throws IllegalArgumentException, so two subclasses sharing a
     * magic byte would make class initialization fail here.
     */
    static final Registry CLASS_REGISTRY;
    static {
        CLASS_REGISTRY = new Registry();
        register(ExplicitColumnName.class);
        register(FamilyOnlyName.class);
        register(KeyOnlyName.class);
        register(PrefixColumnName.class);
    }

    protected byte[] family;
    protected byte[] qualifier;

    protected ColumnName() {}
    /**
     * A null family or qualifier is allowed and leaves the field null. A non-null one must hold 1
     * to 127 bytes, which keeps its length within a signed byte when a subclass writes that length
     * as one byte.
     */
    protected ColumnName(byte[] family, byte[] qualifier) {
        if (family != null) {
            int familyLength = family.length;
            Preconditions.checkArgument(familyLength > 0, "Empty family");
            Preconditions.checkArgument(familyLength <= FAMILY_LIMIT,
                    "Family length " + familyLength + " is exceeding");
            this.family = family;
        }
        if (qualifier != null) {
            int qualifierLength = qualifier.length;
            Preconditions.checkArgument(qualifierLength > 0, "Empty qualifier");
            Preconditions.checkArgument(qualifierLength <= QUALIFIER_LIMIT,
                    "Qualifier length " + qualifierLength + " is exceeding");
            this.qualifier = qualifier;
        }
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    // check whether cell's column name match this column name
    public abstract boolean match(Cell cell);
    public abstract boolean matchFamily(byte[] family);

    public abstract boolean matchQualifier(byte[] qualifier);
    public abstract boolean matchQualifier(Cell cell);

    public abstract byte[] asBytes();


    public static void register(Class<? extends ColumnName> fieldClass) {
        ColumnNameType annotation = fieldClass.getAnnotation(ColumnNameType.class);
        byte magicChar = annotation.value();

        CLASS_REGISTRY.register(magicChar, fieldClass.getName());
    }

    public static byte getMagicChar(Class<? extends ColumnName> clazz) {
        ColumnNameType annotation = clazz.getAnnotation(ColumnNameType.class);
        Preconditions.checkState(annotation != null, "Annotation was not set");
        byte magicChar = annotation.value();
        // A byte registered to another class name, or not registered at all, fails with
        // IllegalStateException.
        Preconditions.checkState(CLASS_REGISTRY.matchAsRegistered(magicChar, clazz.getName()));
        return magicChar;
    }

    /**
     * Two ColumnName objects are considered to be equal
     * if they have the same family and qualifier, without considering the actual class types.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) { return true; }
        if(!(o instanceof ColumnName)) { return false; }
        ColumnName that = (ColumnName)o;
        return Arrays.equals(family, that.family) && Arrays.equals(qualifier, that.qualifier);
    }

    @Override
    public String toString() {
        return "ColumnName{" +
                "family=" + Bytes.toString(family) +
                ", qualifier=" + Bytes.toString(qualifier) +
                '}';
    }

    @Override
    public int hashCode() {
        // Combines the content hashes of both arrays to match equals, which compares contents
        // rather than array identity.
        int result = Arrays.hashCode(family);
        result = 31 * result + Arrays.hashCode(qualifier);
        return result;
    }



    static class Registry {
        private Map<Byte, String> classes = new HashMap<>();
        public synchronized void register(Byte magicChar, String className) {
            Preconditions.checkArgument(magicChar != null, "MagicChar is empty");
            Preconditions.checkArgument(!classes.containsKey(magicChar),
                    "MagicChar " + magicChar + " is already registered");
            Preconditions.checkArgument(!StringUtils.isEmpty(className), "Class name is empty");
            classes.put(magicChar, className);
        }

        public synchronized Map<Byte, String> getRegisteredNameClasses() {
            return this.classes;
        }

        /**
         * Returns false for an unregistered byte, and true only when the stored name equals the
         * given one.
         */
        public synchronized boolean matchAsRegistered(Byte magicChar, String className) {
            Preconditions.checkArgument(magicChar != null, "MagicChar is empty");
            Preconditions.checkArgument(!StringUtils.isEmpty(className), "Class name is empty");
            String registeredClass = classes.get(magicChar);
            if(registeredClass == null) {
                return false;
            }

            return className.equals(registeredClass);
        }
    }
}
