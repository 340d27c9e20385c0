/*
 * Static helpers over one private SharedPreferences file. The file holds the selected printer's
 * address and name, a directEnabled flag, and print status values. apply writes config from JSON
 * and toJson reads it back. markPrinted and setError update the status, which statusJson exposes.
 * Each write uses Editor.apply, so it is visible in memory at once and saved to disk in the
 * background.
 */
package br.com.mellatra.app.btprinter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Armazenamento leve (SharedPreferences) da configuração da impressora e do
 * último status de impressão.
 */
public final class BtPrinterPrefs {

    private static final String FILE = "mellatra_btprinter";

    public static final String PRINTER_ADDRESS = "printer_address";
    public static final String PRINTER_NAME = "printer_name";
    public static final String DIRECT_ENABLED = "direct_enabled";

    private static final String LAST_PRINT_AT = "last_print_at";
    private static final String PRINTED_COUNT = "printed_count";
    private static final String LAST_ERROR = "last_error";
    private static final String LAST_ERROR_AT = "last_error_at";

    private BtPrinterPrefs() {}

    /**
     * Goes through the application context, so the same file is used whatever context is passed.
     */
    public static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext()
            .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String printerAddress(Context ctx) {
        return sp(ctx).getString(PRINTER_ADDRESS, "");
    }

    public static String printerName(Context ctx) {
        return sp(ctx).getString(PRINTER_NAME, "");
    }

    public static boolean directEnabled(Context ctx) {
        // Defaults to true when never saved.
        return sp(ctx).getBoolean(DIRECT_ENABLED, true);
    }

    /** Aplica um JSON {printerAddress, printerName, directEnabled} na config. */
    public static void apply(Context ctx, JSONObject in) {
        // Only keys present in the JSON are changed; absent keys keep their stored value. Example:
        // {"printerName":"X"} updates the name and leaves the address and flag as they were.
        SharedPreferences.Editor e = sp(ctx).edit();
        if (in.has("printerAddress")) e.putString(PRINTER_ADDRESS, in.optString("printerAddress", ""));
        if (in.has("printerName")) e.putString(PRINTER_NAME, in.optString("printerName", ""));
        if (in.has("directEnabled")) e.putBoolean(DIRECT_ENABLED, in.optBoolean("directEnabled", true));
        e.apply();
    }

    /** @return {printerAddress, printerName, directEnabled} da config atual. */
    public static JSONObject toJson(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences p = sp(ctx);
            out.put("printerAddress", p.getString(PRINTER_ADDRESS, ""));
            out.put("printerName", p.getString(PRINTER_NAME, ""));
            // Reuses directEnabled so the same true default applies.
            out.put("directEnabled", directEnabled(ctx));
        } catch (Exception ignore) {}
        return out;
    }

    /** Marca sucesso: grava horário, zera erro e incrementa contador. */
    public static void markPrinted(Context ctx) {
        SharedPreferences p = sp(ctx);
        // Writes the stored count plus one, for example 3 becomes 4. It clears lastError but
        // leaves lastErrorAt, so status can show an old error time with an empty message.
        p.edit()
            .putLong(LAST_PRINT_AT, System.currentTimeMillis())
            .putInt(PRINTED_COUNT, p.getInt(PRINTED_COUNT, 0) + 1)
            .putString(LAST_ERROR, "")
            .apply();
    }

    /** Grava mensagem de erro e o horário. */
    public static void setError(Context ctx, String msg) {
        // A null message is stored as an empty string.
        sp(ctx).edit()
            .putString(LAST_ERROR, msg == null ? "" : msg)
            .putLong(LAST_ERROR_AT, System.currentTimeMillis())
            .apply();
    }

    /** @return {lastPrintAt, printedCount, lastError, lastErrorAt}. */
    public static JSONObject statusJson(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences p = sp(ctx);
            // Unset values read as 0 or empty, so a lastPrintAt of 0 means no recorded success.
            out.put("lastPrintAt", p.getLong(LAST_PRINT_AT, 0L));
            out.put("printedCount", p.getInt(PRINTED_COUNT, 0));
            out.put("lastError", p.getString(LAST_ERROR, ""));
            out.put("lastErrorAt", p.getLong(LAST_ERROR_AT, 0L));
        } catch (Exception ignore) {}
        return out;
    }
}
