/*
 * Printer kinds; each constant's ordinal is the numeric type the plugin accepts.
 */
package cc.dormerex.lib_print.model;

public enum PrinterPlatform {
    GP_BLUETOOTH,
    PT_BLUETOOTH,
    WIFI,
    SUNMI//商米
}
