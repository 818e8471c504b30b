/*
 * Parses a status report from another device (battery, temperature, disks) into a Status and
 * stores it against the sender through DeviceManager. The report is accepted if the sender is
 * authorized or if this device is in monitoring mode. Each value comes from its own tag. Numbers
 * split into whole and decimal tags are recombined, blank values become -1, and disk data arrives
 * as parallel comma-separated lists. Everything runs under the singleton's lock, and any parse
 * error abandons the whole report without updating the status.
 */
package app.command;

import android.content.Context;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import app.text.TextHelper;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.device.DeviceManager;
import net.telrovex.status.Status;
import net.telrovex.utils.DeviceUtils;

/**
 * Class that handles an new status request.
 */
public final class StatusHandler {

    private static final StatusHandler instance = new StatusHandler();
    protected Context context;
    private final String className = StatusHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private StatusHandler() {
    }

    public static StatusHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</status>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    if (DeviceManager.getInstance().isAuthorized(deviceId) || DeviceUtils.isMonitoringMode()) {
                        String batteryCharging = TextHelper.substringBetween(command, "<batteryCharging>", "</batteryCharging>");
                        String batteryLevel = TextHelper.substringBetween(command, "<batteryLevel>", "</batteryLevel>");
                        String batteryLevelDecimal = TextHelper.substringBetween(command, "<batteryLevelDecimal>", "</batteryLevelDecimal>");
                        // Decoding happens before the split below, so a percent-encoded comma in
                        // the name text also acts as a separator. Only the names are URL-decoded;
                        // the numeric disk lists are used as received.
                        String disksDataName = URLDecoder.decode(TextHelper.substringBetween(command, "<disksName>", "</disksName>"), "UTF-8");
                        String disksDataOnlyFill = TextHelper.substringBetween(command, "<disksFill>", "</disksFill>");
                        String disksDataOnlyFreeSize = TextHelper.substringBetween(command, "<disksFreeSize>", "</disksFreeSize>");
                        String disksDataOnlyTotalSize = TextHelper.substringBetween(command, "<disksTotalSize>", "</disksTotalSize>");
                        String temperature = TextHelper.substringBetween(command, "<temperature>", "</temperature>");
                        String temperatureDecimal = TextHelper.substringBetween(command, "<temperatureDecimal>", "</temperatureDecimal>");

                        Status status = new Status();
                        // parseBoolean gives false for anything other than "true" in any case,
                        // including a missing value.
                        status.setBatteryCharging(Boolean.parseBoolean(batteryCharging));

                        // -1 marks an unknown battery level; when the whole part is blank, any
                        // decimal tag is ignored.
                        if (Strings.isBlank(batteryLevel)) {
                            status.setBatteryLevel(-1);
                        } else {
                            // The whole and decimal parts are joined as text. Level "87" with
                            // decimal "5" gives 87 + 0.5 = 87.5, while decimal "05" gives 87.05,
                            // so the decimal tag carries digits rather than a value.
                            float batteryLevel2 = Integer.parseInt(batteryLevel);

                            if (!Strings.isBlank(batteryLevelDecimal)) {
                                batteryLevel2 += Float.parseFloat( "0." + batteryLevelDecimal);
                            }
                            status.setBatteryLevel(batteryLevel2);
                        }

                        if (Strings.isBlank(temperature)) {
                            status.setTemperature(-1);
                        } else {
                            // Same recombination as the battery level: temperature "36" with
                            // decimal "6" gives 36.6, and a blank temperature gives -1.
                            float temperature2 = Integer.parseInt(temperature);

                            if (!Strings.isBlank(temperatureDecimal)) {
                                temperature2 += Float.parseFloat("0." + temperatureDecimal);
                            }
                            status.setTemperature(temperature2);
                        }

                        List<String> disksName = new ArrayList<>();
                        status.setDisksName(disksName);

                        List<Integer> disksFill = new ArrayList<>();
                        status.setDisksFill(disksFill);

                        List<Long> disksFreeSize = new ArrayList<>();
                        status.setDisksFreeSize(disksFreeSize);

                        List<Long> disksTotalSize = new ArrayList<>();
                        status.setDisksTotalSize(disksTotalSize);

                        // When names are present, the fill and free-size lists are parsed as well.
                        // A non-numeric entry there throws NumberFormatException, which the catch
                        // below logs, and no status is stored.
                        if (Strings.isBlank(disksDataName)) {
                            // do nothing
                        } else {
                            // Lists are matched by index: names "a,b" with fill "40,75" put disk a
                            // at 40 and disk b at 75. Counts are not compared, so lists of
                            // different lengths are stored as they are.
                            String[] disksData = disksDataName.split(",");

                            for (int i = 0; i < disksData.length; i++) {
                                disksName.add(disksData[i]);
                            }
                            disksData = disksDataOnlyFill.split(",");

                            for (int i = 0; i < disksData.length; i++) {
                                disksFill.add(Integer.valueOf(disksData[i]));
                            }

                            disksData = disksDataOnlyFreeSize.split(",");

                            for (int i = 0; i < disksData.length; i++) {
                                disksFreeSize.add(Long.valueOf(disksData[i]));
                            }
                            // Total sizes are optional; when that tag is blank, its list stays
                            // empty while the others are filled.
                            if (!Strings.isBlank(disksDataOnlyTotalSize)) {
                                disksData = disksDataOnlyTotalSize.split(",");

                                for (int i = 0; i < disksData.length; i++) {
                                    disksTotalSize.add(Long.valueOf(disksData[i]));
                                }
                            }
                        }
                        DeviceManager.getInstance().updateStatus(deviceId, status);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
