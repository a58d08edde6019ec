package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmgt.pmbs.common.param.BudgetExportParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;

/**
 * 预算明细树形分录操作工具 (skeleton: filled by the budget compilation issue)
 */
public class BudgetEntryOperateHelper {

    public static void setAmountColumnEnable(String entryKey, String amountKey, IFormView view) {
        throw new UnsupportedOperationException();
    }

    public static void setTotalAmountEnable(IFormView view, String entryKey, String totalKey) {
        throw new UnsupportedOperationException();
    }

    public static BigDecimal setAmountColumnValue(IFormView view, String entryKey, String amountKey) {
        throw new UnsupportedOperationException();
    }

    public static void setTotalAmount(BigDecimal total, IFormView view, String totalKey) {
        throw new UnsupportedOperationException();
    }

    public static boolean checkNameIsRepeat(int row, String entryKey, String nameKey, IFormView view) {
        throw new UnsupportedOperationException();
    }

    public static void addRow(IFormView view, String entryKey, String amountKey, boolean flag, String type) {
        throw new UnsupportedOperationException();
    }

    public static void deleteRow(AbstractFormPlugin plugin, String entryKey, String amountKey, String totalKey, String callBackId, boolean flag) {
        throw new UnsupportedOperationException();
    }

    public static Set<Integer> getAllChildRowIndex(int[] rows, DynamicObjectCollection entry) {
        throw new UnsupportedOperationException();
    }

    public static Set<Object> getSelectRowParents(IDataModel model, int[] rows, String entryKey) {
        throw new UnsupportedOperationException();
    }

    public static void resetParentAmountValue(IDataModel model, Set<Object> parentIds, String entryKey, String amountKey) {
        throw new UnsupportedOperationException();
    }

    public static void upgrade(IFormView view, String entryKey, String itemKey, String nameKey, String amountKey,
                               String totalKey, String numberKey, String descriptionKey, boolean flag) {
        throw new UnsupportedOperationException();
    }

    public static void downgrade(IFormView view, String entryKey, String itemKey, String nameKey, String amountKey,
                                 String totalKey, String numberKey, String descriptionKey, boolean flag) {
        throw new UnsupportedOperationException();
    }

    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection rows, boolean flag, boolean isAdjust, IFormView view,
                                                  String entryKey, String nameKey, String numberKey, String descriptionKey, String itemKey) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject getBudgetTemplateByKindId(Object sourceType, Object kindId) {
        throw new UnsupportedOperationException();
    }

    public static void fillTreeEntryByTemplate(DynamicObject tpl, String entryKey, IFormView view, String nameKey,
                                               String numberKey, String descriptionKey, String itemKey) {
        throw new UnsupportedOperationException();
    }

    public static void importTemplate(AbstractFormPlugin plugin, Object sourceType, String callBackId) {
        throw new UnsupportedOperationException();
    }

    public static void importExcel(AbstractFormPlugin plugin, String sheetName, String[] headers, String callBackId) {
        throw new UnsupportedOperationException();
    }

    public static List<String> getHeadByExcel(String path) {
        throw new UnsupportedOperationException();
    }

    public static boolean checkTitle(List<String> title, String[] headers) {
        throw new UnsupportedOperationException();
    }

    public static Tree buildTreeFromExcel(String path, IFormView view, String type) {
        throw new UnsupportedOperationException();
    }

    public static void fillEntryData(IFormView view, String entryKey, String nameKey, Tree tree, String type) {
        throw new UnsupportedOperationException();
    }

    public static void exportExcel(BudgetExportParam param, String sheetName, String[] columnKeys, String[] headers) {
        throw new UnsupportedOperationException();
    }

    public static Tree buildBudgetItemTree(Object[] ids) {
        throw new UnsupportedOperationException();
    }

    public static void fillRootNode(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                    String descriptionKey, TreeNode node) {
        throw new UnsupportedOperationException();
    }

    public static int findRowIndexById(Object id, DynamicObjectCollection rows) {
        throw new UnsupportedOperationException();
    }

    public static void insertBudgetItemTree(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                            String descriptionKey, Tree tree, int row) {
        throw new UnsupportedOperationException();
    }
}
