// Stand-in for the host platform's attachment service, over the in-memory attachment store (stubs/, not the real platform).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import standin.Out;
import standin.Store;

public class AttachmentServiceHelper {
    private static String key(String formId, Object pkId, String panel) {
        return formId + "|" + Store.toLong(pkId) + "|" + panel;
    }

    /** The attachment rows of a bill's attachment panel (copies). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panel) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : Store.ATTACHMENTS.getOrDefault(key(formId, pkId, panel), List.of())) {
            rows.add(new LinkedHashMap<>(row));
        }
        return rows;
    }

    /** Adds attachment rows to a bill's attachment panel. */
    public static void upload(String formId, Object pkId, String panel, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> rows = Store.ATTACHMENTS.computeIfAbsent(key(formId, pkId, panel), k -> new ArrayList<>());
        StringJoiner names = new StringJoiner(",");
        for (Map<String, Object> a : attachments) {
            Map<String, Object> row = new LinkedHashMap<>(a);
            row.put("formId", formId);
            row.put("billId", Store.toLong(pkId));
            row.put("panel", panel);
            rows.add(row);
            names.add(String.valueOf(a.get("name")));
        }
        Out.line("attachments " + formId + " " + Store.toLong(pkId) + " " + panel + ": " + names);
    }
}
