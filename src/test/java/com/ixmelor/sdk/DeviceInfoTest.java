package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private static String model(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return DeviceInfo.getModel();
    }

    @Test
    public void modelNamesTheManufacturerOnce() {
        // Each word starts upper case and the manufacturer is not repeated. htc is expected in
        // capitals, lge not.
        assertEquals("Samsung Sm-g900", model("samsung", "samsung sm-g900"));
        assertEquals("HTC One", model("htc", "One"));
        assertEquals("Lge Nexus 5", model("lge", "Nexus 5"));
    }
}
