package org.ixnerio.pojos;

import android.content.Context;

import java.io.Serializable;

import org.ixnerio.backend.HTTPOperations;

/**
 * The backend's minimum-version answer (read by Jackson from its JSON into the fields, one property per field)
 * and cached in "minVersion.txt".
 */
public class GetMinVersionResponse implements Serializable {

    private static final long serialVersionUID = 2931482205398411750L;

    private int minSdkVersion;
    private int minBundleVersion;
    private int currentBundleVersion;
    private String features;
    private String downloadUrl;

    /**
     * Minutes between uploads; the default keeps AlarmManagerForPost's 6 hours.
     */
    private long postInterval = 360;

    public GetMinVersionResponse() {
    }

    /**
     * Fills this object from the backend's answer. False when there was none; the fields then
     * stay as they were.
     */
    public boolean updateFromBackend(Context context) {
        GetMinVersionResponse answer = HTTPOperations.httpGetMinVersion(context);
        if (answer == null) {
            return false;
        }
        this.minSdkVersion = answer.minSdkVersion;
        this.minBundleVersion = answer.minBundleVersion;
        this.currentBundleVersion = answer.currentBundleVersion;
        this.features = answer.features;
        this.downloadUrl = answer.downloadUrl;
        this.postInterval = answer.postInterval;
        return true;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public int getMinBundleVersion() {
        return minBundleVersion;
    }

    public int getCurrentBundleVersion() {
        return currentBundleVersion;
    }

    public String getFeatures() {
        return features;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getPostInterval() {
        return postInterval;
    }

    @Override
    public String toString() {
        return "GetMinVersionResponse{" +
                "minSdkVersion=" + minSdkVersion +
                ", minBundleVersion=" + minBundleVersion +
                ", currentBundleVersion=" + currentBundleVersion +
                ", features='" + features + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", postInterval=" + postInterval +
                '}';
    }
}
