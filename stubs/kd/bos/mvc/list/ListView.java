// Stand-in for the host platform's list view: listed rows, selection, filters and the tree of a tree list (stubs/, not the real platform).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Meta;
import standin.Out;
import standin.Store;

public class ListView extends FormView implements IListView {
    private final List<Object> selectedIds = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListModel treeModel = new TreeListModel();
    private final List<DynamicObject> listed = new ArrayList<>();

    public ListView(ListShowParameter param, FormView parent) {
        super(Meta.get(param.getBillFormId()), param, parent);
    }

    /** Opens the list with the bill's list plugins, then lists the rows that pass. */
    public static ListView openList(ListShowParameter param, FormView parent) {
        ListView view = new ListView(param, parent);
        view.start(view.meta.listPlugins, false);
        view.refreshList();
        return view;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) param).getBillFormId();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public List<DynamicObject> getListed() {
        return listed;
    }

    public void select(List<Object> ids) {
        selectedIds.clear();
        selectedIds.addAll(ids);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : selectedIds) {
            rows.add(rowOf(id));
        }
        return rows;
    }

    public ListSelectedRow rowOf(Object id) {
        DynamicObject obj = Store.load(getBillFormId(), id);
        String status = obj == null ? null : obj.getString("billstatus");
        String number = obj == null ? null : obj.getString("billno");
        String name = obj == null || obj.get("name") == null ? null : obj.get("name").toString();
        return new ListSelectedRow(obj == null ? id : obj.getPkValue(), status, number, name);
    }

    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        return "treeview".equals(key) ? new kd.bos.form.control.TreeView(key, this) : new BillList(key, this, getBillFormId());
    }

    /** Filters (list parameter, tree node, plugins' setFilter, main org) and the rows that pass. */
    public void refreshList() {
        ListShowParameter lp = (ListShowParameter) param;
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        Object node = treeModel.getCurrentNodeId();
        if (meta.treeGroupField != null && node != null && node.toString().matches("\\d+")) {
            List<Long> ids = new ArrayList<>();
            TreeNode found = treeModel.getRoot().getTreeNode(node.toString(), 20);
            collect(found == null ? new TreeNode(null, node.toString(), null) : found, ids);
            filters.add(new QFilter(meta.treeGroupField, "in", ids));
        }
        QFilter mainOrg = null;
        if (meta.type.getMainOrg() != null) {
            ArrayList<Long> orgs = new ArrayList<>();
            for (Object o : controlFilters.getFilter(meta.type.getMainOrg() + ".id")) {
                if (o != null && !o.toString().isBlank()) {
                    orgs.add(Long.parseLong(o.toString()));
                }
            }
            if (orgs.isEmpty()) {
                orgs.add(RequestContext.get().getOrgId());
            }
            mainOrg = new QFilter(meta.type.getMainOrg(), "in", orgs);
        }
        SetFilterEvent e = new SetFilterEvent(filters, mainOrg);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            ((AbstractListPlugin) p).setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.add(e.getMainOrgQFilter());
        listed.clear();
        // In this stub the rows come from the in-memory store, not from the platform's database
        // query, and their ids are printed as a "list:" line.
        listed.addAll(Store.select(getBillFormId(), all.toArray(new QFilter[0]), null, -1));
        StringJoiner ids = new StringJoiner(",");
        listed.forEach(o -> ids.add(Out.fmt(o.getPkValue())));
        Out.line("list: " + ids);
    }

    private static void collect(TreeNode node, List<Long> ids) {
        if (node.getId() != null && node.getId().matches("\\d+")) {
            ids.add(Long.parseLong(node.getId()));
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, ids));
        }
    }

    @Override
    protected boolean standard(String type, Map<String, Object> opMeta) {
        switch (type) {
            case "new": {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(getBillFormId());
                p.setStatus(OperationStatus.ADDNEW);
                p.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
                BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
                for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                    ((AbstractListPlugin) plugin).beforeShowBill(e);
                }
                showForm(p);
                return true;
            }
            // In this stub these operations only set billstatus on each selected bill and save it;
            // the platform instead runs the operation with its validators and operation plugins.
            case "submit":
            case "audit":
            case "unaudit":
                for (Object id : selectedIds) {
                    DynamicObject obj = Store.load(getBillFormId(), id);
                    obj.set("billstatus", billStatusAfter(type));
                    Store.save(obj);
                }
                return true;
            case "refresh":
                refreshList();
                return true;
            case "close":
                close();
                return true;
            default:
                return true;
        }
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }
}
