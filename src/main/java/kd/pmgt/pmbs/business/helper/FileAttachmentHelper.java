/*
 * Copies the attachments on one bill's attachment panel to a panel of another bill through
 * AttachmentServiceHelper.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件复制工具
 */
public class FileAttachmentHelper {

    /**
     * 把单据 A 附件面板上的附件复制到单据 B 的附件面板
     */
    public static void copyFileFromAToB(String sourceFormId, Object sourceBillId, String sourcePanel,
                                        String destinationFormId, Object destinationBillId, String destinationPanel) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(sourceFormId, sourceBillId, sourcePanel);
        // With no source attachments the upload is skipped and the destination panel stays as it
        // was.
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(destinationFormId, destinationBillId, destinationPanel, attachments);
        }
    }
}
