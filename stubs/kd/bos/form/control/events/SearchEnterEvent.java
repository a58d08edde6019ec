// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    public SearchEnterEvent(Object source, String text) {
        super(source);
    }
}
