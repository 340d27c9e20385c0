/*
 * Keeps one process-wide Bluetooth RFCOMM connection to a printer, chosen by address, and writes
 * byte payloads to it. The socket is opened lazily on first print. get returns a lazily created
 * singleton. print and close are synchronized, and the idle timer also goes through close, so
 * connect, write and teardown never interleave across threads. The socket, its output stream and
 * connectedAddress are set together in ensureConnected and cleared together in closeInternal. Each
 * successful print restarts a timer that closes the connection after IDLE_CLOSE_SEC seconds.
 */
package br.com.mellatra.app.btprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Gerencia a conexão Bluetooth SPP (RFCOMM) com a impressora.
 *
 * Mantém o socket aberto (idle) para impressões consecutivas e fecha após
 * 45s ociosos. Tem fallback secure → insecure → reflexão.
 */
public final class BtPrinterManager {

    private static final String TAG = "BtPrinterManager";
    /**
     * Standard Serial Port Profile service UUID, used by both the secure and the insecure socket
     * attempt.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * write sends and flushes at most this many bytes at a time.
     */
    private static final int CHUNK_SIZE = 1024;
    private static final long IDLE_CLOSE_SEC = 45;

    private static BtPrinterManager instance;

    private final Context ctx;
    private BluetoothSocket socket;
    private OutputStream out;
    private String connectedAddress;
    private final ScheduledExecutorService idleExecutor =
        Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> idleTask;

    /**
     * Keeps only the application context, so the long-lived singleton holds no reference to a
     * passed-in activity.
     */
    private BtPrinterManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized BtPrinterManager get(Context ctx) {
        if (instance == null) instance = new BtPrinterManager(ctx);
        return instance;
    }

    /** @return o adaptador default, ou null se o aparelho não tem Bluetooth. */
    public BluetoothAdapter adapter() {
        // Any Throwable from the service lookup becomes null, so callers treat it like a device
        // without Bluetooth.
        try {
            BluetoothManager bm =
                (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            return bm == null ? null : bm.getAdapter();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Conecta (se precisar) e envia os bytes à impressora. */
    public synchronized void print(String address, byte[] data) throws IOException {
        if (address == null || address.isEmpty()) {
            throw new IOException("Nenhuma impressora Bluetooth selecionada");
        }
        // Taken before ensureConnected: true means an open socket is being reused, the only case
        // where a failed write is retried once on a fresh connection. Example: the first print to
        // a new address opens a socket with reconnect false, so a write error is rethrown after
        // closing.
        boolean reconnect = isConnectedTo(address);
        ensureConnected(address);

        try {
            write(data);
        } catch (IOException e) {
            // 1 reconnect transparente se já tinha conexão antiga.
            closeInternal();
            if (reconnect) {
                Log.w(TAG, "Falha na escrita, reconectando: " + e.getMessage());
                ensureConnected(address);
                write(data);
            } else {
                throw e;
            }
        }
        // Reached only after a successful write; on failure closeInternal has already cancelled
        // the timer.
        scheduleIdleClose();
    }

    /** Fecha o socket imediatamente (libera o canal). */
    public synchronized void close() {
        closeInternal();
    }

    // ---------- internos ----------

    private boolean isConnectedTo(String address) {
        // A different address forces a reconnect even while a socket is open.
        return socket != null && out != null && address.equals(connectedAddress)
            && socket.isConnected();
    }

    private void ensureConnected(String address) throws IOException {
        if (isConnectedTo(address)) return;
        // Also cancels the idle timer and releases a socket to another printer before opening a
        // new one.
        closeInternal();

        BluetoothAdapter ad = adapter();
        if (ad == null) throw new IOException("Este aparelho não tem Bluetooth");
        if (!ad.isEnabled()) throw new IOException("Bluetooth desligado");

        BluetoothDevice dev;
        try {
            dev = ad.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            throw new IOException("Endereço de impressora inválido");
        }

        // An ongoing discovery slows connection attempts; failures to cancel it are ignored.
        try { ad.cancelDiscovery(); } catch (Throwable ignore) {}

        try {
            socket = connectWithFallbacks(dev);
            out = socket.getOutputStream();
            connectedAddress = address;
            Log.i(TAG, "Conectado a " + address);
        } catch (SecurityException se) {
            throw new IOException("Permissão de Bluetooth não concedida");
        }
    }

    /**
     * Tries three socket types in order and returns the first that connects, closing each failed
     * socket before the next try. If all three fail, the last IOException becomes the cause. A
     * reflection failure that is not an IOException keeps the earlier cause.
     */
    private BluetoothSocket connectWithFallbacks(BluetoothDevice dev) throws IOException {
        IOException last = null;

        // Tentativa 1: secure SPP.
        BluetoothSocket s = null;
        try {
            s = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            last = e;
        }

        // Tentativa 2: insecure SPP.
        try {
            s = dev.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            last = e;
        }

        // Tentativa 3: reflexão channel=1 (último recurso).
        try {
            // Calls the non-public createRfcommSocket(int) by reflection to open RFCOMM channel 1
            // directly, with no service lookup.
            java.lang.reflect.Method m =
                dev.getClass().getMethod("createRfcommSocket", int.class);
            s = (BluetoothSocket) m.invoke(dev, 1);
            if (s != null) {
                s.connect();
                return s;
            }
        } catch (Exception e) {
            closeQuietly(s);
            if (e instanceof IOException) last = (IOException) e;
        }

        throw new IOException(
            "Não foi possível conectar na impressora (está ligada e pareada?)", last);
    }

    /**
     * Splits data into CHUNK_SIZE pieces and flushes each one. It pauses 10 ms between chunks, but
     * not after the last. Example: 2500 bytes go out as 1024, 1024 and 452 with two pauses. An
     * empty array writes nothing. An interrupt ends only the pause and restores the flag; writing
     * continues.
     */
    private void write(byte[] data) throws IOException {
        if (out == null) throw new IOException("Impressora não conectada");
        int offset = 0;
        while (offset < data.length) {
            int len = Math.min(CHUNK_SIZE, data.length - offset);
            out.write(data, offset, len);
            out.flush();
            offset += len;
            if (offset < data.length) {
                try { Thread.sleep(10); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void scheduleIdleClose() {
        // Keeps at most one pending close.
        if (idleTask != null) idleTask.cancel(false);
        idleTask = idleExecutor.schedule(this::close, IDLE_CLOSE_SEC, TimeUnit.SECONDS);
    }

    private void closeInternal() {
        if (idleTask != null) {
            idleTask.cancel(false);
            idleTask = null;
        }
        // Flush errors are ignored, so teardown always reaches the socket close and the field
        // resets.
        try {
            if (out != null) out.flush();
        } catch (Throwable ignore) {}
        closeQuietly(socket);
        socket = null;
        out = null;
        connectedAddress = null;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) return;
        try { s.close(); } catch (Throwable ignore) {}
    }
}
