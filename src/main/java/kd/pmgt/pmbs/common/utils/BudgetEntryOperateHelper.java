/*
 * Edits tree-shaped budget entries in which each row's pid holds its parent's id and root rows
 * have pid 0. Row operations change the entry collection in place, then call updateEntryCache,
 * reselect and re-evaluate which amount cells are editable. When asked, they also recompute parent
 * sums and the header total. Adding, upgrading and inserting place new descendants right after a
 * row's current branch, found with subtree(). Trees from templates, other entries, Excel sheets or
 * chosen budget items become rows through fillTreeEntryByEntryEntity or insertNode, and
 * exportExcel writes rows back out.
 */
package kd.pmgt.pmbs.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.param.BudgetExportParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;

/**
 * 预算明细树形分录操作工具：分录行以 pid 关联成树（根行 pid 为 0），上级行金额为下级行金额之和
 */
public class BudgetEntryOperateHelper {

    /**
     * Field holding a row's parent id; 0 marks a root row.
     */
    private static final String PID = "pid";
    /**
     * addRow type value that adds a child instead of a sibling.
     */
    private static final String ADDSUBORDINATE = "addsubordinate";
    private static final String BIZ = "pmgt-pmbs-common";
    /** 导入导出 Excel 时（类型 budget）金额、标准预算项、编码、备注列的字段 */
    private static final String AMOUNT = "budgetamount";
    private static final String ITEM = "budgetitem";
    private static final String NUMBER = "budgetitemnum";
    private static final String DESCRIPTION = "descriptionentry";
    /** 复制行时带上的金额及来源标记字段 */
    private static final String[] COPY_KEYS = {AMOUNT, "siamount", "sichangeamount", "itemtotalamount", "projectbudgetitem", "ispres", "istotal"};

    /**
     * Loads localized text under id BudgetEntryOperateHelper_ plus the given id, with the Chinese
     * text as the default.
     */
    private static String tip(String text, String id) {
        return ResManager.loadKDString(text, "BudgetEntryOperateHelper_" + id, BIZ);
    }

    /**
     * Callers change the returned collection in place, then call updateEntryCache so the grid sees
     * the change.
     */
    private static DynamicObjectCollection rows(IFormView view, String entryKey) {
        return view.getModel().getEntryEntity(entryKey);
    }

    private static boolean isChild(DynamicObject row, Object parentId) {
        // Compares as text, so ids of different Java types still match by value; a null parent id
        // matches nothing.
        return parentId != null && parentId.toString().equals(row.getString(PID));
    }

    private static boolean hasChild(DynamicObjectCollection rows, Object id) {
        // Scans every row, so calling it once per row is quadratic in the row count.
        return rows.stream().anyMatch(r -> isChild(r, id));
    }

    /**
     * 行及其全部下级行的行号（升序）
     */
    private static TreeSet<Integer> subtree(DynamicObjectCollection rows, int row) {
        // Repeats full passes until a pass adds nothing, so it works in any row order. Example:
        // rows 0 (id 1, pid 0), 1 (id 2, pid 1) and 2 (id 3, pid 2). subtree(0) adds rows 1 and 2
        // in the first pass, the second pass adds none, and the result is {0, 1, 2}.
        TreeSet<Integer> result = new TreeSet<>();
        Set<String> ids = new HashSet<>();
        result.add(row);
        ids.add(rows.get(row).getPkValue().toString());
        boolean grown = true;
        while (grown) {
            grown = false;
            for (int i = 0; i < rows.size(); i++) {
                if (!result.contains(i) && ids.contains(rows.get(i).getString(PID))) {
                    result.add(i);
                    ids.add(rows.get(i).getPkValue().toString());
                    grown = true;
                }
            }
        }
        return result;
    }

