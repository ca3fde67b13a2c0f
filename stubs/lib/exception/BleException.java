// Part of the BLE library stand-in (see README).
package exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
