/*
 * Holds a fixed table of register descriptors for the HJ212_2017 protocol and uses it to validate
 * or default the address settings a caller supplies. Each public static method scans values() for
 * a constant whose Protocol and Register equal its arguments. It then clamps a length, register
 * number or bit number, checks a read/write code, or derives a default code. Out-of-range numbers
 * are replaced by a fallback value rather than rejected, while checkRwMode throws AppException
 * instead. When no constant matches, the checks pass and the input values come back unchanged.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.environment;

import com.lanrilor.snest.engine.exception.AppException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EnvironmentAddressLengthEnums {
    /**
     * Every constant shares the protocol, a MaxLength of 64, the read-only type "R" and the
     * register range 1 to 65536, so only Register tells them apart; several Register strings begin
     * with a dash.
     */
    HJ212_2017_Report("HJ212_2017", "报文",64, "R", 1, 65536),
    HJ212_2017_SystemTime("HJ212_2017", "SystemTime",64, "R", 1, 65536),
    HJ212_2017_QnRtn("HJ212_2017", "QnRtn",64, "R", 1, 65536),
    HJ212_2017_ExeRtn("HJ212_2017", "ExeRtn",64, "R", 1, 65536),
    HJ212_2017_RtdInterval("HJ212_2017", "RtdInterval",64, "R", 1, 65536),
    HJ212_2017_MinInterval("HJ212_2017", "MinInterval",64, "R", 1, 65536),
    HJ212_2017_RestartTime("HJ212_2017", "RestartTime",64, "R", 1, 65536),
    HJ212_2017_SampleTime("HJ212_2017", "SampleTime",64, "R", 1, 65536),
    HJ212_2017_Rtd("HJ212_2017", "-Rtd",64, "R", 1, 65536),
    HJ212_2017_Min("HJ212_2017", "-Min",64, "R", 1, 65536),
    HJ212_2017_Avg("HJ212_2017", "-Avg",64, "R", 1, 65536),
    HJ212_2017_Max("HJ212_2017", "-Max",64, "R", 1, 65536),
    HJ212_2017_ZsRtd("HJ212_2017", "-ZsRtd",64, "R", 1, 65536),
    HJ212_2017_ZsMin("HJ212_2017", "-ZsMin",64, "R", 1, 65536),
    HJ212_2017_ZsAvg("HJ212_2017", "-ZsAvg",64, "R", 1, 65536),
    HJ212_2017_ZsMax("HJ212_2017", "-ZsMax",64, "R", 1, 65536),
    HJ212_2017_Flag("HJ212_2017", "-Flag",64, "R", 1, 65536),
    HJ212_2017_EFlag("HJ212_2017", "EFlag",64, "R", 1, 65536),
    HJ212_2017_Cou("HJ212_2017", "-Cou",64, "R", 1, 65536),
    HJ212_2017_SBxxx_RS("HJ212_2017", "SBxxx-RS",64, "R", 1, 65536),
    HJ212_2017_SBxxx_RT("HJ212_2017", "SBxxx-RT",64, "R", 1, 65536),
    HJ212_2017_Data("HJ212_2017", "-Data",64, "R", 1, 65536),
    HJ212_2017_DayData("HJ212_2017", "-DayData",64, "R", 1, 65536),
    HJ212_2017_NightData("HJ212_2017", "NightData",64, "R", 1, 65536),
    HJ212_2017_PolId("HJ212_2017", "PolId",64, "R", 1, 65536),
    HJ212_2017_BeginTime("HJ212_2017", "BeginTime",64, "R", 1, 65536),
    HJ212_2017_EndTime("HJ212_2017", "EndTime",64, "R", 1, 65536),
    HJ212_2017_DataTime("HJ212_2017", "DataTime",64, "R", 1, 65536),
    HJ212_2017_NewPW("HJ212_2017", "NewPW",64, "R", 1, 65536),
    HJ212_2017_OverTime("HJ212_2017", "OverTime",64, "R", 1, 65536),
    HJ212_2017_ReCount("HJ212_2017", "ReCount",64, "R", 1, 65536),
    HJ212_2017_VaseNo("HJ212_2017", "VaseNo",64, "R", 1, 65536),
    HJ212_2017_CstartTime("HJ212_2017", "CstartTime",64, "R", 1, 65536),
    HJ212_2017_Ctime("HJ212_2017", "Ctime",64, "R", 1, 65536),
    HJ212_2017_Stime("HJ212_2017", "Stime",64, "R", 1, 65536),
    HJ212_2017_Info("HJ212_2017", "-Info",64, "R", 1, 65536),
    HJ212_2017_InfoId("HJ212_2017", "InfoId",64, "R", 1, 65536),
    HJ212_2017_SN("HJ212_2017", "-SN",64, "R", 1, 65536),
    ;
    private String Protocol;
    private String Register;
    private Integer MaxLength;
    private String RWType;
    private Integer MinRegNo;
    private Integer MaxRegNo;
    /**
     * Set only by the seven-argument constructor, which no constant here uses, so it is null for
     * all of them and getBitNo never caps a bit number.
     */
    private Integer MaxBitNo;

    EnvironmentAddressLengthEnums(String Protocol, String Register, Integer MaxLength, String RWType, Integer MinRegNo, Integer MaxRegNo) {
        this.Protocol = Protocol;
        this.Register = Register;
        this.MaxLength = MaxLength;
        this.RWType = RWType;
        this.MinRegNo = MinRegNo;
        this.MaxRegNo = MaxRegNo;
    }

    EnvironmentAddressLengthEnums(String Protocol, String Register, Integer MaxLength, String RWType, Integer MinRegNo, Integer MaxRegNo, Integer MaxBitNo) {
        this.Protocol = Protocol;
        this.Register = Register;
        this.MaxLength = MaxLength;
        this.RWType = RWType;
        this.MinRegNo = MinRegNo;
        this.MaxRegNo = MaxRegNo;
        this.MaxBitNo = MaxBitNo;
    }

    // Largest power of two not greater than num
    private Integer GetNPower(Integer num) {
        // Zero and negative inputs return 0 before the loop. Otherwise the loop steps down one at
        // a time, so 100 reaches 64 after 36 decrements.
        if (num <= 0) {
            return 0;
        } else {
            while (!GetFlag(num)) {
                num--;
            }
            return num;
        }
    }

    // Whether num is a power of two
    private Boolean GetFlag(Integer num) {
        if (num < 1) {
            return false;
        } else {
            // Subtraction binds tighter than &, so this is num & (num - 1), which clears the
            // lowest set bit and is zero only when exactly one bit was set, e.g. 64 & 63 == 0 but
            // 96 & 95 == 64.
            return (num & num - 1) == 0;
        }
    }

    private Map<String, Integer> getDataTypeLengthMap() {
        // A new map is built on each call. Codes "4" and "0" are answered before this map is read,
        // and a code with no entry, such as "5", yields null, so callers must pass one of these
        // keys when a constant matches.
        Map result = new HashMap();
        result.put("0", 1);
        result.put("1", 8);
        result.put("2", 8);
        result.put("3", 8);
        result.put("4", 16);
        result.put("6", 1);
        result.put("7", 1);
        result.put("8", 2);
        result.put("9", 2);
        result.put("10", 4);
        result.put("11", 4);
        result.put("12", 4);
        result.put("13", 8);
        result.put("14", 16);
        return result;
    }

    public static Boolean isEnvironment(String Protocol) {
        for (EnvironmentAddressLengthEnums item : values()) {
            // Comparison is made on the constant's string, so a null Protocol simply gives false.
            if (item.Protocol.equals(Protocol)) {
                return true;
            }
        }
        return false;
    }

    public static Integer getMaxLength(String Protocol, String Register, String AddressDataType, Integer currMaxLength) {
        // A missing current length defaults to 1 before any lookup is made.
        if (currMaxLength == null) {
            return 1;
        }
        for (EnvironmentAddressLengthEnums item : values()) {
            if (item.Protocol.equals(Protocol) && item.Register.equals(Register)) {
                Integer maxLength = item.getMaxLengthByDataType(AddressDataType);
                if (maxLength == null) {
                    return currMaxLength;
                } else if (currMaxLength > maxLength) {
                    return 1;
                }
            }
        }
        return currMaxLength;
    }

    public static Integer getRegNo(String Protocol, String Register, Integer RegNo) {
        if (RegNo == null) {
            return 0;
        }
        for (EnvironmentAddressLengthEnums item : values()) {
            if (item.Protocol.equals(Protocol) && item.Register.equals(Register)) {
                // The lower bound is consulted only when no upper bound is set; every constant
                // here has MaxRegNo 65536, so 70000 becomes 1 while 0 is returned unchanged.
                if (item.MaxRegNo != null) {
                    if (RegNo > item.MaxRegNo) {
                        return 1;
                    }
                } else if (item.MinRegNo != null) {
                    if (RegNo < item.MinRegNo) {
                        return 1;
                    }
                }
            }
        }
        return RegNo;
    }

    public static Integer getBitNo(String Protocol, String Register, Integer BitNo) {
        if (BitNo == null) {
            return 0;
        }
        for (EnvironmentAddressLengthEnums item : values()) {
            if (item.Protocol.equals(Protocol) && item.Register.equals(Register)) {
                if (item.MaxBitNo != null) {
                    // The out-of-range fallback here is 0, unlike the 1 used by getRegNo and
                    // getMaxLength.
                    if (BitNo > item.MaxBitNo) {
                        return 0;
                    }
                }
            }
        }
        return BitNo;
    }

    public static void checkRwMode(String Protocol, String Register, String currRwType) {
        if (currRwType == null) {
            return;
        }
        // This first gate rejects any code outside "0", "1" and "2" whether or not a constant
        // matches, and the message shows the raw code because it has no name.
        List<String> allRwModeList = Arrays.asList("0", "1", "2");
        if (!allRwModeList.contains(currRwType)) {
            throw new AppException("暂不支持读写类型【" + currRwType + "】");
        }
        String rwTypeName = getRwTypeName(currRwType);
        for (EnvironmentAddressLengthEnums item : values()) {
            if (item.Protocol.equals(Protocol) && item.Register.equals(Register)) {
                if (item.RWType.equals("RW")) {
                    List<String> rwModeList = Arrays.asList("0", "1", "2");
                    if (!rwModeList.contains(currRwType)) {
                        throw new AppException("暂不支持读写类型【" + rwTypeName + "】");
                    }
                } else if (item.RWType.equals("R")) {
                    // A read-only register accepts only "1"; passing "0" throws with the name
                    // "ReadWrite" in the message.
                    if (!"1".equals(currRwType)) {
                        throw new AppException("该协议，该寄存器暂不支持该读写类型【" + rwTypeName + "】,仅支持【ReadOnly】");
                    }
                } else if (item.RWType.equals("W")) {
                    if (!"2".equals(currRwType)) {
                        throw new AppException("该协议，该寄存器暂不支持该读写类型【" + rwTypeName + "】, 仅支持【WriteOnly");
                    }
                }
            }
        }
    }

    /**
     * Returns the code that checkRwMode accepts for the matching constant, which is "1" for every
     * constant here, and null when nothing matches.
     */
    public static String getDefaultRwType(String Protocol, String Register) {
        for (EnvironmentAddressLengthEnums item : values()) {
            if (item.Protocol.equals(Protocol) && item.Register.equals(Register)) {
                if (item.RWType.equals("RW")) {
                    return "0";
                } else if (item.RWType.equals("R")) {
                    return "1";
                } else if (item.RWType.equals("W")) {
                    return "2";
                }
            }
        }
        return null;
    }

    private static String getRwTypeName(String rwType) {
        if ("0".equals(rwType)) {
            return "ReadWrite";
        }
        if ("1".equals(rwType)) {
            return "ReadOnly";
        }
        if ("2".equals(rwType)) {
            return "WriteOnly";
        }
        // Unknown codes pass through unchanged, though checkRwMode validates the code before
        // calling this.
        return rwType;
    }

    private Integer getMaxLengthByDataType(String AddressDataType) {
        // Types "4" and "0" get fixed caps of 128 and 1 regardless of MaxLength.
        if (AddressDataType.equals("4")) {
            return 128;
        }
        if (AddressDataType.equals("0")) {
            return 1;
        }
        Integer maxLength = null;
        if (MaxLength != null) {
            // The configured length is rounded down to a power of two, so 64 stays 64 and 100
            // would become 64.
            maxLength = GetNPower(MaxLength);
        } else {
            maxLength = 4;
        }
        Map<String, Integer> dataTypeLengthMap = getDataTypeLengthMap();
        // Above 8 the cap is the smaller of maxLength and eight times the map value. With
        // maxLength 64, type "8" gives min(64, 16) = 16, type "10" gives 32, and type "14" gives
        // 128, so it stays 64.
        if (maxLength > 8) {
            if ((dataTypeLengthMap.get(AddressDataType) * 8) < maxLength) {
                maxLength = dataTypeLengthMap.get(AddressDataType) * 8;
            }
        } else {
            // At 8 or below, the map value is scaled by maxLength / 8 and results up to 1 become
            // 1. With the default 4, type "8" gives 4 / 8 * 2 = 1.0, so the cap is 1, while type
            // "10" gives 2.0, so the cap is 2.
            Double tmp = 1.0 * maxLength / 8 * dataTypeLengthMap.get(AddressDataType);
            if (tmp <= 1) {
                maxLength = 1;
            } else {
                maxLength = tmp.intValue();
            }
        }
        return maxLength;
    }
}
