// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
