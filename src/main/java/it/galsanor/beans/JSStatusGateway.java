/*
 * Holds a gateway status reply as Gson fills it from JSON keys such as "PRJ" and "UUID1", with
 * plain getters and setters for each raw value. Every field is a boxed type, so a key missing from
 * the JSON leaves its field null rather than zero. Three boolean helpers read an Integer flag as
 * true only when it equals 1. getUuidAsHex joins the six UUID parts into one dash-separated hex
 * string.
 */
package it.galsanor.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Bean Class which represent JSON response from Gateway while requesting a status
 *
 */
public class JSStatusGateway {

    /**
     * Each annotation string must match the JSON key exactly. The Java field name can change
     * freely, but editing the string stops Gson from filling that field.
     */
    @SerializedName("PRJ")
    private String projectCode;
    @SerializedName("VAR")
    private Integer projectVar;
    @SerializedName("REV")
    private Integer projectRev;
    @SerializedName("MAP")
    private Integer verDescriptorsHACCP;
    @SerializedName("MADR")
    private Integer modbusAddress;
    @SerializedName("VPC")
    private Integer verProtComp;
    @SerializedName("IDDE")
    private Integer hrDescrAddress;
    @SerializedName("NDE")
    private Integer nrNumber;
    @SerializedName("PWL")
    private Integer passwordLevel;
    @SerializedName("HACCP")
    private Integer haccpEnabled;
    @SerializedName("RSTA")
    private Integer haccpRecordingEnabled;
    @SerializedName("RTC")
    private Integer rtcEnabled;
    /**
     * This is an Integer, not a text name. canEditNameGateway reads it as a flag.
     */
    @SerializedName("NAME")
    private Integer nameGateway;
    @SerializedName("ELINK")
    private Integer alarmDeviceComunication;
    @SerializedName("EVPC")
    private Integer alarmVerProtComp;
    @SerializedName("EMAP")
    private Integer alarmDescriptorsHACCP;
    @SerializedName("EHACCP")
    private Integer alarmHACCP;
    @SerializedName("ERTC")
    private Integer alarmRTC;
    @SerializedName("EPRX")
    private Integer eprx;
    /**
     * getUuidAsHex reads the six uuid fields in order 1 to 6, so their numbering fixes the order
     * of parts in its output.
     */
    @SerializedName("UUID1")
    private Integer uuid1;
    @SerializedName("UUID2")
    private Integer uuid2;
    @SerializedName("UUID3")
    private Integer uuid3;
    @SerializedName("UUID4")
    private Integer uuid4;
    @SerializedName("UUID5")
    private Integer uuid5;
    @SerializedName("UUID6")
    private Integer uuid6;

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public Integer getProjectVar() {
        return projectVar;
    }

    public void setProjectVar(Integer projectVar) {
        this.projectVar = projectVar;
    }

    public Integer getProjectRev() {
        return projectRev;
    }

    public void setProjectRev(Integer projectRev) {
        this.projectRev = projectRev;
    }

    public Integer getVerDescriptorsHACCP() {
        return verDescriptorsHACCP;
    }

    public void setVerDescriptorsHACCP(Integer verDescriptorsHACCP) {
        this.verDescriptorsHACCP = verDescriptorsHACCP;
    }

    public Integer getModbusAddress() {
        return modbusAddress;
    }

    public void setModbusAddress(Integer modbusAddress) {
        this.modbusAddress = modbusAddress;
    }

    public Integer getVerProtComp() {
        return verProtComp;
    }

    public void setVerProtComp(Integer verProtComp) {
        this.verProtComp = verProtComp;
    }

    public Integer getHrDescrAddress() {
        return hrDescrAddress;
    }

    public void setHrDescrAddress(Integer hrDescrAddress) {
        this.hrDescrAddress = hrDescrAddress;
    }

    public Integer getNrNumber() {
        return nrNumber;
    }

    public void setNrNumber(Integer nrNumber) {
        this.nrNumber = nrNumber;
    }

    public Integer getPasswordLevel() {
        return passwordLevel;
    }

    public void setPasswordLevel(Integer passwordLevel) {
        this.passwordLevel = passwordLevel;
    }

    public Integer getHaccpEnabled() {
        return haccpEnabled;
    }

    public void setHaccpEnabled(Integer haccpEnabled) {
        this.haccpEnabled = haccpEnabled;
    }

    /**
     * The null test comes first, so intValue never unboxes null. A null, 0 or any value other than
     * 1 (for example 2) gives false.
     */
    public boolean isHaccpEnabled() {
        return (haccpEnabled != null && haccpEnabled.intValue() == 1) ? true : false;
    }

    public Integer getHaccpRecordingEnabled() {
        return haccpRecordingEnabled;
    }

