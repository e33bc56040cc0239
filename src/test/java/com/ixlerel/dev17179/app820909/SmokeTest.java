package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        assertEquals("com.ixlerel.dev17179.app820909", RuntimeEnvironment.getApplication().getPackageName());
        new android.support.v7.app.AlertDialog.Builder(RuntimeEnvironment.getApplication());
    }
}
