// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source) {
        super(source);
    }
}
