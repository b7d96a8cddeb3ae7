/*
 * Carries one search result from BluetoothCommManager to a DeviceSearchListener: the device type,
 * the name from the discovery broadcast (which may be null), and the identifier that openDevice
 * takes as its address.
 */
package com.landicorp.robert.comm.api;

/**
 * 搜索到的设备信息.
 */
public class DeviceInfo {
    private CommunicationManagerBase.DeviceType deviceType = null;
    private String name = null;
    private String identifier = null;

    public CommunicationManagerBase.DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(CommunicationManagerBase.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return
     * the Bluetooth address; null for the audio jack
     */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
