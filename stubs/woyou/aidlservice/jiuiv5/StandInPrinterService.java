// Plain stand-in for a Sunmi terminal's printer service: it keeps, in order, every byte it is
// sent, so that a run can bind it and read back what was printed.
package woyou.aidlservice.jiuiv5;

import java.io.ByteArrayOutputStream;

public class StandInPrinterService extends IWoyouService.Stub {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    public synchronized void sendRAWData(byte[] data) { printed.write(data, 0, data.length); }

    public synchronized byte[] printed() { return printed.toByteArray(); }
}
