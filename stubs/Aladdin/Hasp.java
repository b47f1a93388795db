// Stand-in for the Sentinel (HASP/SRM) dongle's Java API. The dongle is a device that this
// machine does not have, so this stand-in never finds one: the status is always 7 ("not
// found") and nothing is ever read. It holds no key and offers no way around the check.
package Aladdin;

public class Hasp {

    public static final int HASP_STATUS_OK = 0;
    private static final int HASP_HASP_NOT_FOUND = 7;

    public Hasp(long feature) {
    }

    public boolean login(String vendorCode) {
        return false;
    }

    public boolean logout() {
        return false;
    }

    public boolean read(long fileId, int offset, byte[] buffer) {
        return false;
    }

    public int getLastError() {
        return HASP_HASP_NOT_FOUND;
    }
}