    public void setHaccpRecordingEnabled(Integer haccpRecordingEnabled) {
        this.haccpRecordingEnabled = haccpRecordingEnabled;
    }

    public Integer getRtcEnabled() {
        return rtcEnabled;
    }

    public void setRtcEnabled(Integer rtcEnabled) {
        this.rtcEnabled = rtcEnabled;
    }

    public Integer getNameGateway() {
        return nameGateway;
    }

    public void setNameGateway(Integer nameGateway) {
        this.nameGateway = nameGateway;
    }

    /**
     * Follows the same rule as isHaccpEnabled: true only for a non-null nameGateway equal to 1.
     */
    public boolean canEditNameGateway() {
        return (nameGateway != null && nameGateway.intValue() == 1) ? true : false;
    }

    public Integer getAlarmDeviceComunication() {
        return alarmDeviceComunication;
    }

    public void setAlarmDeviceComunication(Integer alarmDeviceComunication) {
        this.alarmDeviceComunication = alarmDeviceComunication;
    }

    public Integer getAlarmVerProtComp() {
        return alarmVerProtComp;
    }

    public void setAlarmVerProtComp(Integer alarmVerProtComp) {
        this.alarmVerProtComp = alarmVerProtComp;
    }

    public Integer getAlarmDescriptorsHACCP() {
        return alarmDescriptorsHACCP;
    }

    public void setAlarmDescriptorsHACCP(Integer alarmDescriptorsHACCP) {
        this.alarmDescriptorsHACCP = alarmDescriptorsHACCP;
    }

    public Integer getAlarmRTC() {
        return alarmRTC;
    }

    public void setAlarmRTC(Integer alarmRTC) {
        this.alarmRTC = alarmRTC;
    }

    /**
     * True only when alarmRTC is non-null and equal to 1; a null alarmRTC, for example a missing
     * "ERTC" key, reads as false.
     */
    public boolean isAlarmRTCOn() {
        return (alarmRTC != null && alarmRTC.intValue() == 1) ? true : false;
    }

    public Integer getEprx() {
        return eprx;
    }

    public void setEprx(Integer eprx) {
        this.eprx = eprx;
    }

    public Integer getUuid1() {
        return uuid1;
    }

    public void setUuid1(Integer uuid1) {
        this.uuid1 = uuid1;
    }

    public Integer getUuid2() {
        return uuid2;
    }

    public void setUuid2(Integer uuid2) {
        this.uuid2 = uuid2;
    }

    public Integer getUuid3() {
        return uuid3;
    }

    public void setUuid3(Integer uuid3) {
        this.uuid3 = uuid3;
    }

    public Integer getUuid4() {
        return uuid4;
    }

    public void setUuid4(Integer uuid4) {
        this.uuid4 = uuid4;
    }

    public Integer getUuid5() {
        return uuid5;
    }

    public void setUuid5(Integer uuid5) {
        this.uuid5 = uuid5;
    }

    public Integer getUuid6() {
        return uuid6;
    }

    public void setUuid6(Integer uuid6) {
        this.uuid6 = uuid6;
    }

    /*
    Returns an hex representation of UUID elements returned from gateway
     */
    public String getUuidAsHex() {
        // Each kept part is appended with a trailing "-", and the last dash is removed after the
        // loop.
        StringBuffer toReturn = new StringBuffer();
        // The array order sets the order of the parts in the output.
        Integer[] uuidRange = new Integer[]{getUuid1(), getUuid2(), getUuid3(), getUuid4(), getUuid5(), getUuid6()};
        // While this is true, leading zero parts are dropped. The first non-zero part clears it,
        // and later zeros are kept. Example: parts 0, 0, 26, 0, 255, 1 give "1a-0-ff-1".
        boolean escapeZero = true;
        for (Integer uuid : uuidRange) {
            // A null part is skipped wherever it appears and does not clear escapeZero.
            if (uuid != null) {
                if (uuid != 0 || !escapeZero) {
                    escapeZero = false;
                    // No zero padding is added, so 10 becomes "a" and 4096 becomes "1000". A
                    // negative part is printed as its 32-bit two's complement, so -1 becomes
                    // "ffffffff".
                    toReturn.append(Integer.toHexString(uuid));
                    toReturn.append("-");
                }
            }
        }
        // If every part is null or zero, nothing was appended and the result is an empty string.
        // This check avoids calling deleteCharAt(-1), which would throw.
        if (toReturn.length() > 0) {
            toReturn.deleteCharAt(toReturn.length() - 1);
        }
        return toReturn.toString();
    }

    public Integer getAlarmHACCP() {
        return alarmHACCP;
    }

    public void setAlarmHACCP(Integer alarmHACCP) {
        this.alarmHACCP = alarmHACCP;
    }
}
