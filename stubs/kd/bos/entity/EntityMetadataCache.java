// Stand-in for the host platform's metadata cache, read from src/main/resources/metadata (stubs/, not the real platform).
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return standin.Meta.get(name).type;
    }
}
