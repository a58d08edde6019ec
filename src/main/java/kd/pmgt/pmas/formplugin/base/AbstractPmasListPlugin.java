/*
 * Base list plugin that gives subclasses the filter panel's current selections.
 */
package kd.pmgt.pmas.formplugin.base;

import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 项目管理列表插件基类
 */
public abstract class AbstractPmasListPlugin extends AbstractListPlugin {

    /**
     * 列表过滤面板当前选择的过滤条件
     */
    protected ControlFilters getControlFilters() {
        // The cast assumes the plugin runs on a list view.
        return ((IListView) this.getView()).getControlFilters();
    }
}
