// Stand-in host: an open bill or dynamic form (its plugins, model, controls, page cache and operations).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Opens a bill or dynamic form from its Meta: it loads the stored data by pk or builds a new
 * entity with its main org set to Context.orgId, creates the metadata's plugins by reflection,
 * then fires initialize, registerListener, afterCreateNewData (new data only, with change events
 * off), beforeBindData and afterBindData. Notifications, visibility, styles, shown forms and
 * client proxy calls are written as text lines through Out, and confirms and shown forms are
 * recorded on Host for later replies. An operation runs beforeDoOperation, a built-in action
 * chosen by the operation's metadata type, then afterDoOperation.
 */
public class FormView implements IFormView {
    public final Meta meta;
    protected final FormShowParameter param;
    protected DataModel model;
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, String> cache = new HashMap<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final FormView parent;
    /** The view that showed this one with a close callback, and what this view returns to it. */
    FormView opener;
    Object returnData;

    public FormView(Meta meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        cache.putAll(Host.nextCache);
        Host.nextCache.clear();
    }

    /** Opens a bill or dynamic form: plugins in metadata order, then the host's events. */
    public static FormView open(FormShowParameter param, FormView parent) {
        Meta meta = Meta.get(param.getFormId());
        FormView view = new FormView(meta, param, parent);
        Object pkId = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (param.getStatus() == null) {
            param.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        DynamicObject data = pkId == null ? null : Store.load(meta.name, pkId);
        if (pkId != null && data == null) {
            throw new IllegalArgumentException("no " + meta.name + " with id " + pkId);
        }
        boolean isNew = data == null;
        if (isNew) {
            // the host fills a new bill's main org with the request's org
            data = new DynamicObject(meta.type);
            String mainOrg = meta.type.getMainOrg();
            if (mainOrg != null && data.get(mainOrg) == null) {
                data.set(mainOrg, DataModel.toModelValue(Meta.fieldType(meta.type, mainOrg), Context.orgId));
            }
        }
        view.model = new DataModel(view, meta.type, data);
        view.start(meta.plugins, isNew);
        return view;
    }

    /** Creates the plugins, then the host's opening events: afterCreateNewData only for new data. */
    protected void start(List<String> names, boolean isNew) {
        createPlugins(names);
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (isNew) {
            // values set while a new bill is created raise no change events
            model.beginInit();
            plugins.forEach(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        bind();
    }

    private void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    private void createPlugins(List<String> names) {
        for (String name : names) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plugin " + name, ex);
            }
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        if (meta != null && meta.type.getEntries().containsKey(key)) {
            return meta.type.getEntries().get(key).isTree() ? new TreeEntryGrid(key, this) : new EntryGrid(key, this);
        }
        if ("treeview".equals(key)) {
            return new TreeView(key, this);
        }
        String type = meta == null ? null : Meta.fieldType(meta.type, key);
        if (type == null) {
            return new Control(key, this);
        }
        if (Meta.refEntity(type) != null) {
            return new BasedataEdit(key, this);
        }
        switch (type) {
            case "text":
            case "multilang":
                return new TextEdit(key, this);
            case "date":
                return new DateEdit(key, this);
            case "decimal":
                return new AmountEdit(key, this);
            default:
                return new FieldEdit(key, this);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getEntityId() {
        return meta == null ? null : meta.name;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showTipNotification(String text) {
        Out.line("tip: " + text);
    }

    @Override
    public void showErrorNotification(String text) {
        Out.line("error: " + text);
    }

    @Override
    public void showMessage(String text) {
        Out.line("message: " + text);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(text, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        Out.line("confirm " + listener.getCallBackId() + ": " + text);
        Host.pendingConfirm = listener;
        Host.confirmView = this;
        Host.confirmOptions = options;
    }

    @Override
    public void showForm(FormShowParameter p) {
        StringBuilder sb = new StringBuilder("form " + p.getFormId());
        sb.append(" showType=").append(p.getOpenStyle().getShowType());
        sb.append(" status=").append(p.getStatus());
        sb.append(" pkId=").append(p instanceof BillShowParameter ? Out.fmt(((BillShowParameter) p).getPkId()) : "null");
        sb.append(" callback=").append(p.getCloseCallBack() == null ? "null" : p.getCloseCallBack().getActionId());
        sb.append(" params=").append(Out.fmt(p.getCustomParams()));
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getBillTypeId() != null) {
            sb.append(" billtype=").append(((BillShowParameter) p).getBillTypeId());
        }
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
            if (lp.getListFilterParameter().getFilter() != null) {
                filters.add(lp.getListFilterParameter().getFilter());
            }
            sb.append(" list=").append(lp.getBillFormId()).append(" filters=").append(filters);
            if (Meta.exists(lp.getBillFormId())) {
                StringJoiner ids = new StringJoiner(",");
                Store.select(lp.getBillFormId(), filters.toArray(new kd.bos.orm.query.QFilter[0]), null, -1)
                        .forEach(o -> ids.add(Out.fmt(o.getPkValue())));
                sb.append(" ids=").append(ids);
            }
        }
        Out.line(sb.toString());
        Host.shown.add(new Object[]{this, p});
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Out.line("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Out.line("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Out.line("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Out.line("style " + key + ": " + Out.fmt(metadata));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        Out.line("invoke " + operateKey);
        return operate(operateKey);
    }

    /** An operation: plugins may cancel it, then the host's standard part, then afterDoOperation. */
    public OperationResult operate(String key) {
        Map<String, Object> opMeta = meta == null ? null : meta.operations.get(key);
        String name = opMeta != null && opMeta.get("name") != null ? opMeta.get("name").toString() : key;
        FormOperate op = new FormOperate(key, name);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Out.line("cancel " + key);
            return new OperationResult(false);
        }
        String type = opMeta != null && opMeta.get("type") != null ? opMeta.get("type").toString() : key;
        boolean ok = standard(type, opMeta);
        Out.line("done " + key);
        OperationResult result = new OperationResult(ok);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    protected boolean standard(String type, Map<String, Object> opMeta) {
        DynamicObject data = model == null ? null : model.getDataEntity();
        String entry = opMeta == null ? null : (String) opMeta.get("entry");
        switch (type) {
            case "submit":
            case "audit":
            case "unaudit":
                data.set("billstatus", billStatusAfter(type));
                Store.save(data);
                return true;
            case "save":
                Store.save(data);
                return true;
            case "close":
                close();
                return true;
            case "refresh": {
                // a stored bill is read again and bound again
                DynamicObject stored = Store.toLong(data.getPkValue()) == 0L ? null : Store.load(meta.name, data.getPkValue());
                if (stored != null) {
                    model.setDataEntity(stored);
                    bind();
                }
                return true;
            }
            case "newentry":
                model.createNewEntryRow(entry);
                return true;
            case "deleteentry": {
                int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
                model.deleteEntryRows(entry, rows.length == 0 ? new int[]{model.getEntryCurrentRowIndex(entry)} : rows);
                return true;
            }
            case "moveentryup":
            case "moveentrydown":
                return moveRow(entry, "moveentryup".equals(type));
            // An operation of any other type changes nothing here yet reports success, while the
            // platform's operations of such types act on the bill.
            default:
                return true;
        }
    }

    /** The bill status that submit, audit and unaudit leave. */
    protected static String billStatusAfter(String operation) {
        return "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : "A";
    }

    /**
     * Swaps the selected row with its previous or next sibling (same parent in a tree entry); in a
     * tree entry each moves together with its descendants.
     */
    private boolean moveRow(String entry, boolean up) {
        int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
        DynamicObjectCollection live = model.getEntryEntity(entry);
        if (rows.length != 1) {
            return false;
        }
        int row = rows[0];
        Object pid = live.get(row).get("pid");
        int rowEnd = subtreeEnd(live, row);
        for (int i = up ? row - 1 : rowEnd; i >= 0 && i < live.size(); i += up ? -1 : 1) {
            if (DataModel.same(live.get(i).get("pid"), pid)) {
                int from = up ? i : row;
                int middle = up ? row : rowEnd;
                int to = up ? rowEnd : subtreeEnd(live, i);
                Collections.rotate(live.subList(from, to), to - middle);
                model.updateEntryCache(live);
                int moved = up ? i : row + to - middle;
                ((EntryGrid) getControl(entry)).selectRows(new int[]{moved}, moved);
                return true;
            }
        }
        return false;
    }

    /** The index after a row and the descendants that follow it (the row alone outside a tree entry). */
    private static int subtreeEnd(DynamicObjectCollection live, int row) {
        if (!live.getDynamicObjectType().isTree()) {
            return row + 1;
        }
        Set<Long> ids = new HashSet<>();
        ids.add(Store.toLong(live.get(row).getPkValue()));
        int end = row + 1;
        while (end < live.size() && ids.contains(Store.toLong(live.get(end).get("pid")))) {
            ids.add(Store.toLong(live.get(end++).getPkValue()));
        }
        return end;
    }

    @Override
    public void returnDataToParent(Object data) {
        Out.line("returned: " + Out.fmt(data));
        returnData = data;
    }

    @Override
    public void close() {
        Out.line("closed");
        Host.closed(this);
    }

    @Override
    public Object getService(Class<?> type) {
        if (type == IClientViewProxy.class) {
            return (IClientViewProxy) (key, method, args) -> Out.line("setColEditorProp".equals(method) && args.length == 3 && "mask".equals(args[1])
                    ? "mask " + key + "." + args[0] + ": " + args[2] : "client " + key + "." + method + ": " + Out.fmt(args));
        }
        return null;
    }

    @Override
    public void download(String url) {
        Out.line("download: " + url);
    }
}
