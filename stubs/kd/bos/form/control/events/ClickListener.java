// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
