/*
 * Checked exception that carries only a message string.
 */
package cc.dormerex.lib_print.exception;

public class PrinterException extends Exception {
    public PrinterException(String msg) {
        super(msg);
    }
}
