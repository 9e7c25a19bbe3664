/*
 * Stand-in for the board framework's USB storage helper.
 */
package com.norletor.commonframework;

import android.os.storage.StorageVolume;

import java.io.File;

public final class SMARTUsbStorage {

    private SMARTUsbStorage() {
    }

    /**
     * The directory of a removable (USB) volume; null for any other volume.
     */
    public static File getUsbStorageDir(StorageVolume volume) {
        return volume.isRemovable() ? volume.getDirectory() : null;
    }
}
