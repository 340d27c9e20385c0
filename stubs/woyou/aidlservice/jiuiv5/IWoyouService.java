// Stand-in for the interface of a Sunmi terminal's printer service, which belongs to the device
// and which no registry serves: only the members that SunmiBridge calls, for a local binder.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

    /** Sends raw ESC/POS bytes to the printer. */
    void sendRAWData(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IWoyouService asInterface(IBinder binder) {
            return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() { return this; }
    }
}