    private static DynamicObject newRow(DynamicObjectCollection rows, Object pid) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        // A fresh id lets children point their pid at this row before it is saved.
        row.set("id", ORM.create().genLongId(rows.getDynamicObjectType()));
        row.set(PID, pid);
        return row;
    }

    /**
     * 金额列仅末级行可编辑
     */
    public static void setAmountColumnEnable(String entryKey, String amountKey, IFormView view) {
        DynamicObjectCollection rows = rows(view, entryKey);
        for (int i = 0; i < rows.size(); i++) {
            // A row with any child gets its amount cell locked, since its amount is derived from
            // the children.
            view.setEnable(!hasChild(rows, rows.get(i).getPkValue()), i, amountKey);
        }
    }

    /**
     * 表头合计金额仅在分录为空时可编辑
     */
    public static void setTotalAmountEnable(IFormView view, String entryKey, String totalKey) {
        view.setEnable(view.getModel().getEntryRowCount(entryKey) == 0, totalKey);
    }

    /**
     * 自下而上把每个上级行的该列金额重算为下级行之和，返回根行合计
     */
    public static BigDecimal setAmountColumnValue(IFormView view, String entryKey, String amountKey) {
        DynamicObjectCollection rows = rows(view, entryKey);
        // Rows are grouped by pid text, so roots sit under the key "0".
        Map<String, List<DynamicObject>> children = new HashMap<>(16);
        for (DynamicObject row : rows) {
            children.computeIfAbsent(row.getString(PID), k -> new ArrayList<>()).add(row);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject root : children.getOrDefault("0", new ArrayList<>())) {
            total = total.add(sum(root, children, amountKey));
        }
        // Parent values were written with row.set, not through the model, so the grid is refreshed
        // here.
        view.updateView(entryKey);
        return total;
    }

    /**
     * Recursive: a leaf returns its amount (null counts as 0), and a parent is overwritten with
     * its children's sum. Example: root R over A=10 and B, where B has C=3 and D=4. B becomes 7, R
     * becomes 17, and 17 is added to the total.
     */
    private static BigDecimal sum(DynamicObject row, Map<String, List<DynamicObject>> children, String amountKey) {
        List<DynamicObject> kids = children.get(row.getPkValue().toString());
        if (kids == null) {
            BigDecimal amount = row.getBigDecimal(amountKey);
            return amount == null ? BigDecimal.ZERO : amount;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject kid : kids) {
            total = total.add(sum(kid, children, amountKey));
        }
        row.set(amountKey, total);
        return total;
    }

    public static void setTotalAmount(BigDecimal total, IFormView view, String totalKey) {
        view.getModel().setValue(totalKey, total);
    }

    /**
     * 该行名称与其他行重复时提示并返回 true
     */
    public static boolean checkNameIsRepeat(int row, String entryKey, String nameKey, IFormView view) {
        DynamicObjectCollection rows = rows(view, entryKey);
        String name = rows.get(row).getString(nameKey);
        // A blank or null name is never treated as a duplicate.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            String other = rows.get(i).getString(nameKey);
            // Names match after trimming, so "Fee " and "Fee" clash; the first clash shows the
            // tip.
            if (i != row && other != null && name.trim().equals(other.trim())) {
                view.showTipNotification(String.format(tip("预算项名称“%1$s”已存在，请重新输入。", "0"), name));
                return true;
            }
        }
        return false;
    }

    /**
     * 增行：ADDSUBORDINATE 在选中行的下级末尾加一行，否则在选中行（含下级）之后加同级行，未选行时加根行；
     * lockAmount 为 true 时随后重设金额列的可编辑状态
     */
    public static void addRow(IFormView view, String entryKey, String amountKey, boolean lockAmount, String type) {
        DynamicObjectCollection rows = rows(view, entryKey);
        EntryGrid grid = view.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        Object pid = 0L;
        int index = rows.size();
        if (selectRows.length > 0) {
            DynamicObject selected = rows.get(selectRows[0]);
            // Only the first selected row counts. ADDSUBORDINATE makes the new row its child, and
            // any other type copies its pid to make a sibling. Either way the new row goes just
            // after the selected branch, as the last child or the next sibling.
            pid = ADDSUBORDINATE.equals(type) ? selected.getPkValue() : selected.get(PID);
            index = subtree(rows, selectRows[0]).last() + 1;
        } else if (ADDSUBORDINATE.equals(type)) {
            view.showTipNotification(tip("请选择要添加下级的行。", "1"));
            return;
        }
        rows.add(index, newRow(rows, pid));
        // The collection was changed directly, so the model cache is updated before the new row is
        // selected.
        view.getModel().updateEntryCache(rows);
        grid.selectRows(new int[]{index}, index);
        if (lockAmount) {
            setAmountColumnEnable(entryKey, amountKey, view);
        }
    }

    /**
     * 删行确认：选中行连同下级行在插件的确认回调（callBackId）中删除，金额与合计随后重算
     */
    public static void deleteRow(AbstractFormPlugin plugin, String entryKey, String amountKey, String totalKey, String callBackId, boolean withChildren) {
        EntryGrid grid = plugin.getView().getControl(entryKey);
        // Only opens the Yes/No dialog; no row is removed here.
        if (grid.getSelectRows().length == 0) {
            plugin.getView().showTipNotification(tip("请选择要删除的行。", "2"));
            return;
        }
        plugin.getView().showConfirm(tip("将删除选中行及其下级行，是否继续？", "3"), MessageBoxOptions.YesNo,
                ConfirmTypes.Delete, new ConfirmCallBackListener(callBackId, plugin));
    }

    public static Set<Integer> getAllChildRowIndex(int[] rows, DynamicObjectCollection entry) {
        // Union of the subtrees of all given rows in ascending order; a row under two selected
        // rows appears once.
        Set<Integer> result = new TreeSet<>();
        for (int row : rows) {
            result.addAll(subtree(entry, row));
        }
        return result;
    }

    public static Set<Object> getSelectRowParents(IDataModel model, int[] rows, String entryKey) {
        Set<Object> parents = new HashSet<>();
        for (int row : rows) {
            // Root rows (pid 0) are skipped, and the set keeps each parent once.
            long pid = model.getEntryRowEntity(entryKey, row).getLong(PID);
            if (pid != 0L) {
                parents.add(pid);
            }
        }
        return parents;
    }

    /**
     * 删行后把仍存在的上级行金额重算为其剩余下级之和（没有下级时为 0）
     */
    public static void resetParentAmountValue(IDataModel model, Set<Object> parentIds, String entryKey, String amountKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (Object parentId : parentIds) {
            // A parent that was itself deleted is not found and is skipped. Example: children 5
            // and 8, with the 8 deleted, leave the parent at 5; with no children left it becomes
            // 0. Only these parents change, and their own ancestors keep their old sums.
            int index = findRowIndexById(parentId, rows);
            if (index >= 0) {
                rows.get(index).set(amountKey, rows.stream().filter(r -> isChild(r, parentId))
                        .map(r -> r.getBigDecimal(amountKey)).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
    }

    /**
     * 升级：选中行（连同下级）成为原上级的同级，排在原上级的下级之后
     */
    public static void upgrade(IFormView view, String entryKey, String itemKey, String nameKey, String amountKey,
                               String totalKey, String numberKey, String descriptionKey, boolean reSum) {
        DynamicObjectCollection rows = rows(view, entryKey);
        // Returns -1 with a tip unless exactly one row is selected.
        int row = singleSelected(view, entryKey);
        if (row < 0) {
            return;
        }
        DynamicObject selected = rows.get(row);
        // A root's pid 0 matches no row id, which is how the top level is detected.
        int parentIndex = findRowIndexById(selected.get(PID), rows);
        if (parentIndex < 0) {
            view.showTipNotification(String.format(tip("第%1$s行已是最高级，不能升级。", "4"), row + 1));
            return;
        }
        DynamicObject parent = rows.get(parentIndex);
        List<DynamicObject> block = new ArrayList<>();
        // Indexes are removed from highest to lowest so the lower ones stay valid. Each removed
        // row goes to the front so the block keeps its order: {3, 4, 5} removed as 5, 4, 3 gives
        // [3, 4, 5].
        subtree(rows, row).descendingSet().forEach(i -> block.add(0, rows.remove((int) i)));
        // The parent's branch is measured again after the removal, and the block goes right after
        // it.
        int at = subtree(rows, rows.indexOf(parent)).last() + 1;
        rows.addAll(at, block);
        // Only the moved top row's pid changes; its descendants still point at it, so the whole
        // branch moves up one level.
        selected.set(PID, parent.get(PID));
        if (!hasChild(rows, parent.getPkValue())) {
            // A parent left with no children becomes a leaf whose amount restarts at zero and
            // becomes editable in afterMove.
            parent.set(amountKey, BigDecimal.ZERO);
        }
        afterMove(view, entryKey, amountKey, totalKey, reSum, at);
    }

    /**
     * 降级：选中行成为其上一个同级行的下级
     */
    public static void downgrade(IFormView view, String entryKey, String itemKey, String nameKey, String amountKey,
                                 String totalKey, String numberKey, String descriptionKey, boolean reSum) {
        DynamicObjectCollection rows = rows(view, entryKey);
        int row = singleSelected(view, entryKey);
        if (row < 0) {
            return;
        }
        DynamicObject selected = rows.get(row);
        // Searches backward for the nearest earlier sibling. Example: A (root), A1 (child of A)
        // and B (root). Downgrading B skips A1 and matches A, and B becomes A's last child without
        // moving, because it already follows A's branch.
        for (int i = row - 1; i >= 0; i--) {
            if (Objects.equals(selected.get(PID), rows.get(i).get(PID))) {
                selected.set(PID, rows.get(i).getPkValue());
                afterMove(view, entryKey, amountKey, totalKey, reSum, row);
                return;
            }
        }
        // The first row among its siblings cannot be downgraded.
        view.showTipNotification(String.format(tip("第%1$s行前没有同级行，不能降级。", "5"), row + 1));
    }

    private static int singleSelected(IFormView view, String entryKey) {
        int[] selectRows = ((EntryGrid) view.getControl(entryKey)).getSelectRows();
        if (selectRows.length != 1) {
            view.showTipNotification(tip("请选择一行数据。", "6"));
            return -1;
        }
        return selectRows[0];
    }

    /**
     * Updates the cache with the changed collection, reselects the moved row and re-evaluates
     * amount editability. With reSum, it also writes the recomputed root total to the header.
     */
    private static void afterMove(IFormView view, String entryKey, String amountKey, String totalKey, boolean reSum, int row) {
        view.getModel().updateEntryCache(rows(view, entryKey));
        ((EntryGrid) view.getControl(entryKey)).selectRows(new int[]{row}, row);
        setAmountColumnEnable(entryKey, amountKey, view);
        if (reSum) {
            setTotalAmount(setAmountColumnValue(view, entryKey, amountKey), view, totalKey);
        }
    }

    /**
     * 按源分录行复制一棵树到当前分录末尾（新行 id，pid 随之映射）；onlyStructure 为 true 时金额不复制。
     * 调整时复制的金额同时作为上版本金额（viamount）并标记 isprev，否则同时作为参照阶段金额（siamount）
     */
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection sourceRows, boolean onlyStructure, boolean isAdjust, IFormView view,
                                                  String entryKey, String nameKey, String numberKey, String descriptionKey, String itemKey) {
        DynamicObjectCollection rows = rows(view, entryKey);
        // Every source row gets its new id before any row is built, so a child listed before its
        // parent still maps its pid.
        Map<String, Object> newIds = new HashMap<>(16);
        for (DynamicObject source : sourceRows) {
            newIds.put(source.getPkValue().toString(), ORM.create().genLongId(rows.getDynamicObjectType()));
        }
        for (DynamicObject source : sourceRows) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", newIds.get(source.getPkValue().toString()));
            // A pid not found among the source rows maps to 0, making that row a root.
            row.set(PID, newIds.getOrDefault(source.getString(PID), 0L));
            // Name, number, description and item columns are copied even in structure-only mode.
            for (String key : new String[]{nameKey, numberKey, descriptionKey, itemKey}) {
                row.set(key, source.get(key));
            }
            if (!onlyStructure) {
                for (String key : COPY_KEYS) {
                    // A key is copied only when both source and target rows have it, so sources
                    // from another entry type are accepted.
                    if (source.containsProperty(key) && row.containsProperty(key)) {
                        row.set(key, source.get(key));
                    }
                }
                // When adjusting, the amount is also copied into viamount and isprev is set.
                // Otherwise, if the target has siamount, the amount overwrites the siamount copied
                // above and sichangeamount restarts at 0.
                if (isAdjust) {
                    row.set("viamount", source.get(AMOUNT));
                    row.set("isprev", true);
                } else if (row.containsProperty("siamount")) {
                    row.set("siamount", source.get(AMOUNT));
                    row.set("sichangeamount", BigDecimal.ZERO);
                }
            }
            // Rows are appended after any existing ones; this method does not clear the entry.
            rows.add(row);
        }
        view.getModel().updateEntryCache(rows);
        view.updateView(entryKey);
    }

    /**
     * 项目分类在该收支类型下的预算模板
     */
    public static DynamicObject getBudgetTemplateByKindId(Object sourceType, Object kindId) {
        return BusinessDataServiceHelper.loadSingle("pmbs_budgettpl", "id,treeentryentity",
                new QFilter[]{new QFilter("projectkind", "=", kindId), new QFilter("sourcetype", "=", sourceType)});
    }

    /**
     * 清空分录后按模板的预算项树填充（金额为 0）
     */
    public static void fillTreeEntryByTemplate(DynamicObject tpl, String entryKey, IFormView view, String nameKey,
                                               String numberKey, String descriptionKey, String itemKey) {
        view.getModel().deleteEntryData(entryKey);
        // Copies structure only, so no amount column is taken from the template.
        fillTreeEntryByEntryEntity(tpl.getDynamicObjectCollection("treeentryentity"), true, false, view, entryKey,
                nameKey, numberKey, descriptionKey, itemKey);
    }

    /**
     * 打开该收支类型的预算模板列表，选择结果回到插件的 callBackId
     */
    public static void importTemplate(AbstractFormPlugin plugin, Object sourceType, String callBackId) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("pmbs_budgettpl", false, 2, true);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("sourcetype", "=", sourceType));
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开 Excel 上传对话框（带模板的页签名与表头），关闭时返回上传文件的路径
     */
    public static void importExcel(AbstractFormPlugin plugin, String sheetName, String[] headers, String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmbs_importexcel");
        parameter.setCustomParam("sheetName", sheetName);
        // Headers travel as one comma-joined string, so a header that contains a comma would
        // split.
        parameter.setCustomParam("headers", String.join(",", headers));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }

    private static List<List<String>> readSheet(String path) {
        List<List<String>> result = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // Opens the file read-only with no password and reads only the first sheet. Any IO or
        // runtime failure gives an empty list, which callers see as an empty sheet.
        try (Workbook workbook = WorkbookFactory.create(new File(path), null, true)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Cells are read up to the row's last cell; a gap gives "", and a row with no
                // cells gives an empty list.
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    // In column 2 (amount), a numeric cell becomes a plain decimal, so 1.0E7
                    // becomes "10000000" and the amount pattern can parse it. Other cells use the
                    // formatted, trimmed text.
                    cells.add(cell == null ? "" : i == 2 && cell.getCellType() == CellType.NUMERIC
                            ? BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString() : formatter.formatCellValue(cell).trim());
                }
                result.add(cells);
            }
        } catch (IOException | RuntimeException e) {
            return new ArrayList<>();
        }
        return result;
    }

    /**
     * Excel 第一页首行（表头）；文件不可读时为空
     */
    public static List<String> getHeadByExcel(String path) {
        List<List<String>> sheet = readSheet(path);
        return sheet.isEmpty() ? new ArrayList<>() : sheet.get(0);
    }

    public static boolean checkTitle(List<String> title, String[] headers) {
        // Exact, ordered, case-sensitive match, so extra or missing columns fail.
        return title.equals(Arrays.asList(headers));
    }

    private static String cell(List<String> row, int i) {
        // A short row reads as empty strings past its end.
        return i < row.size() ? row.get(i) : "";
    }

    /**
     * 按 Excel 数据行（预算项名称、上级名称、金额、标准预算项编码、备注）构建树；名称重复或上级名称不存在时提示并返回 null
     */
    public static Tree buildTreeFromExcel(String path, IFormView view, String type) {
        List<List<String>> sheet = readSheet(path);
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        Map<String, String> parents = new HashMap<>(16);
        Map<String, Integer> lines = new HashMap<>(16);
        // Row 0 is the header, and i + 1 is the 1-based sheet row used in messages.
        for (int i = 1; i < sheet.size(); i++) {
            List<String> row = sheet.get(i);
            String name = cell(row, 0);
            // A row with a blank name is skipped, not reported.
            if (name.isEmpty()) {
                continue;
            }
            // Names key both the node map and the parent links, so a repeated name stops the
            // import at once.
            if (nodes.containsKey(name)) {
                view.showTipNotification(String.format(tip("第%1$s行预算项名称“%2$s”重复。", "7"), i + 1, name));
                return null;
            }
            // Thousands separators are removed, so "1,234.50" becomes "1234.50".
            String amount = cell(row, 2).replace(",", "");
            DynamicObject item = null;
            // Item codes are looked up with one query per row, and an unknown code leaves the item
            // null without a message.
            if (!cell(row, 3).isEmpty()) {
                DynamicObject[] items = BusinessDataServiceHelper.load("pmbs_budgetitem", "id,number,name",
                        new QFilter[]{new QFilter("number", "=", cell(row, 3))});
                item = items.length > 0 ? items[0] : null;
            }
            // Only an optional minus, digits and an optional fraction parse; "+5", "1e5" or text
            // give an amount of 0.
            nodes.put(name, new TreeNode(name, item, amount.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(amount) : BigDecimal.ZERO, cell(row, 4)));
            parents.put(name, cell(row, 1));
            lines.put(name, i + 1);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            String parentName = parents.get(node.getName());
            if (parentName.isEmpty()) {
                roots.add(node);
            } else if (nodes.containsKey(parentName) && !parentName.equals(node.getName())) {
                nodes.get(parentName).getChildren().add(node);
            } else {
                view.showTipNotification(String.format(tip("第%1$s行上级名称“%2$s”不存在。", "8"), lines.get(node.getName()), parentName));
                return null;
            }
        }
        // Any error returns null before a Tree is made, so callers get nothing partial.
        return new Tree(roots);
    }

    /**
     * 清空分录后按树填充（type 为 budget：预算金额、标准预算项、编码、备注列）
     */
    public static void fillEntryData(IFormView view, String entryKey, String nameKey, Tree tree, String type) {
        view.getModel().deleteEntryData(entryKey);
        DynamicObjectCollection rows = rows(view, entryKey);
        for (TreeNode root : tree.getAllRootNode()) {
            // Uses the fixed ITEM, NUMBER and DESCRIPTION fields, not caller-supplied keys.
            insertNode(rows, rows.size(), 0L, root, ITEM, nameKey, NUMBER, DESCRIPTION);
        }
        view.getModel().updateEntryCache(rows);
        view.updateView(entryKey);
    }

    /**
     * 在 index 处插入节点及其下级，返回其后的行号
     */
    private static int insertNode(DynamicObjectCollection rows, int index, Object pid, TreeNode node, String itemKey,
                                  String nameKey, String numberKey, String descriptionKey) {
        // Preorder insertion: the node first, then each child branch at the index the previous
        // insert returned. Example: a node with two leaf children inserted at 5 fills rows 5, 6
        // and 7 and returns 8.
        DynamicObject row = newRow(rows, pid);
        DynamicObject item = node.getBudgetItem();
        row.set(nameKey, node.getName());
        row.set(itemKey, item);
        // The number column follows the item's number and is null when there is no item.
        row.set(numberKey, item == null ? null : item.getString("number"));
        row.set(descriptionKey, node.getDescription());
        // The amount is set only on entries that have a budgetamount field.
        if (row.containsProperty(AMOUNT)) {
            row.set(AMOUNT, node.getAmount());
        }
        rows.add(index++, row);
        for (TreeNode child : node.getChildren()) {
            index = insertNode(rows, index, row.getPkValue(), child, itemKey, nameKey, numberKey, descriptionKey);
        }
        return index;
    }

    /**
     * 把分录树写入 .xlsx（上级名称由 pid 得出，金额按币别精度），然后由界面下载
     */
    public static void exportExcel(BudgetExportParam param, String sheetName, String[] columnKeys, String[] headers) {
        DynamicObjectCollection rows = rows(param.getView(), param.getEntryKey());
        int precision = param.getCurrency() == null ? 2 : param.getCurrency().getInt("amtprecision");
        // The file goes in the temp directory, named after the sheet with characters illegal in
        // file names turned into underscores. A later export with the same name overwrites it.
        File file = new File(System.getProperty("java.io.tmpdir"), sheetName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // createSafeSheetName adjusts the name to fit Excel's sheet-name rules.
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                head.createCell(i).setCellValue(headers[i]);
            }
            // Header-only mode skips every data row.
            for (int r = 0; !param.isOnlyHeader() && r < rows.size(); r++) {
                DynamicObject data = rows.get(r);
                int parent = findRowIndexById(data.get(PID), rows);
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < headers.length; c++) {
                    // Column 1 holds the parent's name, blank for a root. Column 0 reads
                    // columnKeys[0], and each column c >= 2 reads columnKeys[c - 1], so columnKeys
                    // has one fewer entry than headers. Example: headers name, parent, amount,
                    // item and description go with keys name, amount, item and description.
                    Object value = c == 1 ? (parent < 0 ? "" : rows.get(parent).getString(param.getNameKey()))
                            : data.get(columnKeys[c == 0 ? 0 : c - 1]);
                    if (value instanceof BigDecimal) {
                        // Amounts are rounded HALF_UP to the precision first, so 12.345 at 2
                        // places is written as 12.35.
                        row.createCell(c).setCellValue(((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP).doubleValue());
                    } else {
                        // Base data is written as its number, which is the code buildTreeFromExcel
                        // looks up again.
                        row.createCell(c).setCellValue(value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                                : value == null ? "" : value.toString());
                    }
                }
            }
            workbook.write(out);
        } catch (IOException e) {
            // On a write failure the error is shown and nothing is downloaded.
            param.getView().showErrorNotification(String.format(tip("导出失败：%1$s", "9"), e.getMessage()));
            return;
        }
        param.getView().download(file.getPath());
    }

    /**
     * 所选预算项按其上级关系构建的树（上级不在所选范围内的为根），按编码排序
     */
    public static Tree buildBudgetItemTree(Object[] ids) {
        DynamicObject[] items = BusinessDataServiceHelper.load("pmbs_budgetitem", "id,number,name,parent",
                new QFilter[]{new QFilter("id", "in", ids)}, "number");
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        for (DynamicObject item : items) {
            nodes.put(item.getPkValue().toString(), new TreeNode(item.getString("name"), item, BigDecimal.ZERO, null));
        }
        List<TreeNode> roots = new ArrayList<>();
        for (DynamicObject item : items) {
            DynamicObject parent = item.getDynamicObject("parent");
            // Nodes are attached in number order, so children keep number order under their
            // parent.
            TreeNode parentNode = parent == null ? null : nodes.get(parent.getPkValue().toString());
            (parentNode == null ? roots : parentNode.getChildren()).add(nodes.get(item.getPkValue().toString()));
        }
        return new Tree(roots);
    }

    /**
     * 把节点及其下级作为根行加到分录末尾
     */
    public static void fillRootNode(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                    String descriptionKey, TreeNode node) {
        DynamicObjectCollection rows = rows(view, entryKey);
        insertNode(rows, rows.size(), 0L, node, itemKey, nameKey, numberKey, descriptionKey);
        view.getModel().updateEntryCache(rows);
    }

    public static int findRowIndexById(Object id, DynamicObjectCollection rows) {
        // A null id ends the loop at once and returns -1; otherwise the first row whose id text
        // matches wins.
        for (int i = 0; id != null && i < rows.size(); i++) {
            if (id.toString().equals(rows.get(i).getPkValue().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 把树的各根节点（连同下级）作为 row 行的下级，插在该行现有下级之后
     */
    public static void insertBudgetItemTree(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                            String descriptionKey, Tree tree, int row) {
        DynamicObjectCollection rows = rows(view, entryKey);
        Object pid = rows.get(row).getPkValue();
        // New branches go after the row's existing branch, so they become its last children, and
        // each next root starts at the index the previous insert returned.
        int index = subtree(rows, row).last() + 1;
        for (TreeNode node : tree.getAllRootNode()) {
            index = insertNode(rows, index, pid, node, itemKey, nameKey, numberKey, descriptionKey);
        }
        view.getModel().updateEntryCache(rows);
    }
}
