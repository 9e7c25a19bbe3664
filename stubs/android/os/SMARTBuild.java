/*
 * Stand-in for the board framework's build information; the board itself is not rebuilt here.
 */
package android.os;

import com.norletor.commonframework.ModelType;

public final class SMARTBuild {

    /**
     * The board model, from the system property "ro.norletor.model" (AM30 when unset). A host
     * that plays another board sets it.
     */
    public static ModelType MODEL =
            ModelType.valueOf(SystemProperties.get("ro.norletor.model", "AM30"));

    private SMARTBuild() {
    }
}
