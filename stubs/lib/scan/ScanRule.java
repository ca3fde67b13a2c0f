// Part of the BLE library stand-in (see README).
package scan;

public class ScanRule {
    public long timeOut = 10000; // ms
}
