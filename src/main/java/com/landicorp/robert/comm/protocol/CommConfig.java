/*
 * Wraps the CommPacket that a channel is opened with; the channel type is accepted and dropped.
 */
package com.landicorp.robert.comm.protocol;

import com.landicorp.robert.comm.packet.CommPacket;

/**
 * 通道通信参数.
 */
public class CommConfig {
    /**
     * 通道类型.
     */
    public enum ChannelType {
        TYPE_AUDIOJACK
    }

    private final CommPacket packet;

    /**
     * The audio jack is the only channel type, so only the packet is kept.
     */
    public CommConfig(CommPacket packet, ChannelType channelType) {
        this.packet = packet;
    }

    public CommPacket getPacket() {
        return packet;
    }
}
