/*
 * Stores three strings through Prefs under fixed keys, with one write and one read for each, all
 * using the application from PrinterHelper. PrinterHelper.init must have run before any call,
 * since the context comes from its static field.
 */
package cc.dormerex.lib_print.utils;

import cc.dormerex.lib_print.PrinterHelper;

import chihane.utils.Prefs;

/**
 * The printers' saved addresses: the HM (BLE) and PT (classic Bluetooth) printers' MACs and the
 * network printer's IP address. Empty until saved.
 */
public class SharedPreferencesUtils {
    /**
     * Preference keys; renaming one loses the address saved under the old key.
     */
    private static final String PRINTER_MAC = "PRINTER_MAC";
    private static final String PRINTER_PT_MAC = "PRINTER_PT_MAC";
    private static final String PRINTER_WIFI_IP = "PRINTER_WIFI_IP";

    /**
     * Each write replaces the earlier value. Writing an empty string cannot be told apart from
     * never having saved.
     */
    public static void writeMac(String mac) {
        Prefs.put(PrinterHelper.getApplication(), PRINTER_MAC, mac);
    }

    public static String getMac() {
        return Prefs.get(PrinterHelper.getApplication(), PRINTER_MAC, "");
    }

    public static void writePtMac(String mac) {
        Prefs.put(PrinterHelper.getApplication(), PRINTER_PT_MAC, mac);
    }

    public static String getPtMac() {
        return Prefs.get(PrinterHelper.getApplication(), PRINTER_PT_MAC, "");
    }

    public static void writeWifiIp(String ip) {
        Prefs.put(PrinterHelper.getApplication(), PRINTER_WIFI_IP, ip);
    }

    public static String getWifiIp() {
        return Prefs.get(PrinterHelper.getApplication(), PRINTER_WIFI_IP, "");
    }
}
