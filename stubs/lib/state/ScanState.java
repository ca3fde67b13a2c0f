// Part of the BLE library stand-in (see README).
package state;

public enum ScanState {
    STATE_IDLE,
    STATE_SCANNING
}
