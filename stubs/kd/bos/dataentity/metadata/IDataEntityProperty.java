// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
