// Stand-in host: the runner. Reads one run file (context, data, steps), opens forms and lists with
// their plugins, drives them as a user would and prints one line per thing the user would see.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Host {
    static ConfirmCallBackListener pendingConfirm;
    static FormView confirmView;
    static MessageBoxOptions confirmOptions;
    /** Forms shown by plugins: {view that showed it, its show parameter}. */
    static final List<Object[]> shown = new ArrayList<>();
    /** The page cache that the opener leaves for the next form or list opened (a step's "cache"). */
    static final Map<String, String> nextCache = new LinkedHashMap<>();
    private static FormView current;
    private static FormView desktop;

    public static void main(String[] args) throws Exception {
        run(new File(args[0]));
    }

    @SuppressWarnings("unchecked")
    public static void run(File runFile) throws Exception {
        Map<String, Object> run = Meta.JSON.readValue(runFile, LinkedHashMap.class);
        Store.reset();
        shown.clear();
        pendingConfirm = null;
        current = null;
        desktop = new FormView(null, new FormShowParameter(), null) {
            @Override
            public kd.bos.entity.operate.result.OperationResult invokeOperation(String key) {
                Out.line("parent invoke " + key);
                return new kd.bos.entity.operate.result.OperationResult(true);
            }
        };
        Map<String, Object> ctx = (Map<String, Object>) run.getOrDefault("context", Map.of());
        Context.userId = Store.toLong(ctx.getOrDefault("userId", 1L));
        Context.orgId = Store.toLong(ctx.getOrDefault("orgId", 0L));
        Context.superUser = Boolean.TRUE.equals(ctx.get("superUser"));
        Context.adminUser = Boolean.TRUE.equals(ctx.get("adminUser"));
        Context.PERM_ORGS.clear();
        for (Object o : (List<Object>) ctx.getOrDefault("permOrgs", List.of())) {
            Context.PERM_ORGS.add(Store.toLong(o));
        }
        Map<String, Object> data = (Map<String, Object>) run.getOrDefault("data", Map.of());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if ("attachments".equals(e.getKey())) {
                for (Map<String, Object> a : (List<Map<String, Object>>) e.getValue()) {
                    String key = a.get("formId") + "|" + a.get("billId") + "|" + a.get("panel");
                    Store.ATTACHMENTS.computeIfAbsent(key, k -> new ArrayList<>()).add(new LinkedHashMap<>(a));
                }
                continue;
            }
            for (Map<String, Object> row : (List<Map<String, Object>>) e.getValue()) {
                Store.seed(e.getKey(), row);
            }
        }
        for (Map<String, Object> step : (List<Map<String, Object>>) run.getOrDefault("steps", List.of())) {
            try {
                step(step);
            } catch (KDBizException ex) {
                Out.line("error: " + ex.getMessage());
            }
        }
        if (current != null && current.model != null) {
            Out.line("model: " + Out.fmt(current.model.getDataEntity()));
        }
    }

    private static FormShowParameter showParameter(String formId, Map<String, Object> step) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (step.get("status") != null) {
            p.setStatus(OperationStatus.valueOf(step.get("status").toString()));
        }
        p.setPkId(step.get("pkId"));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }

    @SuppressWarnings("unchecked")
    private static void step(Map<String, Object> step) {
        ((Map<String, Object>) step.getOrDefault("cache", Map.of())).forEach((k, v) -> nextCache.put(k, String.valueOf(v)));
        if (step.containsKey("open")) {
            FormShowParameter p = showParameter((String) step.get("open"), step);
            ((Map<String, Object>) step.getOrDefault("params", Map.of())).forEach(p::setCustomParam);
            current = FormView.open(p, desktop);
        } else if (step.containsKey("openList")) {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId((String) step.get("openList"));
            ((Map<String, Object>) step.getOrDefault("params", Map.of())).forEach(p::setCustomParam);
            current = ListView.openList(p, desktop);
        } else if (step.containsKey("openShown")) {
            Object[] last = shown.get(shown.size() - 1);
            FormView opener = (FormView) last[0];
            FormShowParameter p = (FormShowParameter) last[1];
            FormView view = p instanceof ListShowParameter ? ListView.openList((ListShowParameter) p, opener) : FormView.open(p, opener);
            if (p.getCloseCallBack() != null) {
                view.opener = opener;
            }
            current = view;
        } else if (step.containsKey("set")) {
            set((String) step.get("set"), step.get("value"), step.get("row"));
        } else if (step.containsKey("select")) {
            int[] rows = ((List<Object>) step.get("select")).stream().mapToInt(o -> ((Number) o).intValue()).toArray();
            EntryGrid grid = current.getControl((String) step.get("entry"));
            grid.selectRows(rows, rows.length > 0 ? rows[0] : -1);
        } else if (step.containsKey("selectRows")) {
            ((ListView) current).select((List<Object>) step.get("selectRows"));
        } else if (step.containsKey("click")) {
            current.operate((String) step.get("click"));
        } else if (step.containsKey("answer")) {
            answer(MessageBoxResult.valueOf((String) step.get("answer")));
        } else if (step.containsKey("close")) {
            closeShown(step);
        } else if (step.containsKey("button")) {
            Control c = current.getControl((String) step.get("button"));
            if (step.get("row") != null) {
                current.model.setEntryCurrentRowIndex(entryOf(c.getKey()), ((Number) step.get("row")).intValue());
            }
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        } else if (step.containsKey("hyperlink")) {
            hyperlink((String) step.get("hyperlink"), step.get("row"));
        } else if (step.containsKey("f7")) {
            f7((String) step.get("f7"), step.get("row"));
        } else if (step.containsKey("viewDetail")) {
            viewDetail((String) step.get("viewDetail"));
        } else if (step.containsKey("tree")) {
            TreeView tree = current.getControl("treeview");
            tree.treeNodeClick(null, step.get("tree").toString());
        } else if (step.containsKey("search")) {
            TreeView tree = current.getControl("treeview");
            for (SearchEnterListener l : new ArrayList<>(tree.getSearchListeners())) {
                l.search(new SearchEnterEvent(tree, (String) step.get("search")));
            }
            ((ListView) current).refreshList();
        } else if (step.containsKey("filter")) {
            filter((Map<String, List<Object>>) step.get("filter"));
        } else if (step.containsKey("rowClick")) {
            ListView list = (ListView) current;
            list.select(List.of(step.get("rowClick")));
            ListRowClickEvent e = new ListRowClickEvent(list);
            list.plugins.forEach(p -> ((AbstractListPlugin) p).listRowClick(e));
        } else if (step.containsKey("export")) {
            export();
        } else if (step.containsKey("print")) {
            print((String) step.get("print"));
        } else if (step.containsKey("printStore")) {
            for (Map<String, Object> raw : Store.rawRows((String) step.get("printStore"))) {
                Map<String, Object> shownRow = new LinkedHashMap<>(raw);
                shownRow.remove("_entity");
                Out.line("store " + step.get("printStore") + " " + Out.fmt(raw.get("id")) + ": " + Out.fmt(shownRow));
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static String entryOf(String field) {
        for (Map.Entry<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> e : current.meta.type.getEntries().entrySet()) {
            if (e.getValue().getFields().containsKey(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static void set(String field, Object value, Object row) {
        String entry = entryOf(field);
        int r = row == null ? (entry == null ? -1 : current.model.getEntryCurrentRowIndex(entry)) : ((Number) row).intValue();
        if (entry != null) {
            current.model.setEntryCurrentRowIndex(entry, r);
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(current.getControl(field), field, value, r);
        for (AbstractFormPlugin p : new ArrayList<>(current.plugins)) {
            p.beforeFieldPostBack(e);
        }
        if (!e.isCancel()) {
            current.model.setValue(field, value, r);
        }
    }

    private static void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        FormView view = confirmView;
        if (l == null) {
            throw new IllegalStateException("no confirm waits for an answer");
        }
        pendingConfirm = null;
        if (result == MessageBoxResult.OK && confirmOptions == MessageBoxOptions.OKCancel) {
            // the affirmative button of an OK/Cancel confirm reaches the plugin as Yes
            result = MessageBoxResult.Yes;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            view.plugins.forEach(p -> p.confirmCallBack(e));
        }
    }

    /** The user closes the last form shown with a close callback, returning what the step gives. */
    @SuppressWarnings("unchecked")
    private static void closeShown(Map<String, Object> step) {
        Object data = null;
        if (step.get("close") instanceof String) {
            // a form opened by another part of the page closes: the view's plugins hear of it
            ClosedCallBackEvent e = new ClosedCallBackEvent(current, (String) step.get("close"), null);
            current.plugins.forEach(p -> p.closedCallBack(e));
            return;
        }
        if (step.containsKey("map")) {
            data = new LinkedHashMap<>((Map<String, Object>) step.get("map"));
        } else if (step.containsKey("rows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            String entity = (String) step.get("entity");
            for (Object id : (List<Object>) step.get("rows")) {
                DynamicObject obj = entity == null ? null : Store.load(entity, id);
                rows.add(new kd.bos.entity.datamodel.ListSelectedRow(id, obj == null ? null : obj.getString("billstatus"),
                        obj == null ? null : obj.getString("number"), obj == null || obj.get("name") == null ? null : obj.get("name").toString()));
            }
            data = rows;
        } else if (step.containsKey("text")) {
            data = step.get("text");
        } else if (step.containsKey("object")) {
            Map<String, Object> o = (Map<String, Object>) step.get("object");
            String entity = (String) o.get("entity");
            DynamicObject obj = new DynamicObject(Meta.get(entity).type);
            Map<String, Object> values = (Map<String, Object>) o.getOrDefault("values", Map.of());
            values.forEach((k, v) -> obj.set(k, DataModel.toModelValue(Meta.fieldType(obj.getDynamicObjectType(), k), v)));
            data = obj;
        }
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = (FormShowParameter) shown.get(i)[1];
            if (p.getCloseCallBack() != null) {
                if (current.getFormShowParameter() == p && current.opener != null) {
                    // the dialog open as the current view closes with what the step returns
                    current.returnData = data;
                    current.close();
                    return;
                }
                shown.remove(i);
                callBack(p.getCloseCallBack(), data);
                return;
            }
        }
        throw new IllegalStateException("no shown form waits for a close");
    }

    private static void callBack(CloseCallBack cb, Object data) {
        ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getPlugin(), cb.getActionId(), data));
    }

    /** A view opened from a shown form closes: its opener hears of it with what it returned. */
    static void closed(FormView view) {
        if (view.opener == null) {
            return;
        }
        FormShowParameter p = view.getFormShowParameter();
        shown.removeIf(s -> s[1] == p);
        FormView back = view.opener;
        view.opener = null;
        current = back;
        callBack(p.getCloseCallBack(), view.returnData);
    }

    private static void hyperlink(String field, Object row) {
        if (current instanceof ListView) {
            ListView list = (ListView) current;
            BillList billList = list.getControl("billlistap");
            billList.setCurrentSelectedRowInfo(list.rowOf(row));
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, field, 0));
            list.plugins.forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
            if (!args.isCancel()) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(list.getBillFormId());
                p.setPkId(row);
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                list.showForm(p);
            }
            return;
        }
        String entry = entryOf(field);
        int r = ((Number) row).intValue();
        EntryGrid grid = current.getControl(entry);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, r);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /**
     * Unlike the platform, which opens a selection list for the user, this runs only the before-F7
     * listeners. It then queries the referenced entity with the filters they left on the list
     * parameter and prints the matching ids. No row is picked and the field keeps its value.
     */
    private static void f7(String field, Object row) {
        String entry = entryOf(field);
        int r = row == null ? -1 : ((Number) row).intValue();
        if (entry != null && r >= 0) {
            current.model.setEntryCurrentRowIndex(entry, r);
        }
        BasedataEdit edit = current.getControl(field);
        String ref = Meta.refEntity(Meta.fieldType(current.meta.type, field));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(ref);
        p.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, r, p);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getF7Listeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Out.line("cancel f7 " + field);
            return;
        }
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.add(p.getListFilterParameter().getFilter());
        StringJoiner ids = new StringJoiner(",");
        Store.select(ref, filters.toArray(new QFilter[0]), null, -1).forEach(o -> ids.add(Out.fmt(o.getPkValue())));
        Out.line("f7 " + field + ": " + ids);
    }

    private static void viewDetail(String field) {
        BasedataEdit edit = current.getControl(field);
        Object value = current.model.getValue(field);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
        for (BeforeF7ViewDetailListener l : new ArrayList<>(edit.getViewDetailListeners())) {
            l.beforeF7ViewDetail(e);
        }
        if (!e.isCancel() && edit.getViewDetailListeners().isEmpty()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(Meta.refEntity(Meta.fieldType(current.meta.type, field)));
            p.setPkId(pk);
            p.setStatus(OperationStatus.VIEW);
            p.getOpenStyle().setShowType(ShowType.Modal);
            current.showForm(p);
        }
    }

    private static void filter(Map<String, List<Object>> common) {
        ListView list = (ListView) current;
        List<Object> names = common.getOrDefault("FieldName", List.of());
        List<Object> values = common.getOrDefault("Value", List.of());
        for (int i = 0; i < names.size(); i++) {
            Object v = i < values.size() ? values.get(i) : null;
            list.getControlFilters().setFilter(names.get(i).toString(), v == null || v.toString().isBlank() ? new ArrayList<>() : new ArrayList<>(List.of(v)));
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(common, new LinkedHashMap<>());
        list.plugins.forEach(p -> ((AbstractListPlugin) p).filterContainerSearchClick(args));
        list.refreshList();
    }

    /**
     * A real list export produces a file. Here only the after-query-of-export plugins run, and the
     * primary keys and entry rows they leave are printed.
     */
    private static void export() {
        ListView list = (ListView) current;
        DynamicObject[] rows = list.getListed().toArray(new DynamicObject[0]);
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(list, rows);
        list.plugins.forEach(p -> ((AbstractListPlugin) p).afterQueryOfExport(e));
        for (DynamicObject row : e.getQueryValues()) {
            Out.line("export " + Out.fmt(row.getPkValue()));
            for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
                if (field.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    int i = 0;
                    for (DynamicObject r : (kd.bos.dataentity.entity.DynamicObjectCollection) field.getValue()) {
                        Out.line("export " + Out.fmt(row.getPkValue()) + " " + field.getKey() + "[" + i++ + "]: " + Out.fmt(r));
                    }
                }
            }
        }
    }

    private static void print(String key) {
        if (current.meta.type.getEntries().containsKey(key)) {
            int i = 0;
            for (DynamicObject row : current.model.getEntryEntity(key)) {
                Out.line("row " + key + "[" + i++ + "]: " + Out.fmt(row));
            }
            return;
        }
        Out.line("value " + key + " = " + Out.fmtRef(current.model.getValue(key)));
    }
}
