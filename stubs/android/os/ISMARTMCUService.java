/*
 * Stand-in for the board framework's MCU service interface (AIDL style, in-process binder only).
 */
package android.os;

public interface ISMARTMCUService extends IInterface {

    /**
     * The messenger that takes requests; replies go to each message's replyTo.
     */
    Messenger getMessenger() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTMCUService {
        private static final String DESCRIPTOR = "android.os.ISMARTMCUService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Unlike generated AIDL, a remote binder gives null here, not a proxy.
         */
        public static ISMARTMCUService asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTMCUService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
