// Stand-in for the kd.bos host platform: unique attachment numbers.
package kd.bos.servicehelper;

import java.util.UUID;

public class AttachmentServiceHelper {

    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
