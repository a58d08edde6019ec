// Stand-in for the host platform's main entity type (stubs/, not the real platform).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String mainOrg;

    public MainEntityType(String name, String mainOrg) {
        super(name);
        this.mainOrg = mainOrg;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
