package model;

import app.gps.GpsHelper;

public final class DeviceModel {

    /**
     * True for the models that send one video channel for whichever camera is selected, so a
     * frame of the other camera still belongs on the main view. These are the models whose
     * floating window draws frames of either camera (GpsHelper.isSupportedModel).
     */
    public static boolean isSingleChannel(String model) {
        // Delegating keeps the two checks from differing; changing GpsHelper's model list changes
        // both.
        return GpsHelper.isSupportedModel(model);
    }
}
