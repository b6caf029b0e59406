package cc.dormerex.lib_print.core.bluetooth;

/**
 * Bluetooth connect or write failure that carries only a message.
 */
public class BluException extends Exception {
    public BluException(String msg) {
        super(msg);
    }
}
