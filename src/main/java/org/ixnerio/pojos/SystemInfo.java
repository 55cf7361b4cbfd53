/*
 * Records the device configuration once, at construction, from the device and PMP utility classes.
 * Two snapshots are compared by value across all five fields. Because the class is Serializable it
 * can be stored, and setUpSystemInfoFile writes a fresh snapshot.
 */
package org.ixnerio.pojos;

import android.content.Context;

import java.io.IOException;
import java.io.Serializable;

import org.ixnerio.pmpandroid.util.DeviceUtil;
import org.ixnerio.pmpandroid.util.PMPUtil;
import org.ixnerio.pmpandroid.util.Util;

/**
 * The device configuration PMP reports. The last one sent is kept in "deviceConfig.txt" and
 * compared with equals, so it is sent again only when it changed.
 */
public class SystemInfo implements Serializable {

    private static final long serialVersionUID = -3060329468851326315L;

    private String manufacturer;
    private String model;
    private String osVersion;
    private int sdkLevel;
    private String pmpVersion;

    /**
     * Leaves every String null and sdkLevel 0. Such an instance equals only another instance that
     * is just as empty.
     */
    public SystemInfo() {
    }

    /**
     * What the device is now.
     */
    public SystemInfo(Context context) {
        this.manufacturer = DeviceUtil.getPhoneManufacturer();
        this.model = DeviceUtil.getPhoneModel();
        this.osVersion = DeviceUtil.getOSVersion();
        this.sdkLevel = DeviceUtil.getSDKInt();
        this.pmpVersion = PMPUtil.getPMPVersion();
    }

    /**
     * Writes the current configuration to "deviceConfig.txt".
     */
    public static void setUpSystemInfoFile(Context context) throws IOException {
        // Any IOException from the write reaches the caller, because nothing is caught here.
        Util.writeObject(context, "deviceConfig.txt", new SystemInfo(context));
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getSdkLevel() {
        return sdkLevel;
    }

    public String getPmpVersion() {
        return pmpVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SystemInfo that = (SystemInfo) o;

        // sdkLevel, the only int, is checked first. Each String must then be either null on both
        // sides or equal. A change in pmpVersion alone, for example after an update, makes the
        // snapshots unequal.
        if (sdkLevel != that.sdkLevel) return false;
        if (manufacturer != null ? !manufacturer.equals(that.manufacturer) : that.manufacturer != null)
            return false;
        if (model != null ? !model.equals(that.model) : that.model != null) return false;
        if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null)
            return false;
        return pmpVersion != null ? pmpVersion.equals(that.pmpVersion) : that.pmpVersion == null;
    }

    @Override
    public int hashCode() {
        int result = manufacturer != null ? manufacturer.hashCode() : 0;
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
        // The hash uses exactly the fields that equals compares, so equal snapshots hash alike.
        result = 31 * result + sdkLevel;
        result = 31 * result + (pmpVersion != null ? pmpVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SystemInfo{" +
                "manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", sdkLevel=" + sdkLevel +
                ", pmpVersion='" + pmpVersion + '\'' +
                '}';
    }
}
