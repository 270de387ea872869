// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the three types the plug-in stores.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    /**
     * Only three of Bukkit's many types are defined here.
     */
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
