package com.pax.mposapi;

import java.util.Arrays;

/**
 *
 * Command Enumration(command type====command id)
 *
 */
public enum EnumCommand {
    /**
     * Get Device information
     */
    GetDeviceInfo(new byte[]{(byte) 0x01, (byte) 0x01}),
    /**
     * Reset
     */
    Reset(new byte[]{(byte) 0x01, (byte) 0x07}),
    /**
     * Get Terminal date&time
     */
    GetTime(new byte[]{(byte) 0x01, (byte) 0x08}),
    /**
     * Set Terminal date&time
     */
    SetTime(new byte[]{(byte) 0x01, (byte) 0x09}),
    /**
     * Get hardware information
     */
    GetHardWareInfo(new byte[]{(byte) 0x01, (byte) 0x0A}),
    /**
     * Set RAS Public Key
     */
    SetRASPublicKey(new byte[]{(byte) 0x02, (byte) 0x0A}),
    /**
     * Get RAS random key
     */
    GetRASRandomKey(new byte[]{(byte) 0x02, (byte) 0x0B}),
    /**
     * Set MK(main key)/SK(WorkKey)
     */
    SetMK(new byte[]{(byte) 0x02, (byte) 0x0C}),
    /**
     * Set TDK
     */
    SetTDK(new byte[]{(byte) 0x02, (byte) 0x02}),
    /**
     * 校验MAC
     */
    VertifyMac(new byte[]{(byte) 0x02, (byte) 0x04}),
    /**
     * Terminal confirm
     */
    TerminalConfirm(new byte[]{(byte) 0x02, (byte) 0x07}),
    /**
     * Open reader
     */
    OpenReader(new byte[]{(byte) 0x03, (byte) 0x04}),
    /**
     * read card information
     */
    ReadCardNo(new byte[]{(byte) 0x03, (byte) 0x05}),
    /**
     * read magnetic card data
     */
    ReadMagCardNo(new byte[]{(byte) 0x03, (byte) 0x06}),
    /**
     * Get Pin
     */
    GetPin(new byte[]{(byte) 0x04, (byte) 0x04}),
    /**
     * update ca
     */
    UpdateCA(new byte[]{(byte) 0x05, (byte) 0x03}),
    /**
     * update aid
     */
    UpdateAID(new byte[]{(byte) 0x05, (byte) 0x04}),
    /**
     * start pboc
     */
    StartPBOC(new byte[]{(byte) 0x05, (byte) 0x05}),
    /**
     * start PBOC authorization
     */
    StartPBOCAuthor(new byte[]{(byte) 0x05, (byte) 0x06}),
    /**
     * read EC record
     */
    ReadECLog(new byte[]{(byte) 0x05, (byte) 0x07}),
    /**
     * delete EC record
     */
    DelECLog(new byte[]{(byte) 0x05, (byte) 0x08}),
    /**
     * read offline record
     */
    ReadOfflineLog(new byte[]{(byte) 0x05, (byte) 0x09}),
    /**
     * end PBOC
     */
    EndPBOC(new byte[]{(byte) 0x05, (byte) 0x10}),
    /**
     * Get authorization random data
     */
    GetAuthorRandom(new byte[]{(byte) 0x05, (byte) 0x0A}),
    /**
     * Set up terminal whether in offline mode
     */
    SetOfflineMode(new byte[]{(byte) 0x05, (byte) 0x0B}),
    /**
     * system display tip information
     */
    Display(new byte[]{(byte) 0x01, (byte) 0x0B}),
    /**
     * read card without any encryption
     */
    ReadPlainCardNo(new byte[]{(byte) 0x03, (byte) 0x07}),
    /**
     * GetMac
     */
    GetMac(new byte[]{(byte) 0x02, (byte) 0x0D});

    private byte[] cmd;

    EnumCommand(byte[] cmd) {
        this.cmd = cmd;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public static EnumCommand getCommand(byte[] cmd) {
        for (EnumCommand enumCmd : EnumCommand.values()) {
            if (Arrays.equals(cmd, enumCmd.getCmd())) {
                return enumCmd;
            }
        }
        return null;
    }

}
