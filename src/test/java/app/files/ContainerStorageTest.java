package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainerStorageTest {

    @Test
    public void savedContainerLoadsBackUnderItsNameOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> devices = new ArrayList<>(Arrays.asList("a", "b"));
        ContainerStorage.save(devices, "authorized_device_container", null, context);
        devices.add("c");
        ContainerStorage.write(devices, "authorized_device_container", null, context);

        assertEquals(Arrays.asList("a", "b", "c"), ContainerStorage.load("authorized_device_container", null, context));
        assertEquals(devices, ContainerStorage.read("authorized_device_container", null, context));
        assertNull(ContainerStorage.load("banned_device_container", null, context));
    }
}
