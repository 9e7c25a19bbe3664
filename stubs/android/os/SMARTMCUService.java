/*
 * Stand-in for the board's MCU device behind ISMARTMCUService, which a host registers as the
 * system service "SMARTMCUService". It answers a module-version request (501) with a report (502)
 * that names the attached AMx0 model, "" when none is attached.
 */
package android.os;

import java.util.ArrayList;
import java.util.List;

public class SMARTMCUService extends ISMARTMCUService.Stub {

    /** The codes of the requests received, in order (1 subscribe, 2 unsubscribe, 501 version). */
    public final List<Integer> received = new ArrayList<>();
    private final String embeddedModuleModel;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message request) {
            received.add(request.what);
            if (request.what == 501 && request.replyTo != null) {
                Message report = Message.obtain(null, 502);
                Bundle data = new Bundle();
                data.putString("embedded_module_model", embeddedModuleModel);
                report.setData(data);
                try {
                    request.replyTo.send(report);
                } catch (RemoteException e) {
                    android.util.Log.e("SMARTMCUService", "Could not send the report", e);
                }
            }
        }
    });

    public SMARTMCUService(String embeddedModuleModel) {
        this.embeddedModuleModel = embeddedModuleModel;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }
}
