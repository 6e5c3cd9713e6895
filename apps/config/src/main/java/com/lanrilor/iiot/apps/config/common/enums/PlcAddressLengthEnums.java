/*
 * Holds a fixed table of PLC address rules, one constant per protocol and register pair. Each
 * constant carries a length basis, access letters, an optional register number range and an
 * optional highest bit number. The static methods scan every constant for entries whose protocol
 * and register strings equal the inputs, then use them to vet address settings. getMaxLength,
 * getRegNo and getBitNo return the input when it fits and a fallback (1, 1 or 0) when it does not,
 * checkRwMode throws AppException on a disallowed read/write code, and getDefaultRwType supplies a
 * register's code. Read/write codes are the strings "0", "1" and "2", and a protocol or register
 * with no matching constant passes every check unchanged.
 */
package com.lanrilor.iiot.apps.config.common.enums;

import com.lanrilor.snest.engine.exception.AppException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PlcAddressLengthEnums {

    //FX0N
    FX0N_X("FX0N","X",1,"R",null,177),
    /**
     * Six-argument entries give protocol, register, length basis, access letters, minimum and
     * maximum register number, and leave the highest bit number null, so getBitNo does no bit
     * check for them.
     */
    FX0N_Y("FX0N","Y",1,"RW",null,177),
    FX0N_M("FX0N","M",1,"RW",null,8511),
    FX0N_S("FX0N","S",1,"RW",null,129),
    FX0N_T("FX0N","T",1,"R",null,63),
    FX0N_C("FX0N","C",1,"R",null,31),
    /**
     * Length basis 4 with data type "10" (map value 4) gives 4 / 8 * 4 = 2 as the longest length
     * getMaxLength lets through for FX0N D.
     */
    FX0N_D("FX0N","D",4,"RW",null,300),
    FX0N_D_Bit("FX0N","D_Bit",1,"R",null,7999),
    FX0N_TC("FX0N","TC",4,"RW",null,256),
    FX0N_CC("FX0N","CC",4,"RW",null,256),

    //FX1N
    FX1N_X("FX1N","X",1,"R",null,177),
    FX1N_Y("FX1N","Y",1,"RW",null,177),
    FX1N_M("FX1N","M",1,"RW",null,8511),
    /**
     * A null length basis makes getMaxLengthByDataType fall back to 4, so this register is sized
     * as if its basis were 4.
     */
    FX1N_S("FX1N","S",null,"RW",null,999),
    FX1N_T("FX1N","T",1,"R",null,245),
    FX1N_C("FX1N","C",1,"R",null,135),
    FX1N_D("FX1N","D",4,"RW",null,65535),
    FX1N_D_Bit("FX1N","D_Bit",1,"R",null,7999),
    FX1N_TC("FX1N","TC",4,"RW",null,245),
    FX1N_CC("FX1N","CC",4,"RW",null,245),

    //FX1S
    FX1S_X("FX1S","X",1,"R",null,177),
    FX1S_Y("FX1S","Y",1,"RW",null,177),
    FX1S_M("FX1S","M",1,"RW",null,8511),
    FX1S_S("FX1S","S",null,"RW",null,999),
    FX1S_T("FX1S","T",1,"R",null,245),
    FX1S_C("FX1S","C",1,"R",null,135),
    FX1S_D("FX1S","D",4,"RW",null,65535),
    FX1S_D_Bit("FX1S","D_Bit",1,"R",null,7999),
    FX1S_TC("FX1S","TC",4,"RW",null,245),
    FX1S_CC("FX1S","CC",4,"RW",null,245),

    //FX2N
    FX2N_X("FX2N","X",1,"R",null,377),
    FX2N_Y("FX2N","Y",1,"RW",null,377),
    FX2N_M("FX2N","M",1,"RW",null,8511),
    /**
     * Length basis 1 with data type "8" (map value 2) gives 1 / 8 * 2 = 0.25, which is at most 1,
     * so the allowed length is 1.
     */
    FX2N_S("FX2N","S",1,"RW",null,999),
    FX2N_T("FX2N","T",1,"R",null,255),
    FX2N_C("FX2N","C",1,"R",null,199),
    FX2N_D("FX2N","D",4,"RW",null,8511),
    FX2N_D_Bit("FX2N","D_Bit",1,"R",null,7999),
    FX2N_TC("FX2N","TC",4,"RW",null,255),
    FX2N_TC_Bit("FX2N","TC_Bit",1,"R",null,255),
    FX2N_CC("FX2N","CC",4,"RW",null,199),
    FX2N_CC_Bit("FX2N","CC_Bit",1,"R",null,15),

    //FX3G
    FX3G_X("FX3G","X",1,"R",null,377,0),
    /**
     * Seven-argument entries also set the highest bit number; with 0, getBitNo keeps a bit number
     * of 0 or less and turns any larger one into 0.
     */
    FX3G_Y("FX3G","Y",1,"RW",null,377,0),
    FX3G_M("FX3G","M",1,"RW",null,8511,0),
    FX3G_S("FX3G","S",1,"RW",null,4095,0),
    FX3G_T("FX3G","T",1,"R",null,319,0),
    FX3G_C("FX3G","C",1,"R",null,199,0),
    FX3G_D("FX3G","D",4,"RW",null,7999,0),
    /**
     * Bit variants carry 15 as the highest bit number, so getBitNo keeps 15 and turns 16 or more
     * into 0.
     */
    FX3G_D_Bit("FX3G","D_Bit",1,"R",null,7999,15),
    FX3G_TC("FX3G","TC",4,"RW",null,255,0),
    FX3G_TC_Bit("FX3G","TC_Bit",1,"R",null,255,15),
    FX3G_CC("FX3G","CC",4,"RW",null,199,0),
    FX3G_CC_Bit("FX3G","CC_Bit",1,"R",null,15,15),
    /**
     * A CCL entry with a lower register bound: getRegNo returns 1 for 199 and for 256 and returns
     * 200 to 255 unchanged.
     */
    FX3G_CCL("FX3G","CCL",2,"RW",200,255,0),

    //FX3U
    FX3U_X("FX3U","X",1,"R",null,377,0),
    FX3U_Y("FX3U","Y",1,"RW",null,377,0),
    FX3U_M("FX3U","M",1,"RW",null,8511,0),
    FX3U_S("FX3U","S",1,"RW",null,4095,0),
    FX3U_T("FX3U","T",1,"R",null,319,0),
    FX3U_C("FX3U","C",1,"R",null,199,0),
    FX3U_D("FX3U","D",4,"RW",null,7999,0),
    FX3U_D_Bit("FX3U","D_Bit",1,"R",null,7999,15),
    /**
     * Register numbers are compared as plain integers, so 32768 or more makes getRegNo return 1
     * for FX3U R.
     */
    FX3U_R("FX3U","R",4,"RW",null,32767,0),
    FX3U_R_Bit("FX3U","R_Bit",1,"R",null,32767,15),
    FX3U_TC("FX3U","TC",4,"RW",null,255,0),
    FX3U_TC_Bit("FX3U","TC_Bit",1,"R",null,32767,15),
    FX3U_CC("FX3U","CC",4,"RW",null,199,0),
    FX3U_CC_Bit("FX3U","CC_Bit",1,"R",null,32767,15),
    FX3U_CCL("FX3U","CCL",2,"RW",200,255,0),

    //SLMP
    SLMP_X("SLMP","X",1,"R",null,null,0),
    /**
     * Null minimum and maximum register numbers skip both bounds in getRegNo, so any register
     * number comes back as given for such entries.
     */
    SLMP_Y("SLMP","Y",1,"RW",null,null,0),
    SLMP_M("SLMP","M",1,"RW",null,null,0),
    SLMP_L("SLMP","L",1,"RW",null,null,0),
    SLMP_SM("SLMP","SM",1,"RW",null,null,0),
    SLMP_SD("SLMP","SD",4,"RW",null,null,0),
    SLMP_SD_Bit("SLMP","SD_Bit",1,"R",null,null,15),
    SLMP_F("SLMP","F",1,"RW",null,null,0),
    SLMP_V("SLMP","V",1,"RW",null,null,0),
    SLMP_B("SLMP","B",1,"RW",null,null,0),
    SLMP_D("SLMP","D",4,"RW",null,null,0),
    SLMP_D_Bit("SLMP","D_Bit",1,"R",null,null,15),
    SLMP_W("SLMP","W",4,"RW",null,null,0),
    SLMP_W_Bit("SLMP","W_Bit",1,"R",null,null,15),
    SLMP_TS("SLMP","TS",1,"RW",null,null,0),
    /**
     * Access letters "W": checkRwMode accepts only code "2" here and getDefaultRwType returns "2".
     */
    SLMP_TC("SLMP","TC",1,"W",null,null,15),
    SLMP_SS("SLMP","SS",1,"RW",null,null,0),
    SLMP_SC("SLMP","SC",1,"RW",null,null,0),
    SLMP_SN("SLMP","SN",4,"RW",null,null,0),
    SLMP_CS("SLMP","CS",1,"RW",null,null,0),
    SLMP_CC("SLMP","CC",4,"RW",null,null,0),
    SLMP_CN("SLMP","CN",4,"RW",null,null,0),
    SLMP_SB("SLMP","SB",1,"RW",null,null,0),
    SLMP_SW("SLMP","SW",1,"RW",null,null,0),
    SLMP_S("SLMP","S",1,"RW",null,null,0),
    SLMP_DX("SLMP","DX",1,"RW",null,null,0),
    SLMP_DY("SLMP","DY",1,"RW",null,null,0),
    /**
     * A register number of 100000001 or more makes getRegNo return 1; there is no lower bound.
     */
    SLMP_Z("SLMP","Z",1,"RW",null,100000000,0),
    SLMP_R("SLMP","R",4,"RW",null,100000000,0),
    SLMP_R_Bit("SLMP","R_Bit",1,"R",null,null,15),
    SLMP_ZR("SLMP","ZR",4,"RW",null,100000000,0),
    SLMP_ZR_Bit("SLMP","ZR_Bit",1,"R",null,null,15),

    //MC3E
    MC3E_X("MC3E","X",1,"R",null,null,0),
    MC3E_Y("MC3E","Y",1,"RW",null,null,0),
    MC3E_M("MC3E","M",1,"RW",null,null,0),
    MC3E_L("MC3E","L",1,"RW",null,null,0),
    MC3E_SM("MC3E","SM",1,"RW",null,null,0),
    MC3E_SD("MC3E","SD",4,"RW",null,null,0),
    MC3E_SD_Bit("MC3E","SD_Bit",1,"R",null,null,15),
    MC3E_F("MC3E","F",1,"RW",null,null,0),
    MC3E_V("MC3E","V",1,"RW",null,null,0),
    MC3E_B("MC3E","B",1,"RW",null,null,0),
    MC3E_D("MC3E","D",4,"RW",null,null,0),
    MC3E_D_Bit("MC3E","D_Bit",1,"R",null,null,15),
    MC3E_W("MC3E","W",4,"RW",null,null,0),
    MC3E_W_Bit("MC3E","W_Bit",1,"R",null,null,15),
    MC3E_TS("MC3E","TS",1,"RW",null,null,0),
    MC3E_TC("MC3E","TC",1,"W",null,null,15),
    MC3E_SS("MC3E","SS",1,"RW",null,null,0),
    MC3E_SC("MC3E","SC",1,"RW",null,null,0),
    MC3E_SN("MC3E","SN",4,"RW",null,null,0),
    MC3E_CS("MC3E","CS",1,"RW",null,null,0),
    MC3E_CC("MC3E","CC",4,"RW",null,null,0),
    MC3E_CN("MC3E","CN",4,"RW",null,null,0),
    MC3E_SB("MC3E","SB",1,"RW",null,null,0),
    MC3E_SW("MC3E","SW",1,"RW",null,65535,0),
    MC3E_S("MC3E","S",1,"RW",null,65535,0),
    MC3E_DX("MC3E","DX",1,"RW",null,65535,0),
    MC3E_DY("MC3E","DY",1,"RW",null,65535,0),
    MC3E_Z("MC3E","Z",1,"RW",null,100000000,0),
    MC3E_R("MC3E","R",4,"RW",null,100000000,0),
    MC3E_R_Bit("MC3E","R_Bit",1,"R",null,null,15),
    MC3E_ZR("MC3E","ZR",4,"RW",null,100000000,0),
    MC3E_ZR_Bit("MC3E","ZR_Bit",1,"R",null,null,15),

    //S7-200 PPI
    S7200PPI_I("S7200PPI","I",1,"R",null,15,7),
    S7200PPI_IB("S7200PPI","IB",1,"R",null,15,7),
    /**
     * Word entries pair a register maximum of 14 with a highest bit of 15; register 15 gives 1
     * from getRegNo, and bit 16 gives 0 from getBitNo.
     */
    S7200PPI_IW("S7200PPI","IW",1,"R",null,14,15),
    S7200PPI_ID("S7200PPI","ID",1,"R",null,12,31),
    S7200PPI_Q("S7200PPI","Q",1,"RW",null,15,7),
    S7200PPI_QB("S7200PPI","QB",1,"RW",null,15,7),
    S7200PPI_QW("S7200PPI","QW",1,"RW",null,14,15),
    S7200PPI_QD("S7200PPI","QD",1,"RW",null,12,31),
    S7200PPI_V("S7200PPI","V",1,"RW",null,10239,7),
    S7200PPI_VB("S7200PPI","VB",1,"RW",null,10239,7),
    S7200PPI_VW("S7200PPI","VW",1,"RW",null,10238,15),
    S7200PPI_VD("S7200PPI","VD",1,"RW",null,10236,31),
    S7200PPI_M("S7200PPI","M",1,"RW",null,31,7),
    S7200PPI_MB("S7200PPI","MB",1,"RW",null,31,7),
    S7200PPI_MW("S7200PPI","MW",1,"RW",null,30,15),
    S7200PPI_MD("S7200PPI","MD",1,"RW",null,28,31),
    S7200PPI_SM("S7200PPI","SM",1,"R",null,549,7),
    S7200PPI_SMB("S7200PPI","SMB",1,"R",null,549,7),
    S7200PPI_SMW("S7200PPI","SMW",1,"R",null,548,15),
    S7200PPI_SMD("S7200PPI","SMD",1,"R",null,546,31),
    S7200PPI_C("S7200PPI","C",1,"R",null,255,7),
    S7200PPI_T("S7200PPI","T",1,"R",null,255,7),

    //S7-200Smart
    S7200Smart_I("S7200Smart","I",1,"R",null,65535,7),
    /**
     * Length basis 8 stays 8 through GetNPower and is not above 8, so the ratio branch applies:
     * data type "14" (map value 16) gives 8 / 8 * 16 = 16.
     */
    S7200Smart_IB("S7200Smart","IB",8,"R",null,65535,7),
    S7200Smart_IW("S7200Smart","IW",4,"R",null,65535,15),
    S7200Smart_ID("S7200Smart","ID",4,"R",null,65535,31),
    S7200Smart_Q("S7200Smart","Q",1,"RW",null,65535,7),
    S7200Smart_QB("S7200Smart","QB",8,"RW",null,65535,7),
    S7200Smart_QW("S7200Smart","QW",4,"RW",null,65535,15),
    S7200Smart_QD("S7200Smart","QD",4,"RW",null,65535,12),
    S7200Smart_V("S7200Smart","V",1,"RW",null,65535,7),
    S7200Smart_VB("S7200Smart","VB",8,"RW",null,65535,7),
    S7200Smart_VW("S7200Smart","VW",4,"RW",null,65535,15),
    /**
     * Length basis 2 with data type "12" (map value 4) gives 2 / 8 * 4 = 1.0, which the at-most-1
     * test turns into 1.
     */
    S7200Smart_VD("S7200Smart","VD",2,"RW",null,65535,31),
    S7200Smart_M("S7200Smart","M",1,"RW",null,65535,7),
    S7200Smart_MB("S7200Smart","MB",8,"RW",null,65535,7),
    S7200Smart_MW("S7200Smart","MW",4,"RW",null,65535,15),
    S7200Smart_MD("S7200Smart","MD",2,"RW",null,65535,31),
    S7200Smart_SM("S7200Smart","SM",1,"R",null,65535,7),
    S7200Smart_SMB("S7200Smart","SMB",8,"R",null,65535,7),
    S7200Smart_SMW("S7200Smart","SMW",4,"R",null,65535,15),
    S7200Smart_SMD("S7200Smart","SMD",2,"R",null,65535,31),
    S7200Smart_C("S7200Smart","C",1,"R",null,255,7),
    S7200Smart_T("S7200Smart","T",1,"R",null,255,7),

    //S7-300
    S7300_I("S7300","I",1,"R",null,65535,7),
    S7300_IB("S7300","IB",8,"R",null,65535,0),
    S7300_IW("S7300","IW",4,"R",null,65535,0),
    S7300_ID("S7300","ID",2,"R",null,65535,0),
    S7300_Q("S7300","Q",1,"RW",null,65535,7),
    S7300_QB("S7300","QB",8,"RW",null,65535,0),
    S7300_QW("S7300","QW",4,"RW",null,65535,0),
    S7300_QD("S7300","QD",2,"RW",null,65535,0),
    S7300_DB("S7300","DB",8,"RW",null,65535,7),
    S7300_M("S7300","M",1,"RW",null,65535,7),
    S7300_MB("S7300","MB",8,"RW",null,65535,0),
    S7300_MW("S7300","MW",4,"RW",null,65535,0),
    S7300_MD("S7300","MD",2,"RW",null,65535,0),

    //S7-400
    S7400_I("S7400","I",1,"R",null,65535,7),
    S7400_IB("S7400","IB",8,"R",null,65535,0),
    S7400_IW("S7400","IW",4,"R",null,65535,0),
    S7400_ID("S7400","ID",2,"R",null,65535,0),
    S7400_Q("S7400","Q",1,"RW",null,65535,7),
    S7400_QB("S7400","QB",8,"RW",null,65535,0),
    S7400_QW("S7400","QW",4,"RW",null,65535,0),
    S7400_QD("S7400","QD",2,"RW",null,65535,0),
    S7400_DB("S7400","DB",1,"RW",null,65535,7),
    S7400_M("S7400","M",1,"RW",null,65535,7),
    S7400_MB("S7400","MB",8,"RW",null,65535,0),
    S7400_MW("S7400","MW",4,"RW",null,65535,0),
    S7400_MD("S7400","MD",2,"RW",null,65535,0),
    
    //S7-1200
    S71200_I("S71200","I",1,"R",null,65535,7),
    S71200_IB("S71200","IB",1,"R",null,65535,1),
    S71200_IW("S71200","IW",1,"R",null,65535,15),
    S71200_ID("S71200","ID",1,"R",null,65535,31),
    S71200_Q("S71200","Q",1,"RW",null,65535,7),
    S71200_QB("S71200","QB",1,"RW",null,65535,7),
    S71200_QW("S71200","QW",1,"RW",null,65535,15),
    S71200_QD("S71200","QD",1,"RW",null,65535,12),
    S71200_DB("S71200","DB",8,"RW",null,65535,7),
    S71200_M("S71200","M",1,"RW",null,65535,7),
    S71200_MB("S71200","MB",1,"RW",null,65535,7),
    S71200_MW("S71200","MW",1,"RW",null,65535,15),
    S71200_MD("S71200","MD",1,"RW",null,65535,31),
    
    //S7-1500
    S71500_I("S71500","I",1,"R",null,65535,7),
    S71500_IB("S71500","IB",1,"R",null,65535,1),
    S71500_IW("S71500","IW",1,"R",null,65535,15),
    S71500_ID("S71500","ID",1,"R",null,65535,31),
    S71500_Q("S71500","Q",1,"RW",null,65535,7),
    S71500_QB("S71500","QB",1,"RW",null,65535,7),
    S71500_QW("S71500","QW",1,"RW",null,65535,15),
    S71500_QD("S71500","QD",1,"RW",null,65535,12),
    S71500_DB("S71500","DB",8,"RW",null,65535,7),
    S71500_M("S71500","M",1,"RW",null,65535,7),
    S71500_MB("S71500","MB",1,"RW",null,65535,7),
    S71500_MW("S71500","MW",1,"RW",null,65535,15),
    S71500_MD("S71500","MD",1,"RW",null,65535,31),

    // KV5000
    KV5000_FM("KV5000","FM",4,"RW",null,100000),
    /**
     * Built with the six-argument constructor, so no highest bit number is set and getBitNo
     * returns any bit number unchanged.
     */
    KV5000_ZF("KV5000","ZF",4,"RW",null,100000),
    /**
     * An upper bound of 99999915 with no lower bound; 99999916 makes getRegNo return 1.
     */
    KV5000_R("KV5000","R",1,"RW",null,99999915,0),
    KV5000_B("KV5000","B",1,"RW",null,100000,0),
    KV5000_MR("KV5000","MR",1,"RW",null,99999915,0),
    KV5000_LR("KV5000","LR",1,"RW",null,99999915,0),
    KV5000_CR("KV5000","CR",1,"RW",null,99999915,0),
    KV5000_TC("KV5000","TC",4,"R",null,511,0),
    KV5000_CC("KV5000","CC",4,"R",null,10000,0),
    KV5000_DM("KV5000","DM",4,"RW",null,1000000),
    KV5000_DM_Bit("KV5000","DM_Bit",1,"R",null,1000000,15),
    KV5000_EM("KV5000","EM",4,"RW",null,100000),
    KV5000_W("KV5000","W",4,"RW",null,1000000),
    KV5000_TM("KV5000","TM",4,"RW",null,1000000),
    KV5000_CM("KV5000","CM",4,"RW",null,10000000),

    //FinsTCP
    FinsTCP_CIO("FinsTCP","CIO",1,"RW",null,65535,15),
    FinsTCP_W("FinsTCP","W",1,"RW",null,65535,15),
    /**
     * Length basis 4 with access letters "R": checkRwMode rejects codes "0" and "2" for this
     * register.
     */
    FinsTCP_D_Bit("FinsTCP","D_Bit",4,"R",null,65535,15),
    FinsTCP_D("FinsTCP","D",4,"RW",null,65535,0),
    FinsTCP_H("FinsTCP","H",1,"RW",null,65535,15),
    FinsTCP_HW("FinsTCP","HW",1,"RW",null,65535,0),
    FinsTCP_T("FinsTCP","T",1,"RW",null,255,15),
    FinsTCP_C("FinsTCP","C",1,"RW",null,255,15),
    FinsTCP_A("FinsTCP","A",1,"RW",null,8263,15),
    FinsTCP_E0("FinsTCP","E0",4,"RW",null,65535,15),
    FinsTCP_E1("FinsTCP","E1",4,"RW",null,65535,15),
    FinsTCP_E2("FinsTCP","E2",4,"RW",null,65535,15),
    FinsTCP_E3("FinsTCP","E3",4,"RW",null,65535,15),
    FinsTCP_E4("FinsTCP","E4",4,"RW",null,65535,15),
    FinsTCP_E5("FinsTCP","E5",4,"RW",null,65535,15),
    FinsTCP_E6("FinsTCP","E6",4,"RW",null,65535,15),
    FinsTCP_E7("FinsTCP","E7",4,"RW",null,65535,15),
    FinsTCP_E8("FinsTCP","E8",4,"RW",null,65535,15),
    FinsTCP_E9("FinsTCP","E9",4,"RW",null,65535,15),
    FinsTCP_EA("FinsTCP","EA",4,"RW",null,65535,15),
    FinsTCP_EB("FinsTCP","EB",4,"RW",null,65535,15),
    FinsTCP_EC("FinsTCP","EC",4,"RW",null,65535,15),
    FinsTCP_ED("FinsTCP","ED",4,"RW",null,65535,15),
    FinsTCP_EE("FinsTCP","EE",4,"RW",null,65535,15),
    FinsTCP_EF("FinsTCP","EF",4,"RW",null,65535,15),
    FinsTCP_E10("FinsTCP","E10",4,"RW",null,65535,15),
    FinsTCP_E11("FinsTCP","E11",4,"RW",null,65535,15),
    FinsTCP_E12("FinsTCP","E12",4,"RW",null,65535,15),
    FinsTCP_E13("FinsTCP","E13",4,"RW",null,65535,15),
    FinsTCP_E14("FinsTCP","E14",4,"RW",null,65535,15),
    FinsTCP_E15("FinsTCP","E15",4,"RW",null,65535,15),
    FinsTCP_E16("FinsTCP","E16",4,"RW",null,65535,15),
    FinsTCP_E17("FinsTCP","E17",4,"RW",null,65535,15),
    FinsTCP_E18("FinsTCP","E18",4,"RW",null,65535,15),

    //FinsSerial
    FinsSerial_CIO("FinsSerial","CIO",1,"RW",null,65535,15),
    FinsSerial_W("FinsSerial","W",1,"RW",null,65535,15),
    FinsSerial_D("FinsSerial","D",4,"RW",null,65535,15),
    FinsSerial_H("FinsSerial","H",1,"RW",null,65535,15),
    FinsSerial_HW("FinsSerial","HW",1,"RW",null,65535,15),
    FinsSerial_T("FinsSerial","T",1,"RW",null,255,15),
    FinsSerial_C("FinsSerial","C",1,"RW",null,255,15),
    FinsSerial_A("FinsSerial","A",1,"RW",null,8263,15),
    
    //OmronEthernet
    OmronEthernet_CIO("OmronEthernet","CIO",1,"RW",null,65535,15),
    OmronEthernet_W("OmronEthernet","W",1,"RW",null,65535,15),
    OmronEthernet_D("OmronEthernet","D",4,"RW",null,65535,15),
    OmronEthernet_H("OmronEthernet","H",1,"RW",null,65535,15),
    OmronEthernet_HW("OmronEthernet","HW",1,"RW",null,65535,15),
    OmronEthernet_T("OmronEthernet","T",1,"RW",null,255,15),
    OmronEthernet_C("OmronEthernet","C",1,"RW",null,255,15),
    OmronEthernet_A("OmronEthernet","A",1,"RW",null,8263,15),

    //MEWTOCOL
    MEWTOCOL_X("MEWTOCOL","X",1,"R",null,null,0),
    MEWTOCOL_Y("MEWTOCOL","Y",1,"RW",null,null,0),
    MEWTOCOL_R("MEWTOCOL","R",1,"RW",null,null,0),
    MEWTOCOL_L("MEWTOCOL","L",1,"RW",null,null,0),
    MEWTOCOL_DT("MEWTOCOL","DT",4,"RW",null,null,0),
    MEWTOCOL_DT_Bit("MEWTOCOL","DT_Bit",1,"R",null,null,15),
    MEWTOCOL_LD("MEWTOCOL","LD",4,"RW",null,null,0),
    MEWTOCOL_LD_Bit("MEWTOCOL","LD_Bit",1,"R",null,null,15),
    MEWTOCOL_SV("MEWTOCOL","SV",4,"RW",null,null,0),
    MEWTOCOL_EV("MEWTOCOL","EV",4,"RW",null,null,0),

    //Micro500
    Micro500_I("Micro500","I",1,"R",null,59915,16),
    /**
     * Highest bit number 16, so getBitNo keeps bit 16 and turns 17 into 0.
     */
    Micro500_O("Micro500","O",1,"RW",null,8191,16),
    Micro500_B("Micro500","B",1,"RW",null,59915,16),
    Micro500_N("Micro500","N",1,"RW",null,19915,0),
    Micro500_T_ACC("Micro500","T_ACC",1,"RW",null,19915,0),
    Micro500_T_PRE("Micro500","T_PRE",1,"RW",null,19915,0),
    Micro500_C_ACC("Micro500","C_ACC",1,"RW",null,19915,0),
    Micro500_C_PRE("Micro500","C_PRE",1,"RW",null,19915,0),
    Micro500_F("Micro500","F",1,"RW",null,19915,0),

    //MemobusExtension
    MemobusExtension_IB("MemobusExtension","IB",1,"R",null,null,0),
    /**
     * Null register bounds with highest bit 0: getRegNo passes every register number, while
     * getBitNo turns any bit above 0 into 0.
     */
    MemobusExtension_IW("MemobusExtension","IW",4,"R",null,null,0),
    MemobusExtension_IL("MemobusExtension","IL",2,"R",null,null,0),
    MemobusExtension_OB("MemobusExtension","OB",1,"RW",null,null,0),
    MemobusExtension_OW("MemobusExtension","OW",4,"RW",null,null,0),
    MemobusExtension_OL("MemobusExtension","OL",2,"RW",null,null,0),
    MemobusExtension_GB("MemobusExtension","GB",1,"R",null,null,0),
    MemobusExtension_GW("MemobusExtension","GW",4,"RW",null,null,0),
    MemobusExtension_GL("MemobusExtension","GL",2,"RW",null,null,0),
    MemobusExtension_SB("MemobusExtension","SB",1,"RW",null,null,0),
    MemobusExtension_SW("MemobusExtension","SW",4,"RW",null,null,0),
    MemobusExtension_SL("MemobusExtension","SL",2,"RW",null,null,0),
    MemobusExtension_MB("MemobusExtension","MB",1,"RW",null,null,0),
    MemobusExtension_MW("MemobusExtension","MW",4,"RW",null,null,0),
    MemobusExtension_ML("MemobusExtension","ML",2,"RW",null,null,0),

    //AH500
    AH500_X("AH500","X",1,"R",null,377,0),
    AH500_Y("AH500","Y",1,"RW",null,377,0),
    AH500_M("AH500","M",1,"RW",null,4095,0),
    AH500_S("AH500","S",1,"RW",null,1023,0),
    /**
     * Length basis 4 with "RW": checkRwMode accepts all three codes, and getDefaultRwType returns
     * "0".
     */
    AH500_T("AH500","T",4,"RW",null,255,0),
    AH500_C("AH500","C",4,"RW",null,254,0),
    AH500_D("AH500","D",4,"RW",null,99999,0),
    AH500_D_Bit("AH500","D_Bit",1,"R",null,99999,15),

    //DVPEH
    DVPEH_X("DVPEH","X",1,"R",null,377,0),
    DVPEH_Y("DVPEH","Y",1,"RW",null,377,0),
    DVPEH_M("DVPEH","M",1,"RW",null,4095,0),
    DVPEH_S("DVPEH","S",1,"RW",null,1023,0),
    DVPEH_T("DVPEH","T",4,"RW",null,255,0),
    DVPEH_C("DVPEH","C",4,"RW",null,254,0),
    DVPEH_D("DVPEH","D",4,"RW",null,9999,0),
    DVPEH_D_Bit("DVPEH","D_Bit",1,"R",null,9999,15),

    //DVPEH2
    DVPEH2_X("DVPEH2","X",1,"R",null,377,0),
    DVPEH2_Y("DVPEH2","Y",1,"RW",null,377,0),
    DVPEH2_M("DVPEH2","M",1,"RW",null,4095,0),
    DVPEH2_S("DVPEH2","S",1,"RW",null,1023,0),
    DVPEH2_T("DVPEH2","T",4,"RW",null,255,0),
    DVPEH2_C("DVPEH2","C",4,"RW",null,254,0),
    DVPEH2_D("DVPEH2","D",4,"RW",null,9999,0),
    DVPEH2_D_Bit("DVPEH2","D_Bit",1,"R",null,9999,15),

    //DVPEH2-L
    DVPEH2_L_X("DVPEH2-L","X",1,"R",null,377,0),
    DVPEH2_L_Y("DVPEH2-L","Y",1,"RW",null,377,0),
    DVPEH2_L_M("DVPEH2-L","M",1,"RW",null,4095,0),
    DVPEH2_L_S("DVPEH2-L","S",1,"RW",null,1023,0),
    DVPEH2_L_T("DVPEH2-L","T",4,"RW",null,255,0),
    DVPEH2_L_C("DVPEH2-L","C",4,"RW",null,254,0),
    DVPEH2_L_D("DVPEH2-L","D",4,"RW",null,9999,0),
    DVPEH2_L_D_Bit("DVPEH2-L","D_Bit",1,"R",null,9999,15),

    //DVPEH3
    DVPEH3_X("DVPEH3","X",1,"R",null,377,0),
    DVPEH3_Y("DVPEH3","Y",1,"RW",null,377,0),
    DVPEH3_M("DVPEH3","M",1,"RW",null,4095,0),
    DVPEH3_S("DVPEH3","S",1,"RW",null,1023,0),
    DVPEH3_T("DVPEH3","T",4,"RW",null,255,0),
    DVPEH3_C("DVPEH3","C",4,"RW",null,254,0),
    DVPEH3_D("DVPEH3","D",4,"RW",null,9999,0),
    DVPEH3_D_Bit("DVPEH3","D_Bit",1,"R",null,9999,15),

    //DVPES2
    DVPES2_X("DVPES2","X",1,"R",null,377,0),
    DVPES2_Y("DVPES2","Y",1,"RW",null,377,0),
    DVPES2_M("DVPES2","M",1,"RW",null,4095,0),
    DVPES2_S("DVPES2","S",1,"RW",null,1023,0),
    DVPES2_T("DVPES2","T",4,"RW",null,255,0),
    DVPES2_C("DVPES2","C",4,"RW",null,254,0),
    DVPES2_D("DVPES2","D",4,"RW",null,9999,0),
    DVPES2_D_Bit("DVPES2","D_Bit",1,"R",null,9999,15),

    //DVPES2-E
    DVPES2_E_X("DVPES2-E","X",1,"R",null,377,0),
    DVPES2_E_Y("DVPES2-E","Y",1,"RW",null,377,0),
    DVPES2_E_M("DVPES2-E","M",1,"RW",null,4095,0),
    DVPES2_E_S("DVPES2-E","S",1,"RW",null,1023,0),
    DVPES2_E_T("DVPES2-E","T",4,"RW",null,255,0),
    DVPES2_E_C("DVPES2-E","C",4,"RW",null,254,0),
    DVPES2_E_D("DVPES2-E","D",4,"RW",null,9999,0),
    DVPES2_E_D_Bit("DVPES2-E","D_Bit",1,"R",null,9999,15),

    //DVPES/EC
    DVPES_EC_X("DVPES/EC","X",1,"R",null,377,0),
    DVPES_EC_Y("DVPES/EC","Y",1,"RW",null,377,0),
    DVPES_EC_M("DVPES/EC","M",1,"RW",null,4095,0),
    DVPES_EC_S("DVPES/EC","S",1,"RW",null,1023,0),
    DVPES_EC_T("DVPES/EC","T",4,"RW",null,255,0),
    DVPES_EC_C("DVPES/EC","C",4,"RW",null,254,0),
    DVPES_EC_D("DVPES/EC","D",4,"RW",null,9999,0),
    DVPES_EC_D_Bit("DVPES/EC","D_Bit",1,"R",null,9999,15),

    //DVPEX
    DVPEX_X("DVPEX","X",1,"R",null,377,0),
    DVPEX_Y("DVPEX","Y",1,"RW",null,377,0),
    DVPEX_M("DVPEX","M",1,"RW",null,4095,0),
    DVPEX_S("DVPEX","S",1,"RW",null,1023,0),
    DVPEX_T("DVPEX","T",4,"RW",null,255,0),
    DVPEX_C("DVPEX","C",4,"RW",null,254,0),
    DVPEX_D("DVPEX","D",4,"RW",null,9999,0),
    DVPEX_D_Bit("DVPEX","D_Bit",1,"R",null,9999,15),

    //DVPEX2
    DVPEX2_X("DVPEX2","X",1,"R",null,377,0),
    DVPEX2_Y("DVPEX2","Y",1,"RW",null,377,0),
    DVPEX2_M("DVPEX2","M",1,"RW",null,4095,0),
    DVPEX2_S("DVPEX2","S",1,"RW",null,1023,0),
    DVPEX2_T("DVPEX2","T",4,"RW",null,255,0),
    DVPEX2_C("DVPEX2","C",4,"RW",null,254,0),
    DVPEX2_D("DVPEX2","D",4,"RW",null,9999,0),
    DVPEX2_D_Bit("DVPEX2","D_Bit",1,"R",null,9999,15),

    //DVPMC
    DVPMC_X("DVPMC","X",1,"R",null,377,0),
    DVPMC_Y("DVPMC","Y",1,"RW",null,377,0),
    DVPMC_M("DVPMC","M",1,"RW",null,4095,0),
    DVPMC_S("DVPMC","S",1,"RW",null,1023,0),
    DVPMC_T("DVPMC","T",4,"RW",null,255,0),
    DVPMC_C("DVPMC","C",4,"RW",null,254,0),
    DVPMC_D("DVPMC","D",4,"RW",null,9999,0),
    DVPMC_D_Bit("DVPMC","D_Bit",1,"R",null,9999,15),

    //DVPSA
    DVPSA_X("DVPSA","X",1,"R",null,377,0),
    DVPSA_Y("DVPSA","Y",1,"RW",null,377,0),
    DVPSA_M("DVPSA","M",1,"RW",null,4095,0),
    DVPSA_S("DVPSA","S",1,"RW",null,1023,0),
    DVPSA_T("DVPSA","T",4,"RW",null,255,0),
    DVPSA_C("DVPSA","C",4,"RW",null,254,0),
    DVPSA_D("DVPSA","D",4,"RW",null,9999,0),
    DVPSA_D_Bit("DVPSA","D_Bit",1,"R",null,9999,15),

    //DVPSA2
    DVPSA2_X("DVPSA2","X",1,"R",null,377,0),
    DVPSA2_Y("DVPSA2","Y",1,"RW",null,377,0),
    DVPSA2_M("DVPSA2","M",1,"RW",null,4095,0),
    DVPSA2_S("DVPSA2","S",1,"RW",null,1023,0),
    DVPSA2_T("DVPSA2","T",4,"RW",null,255,0),
    DVPSA2_C("DVPSA2","C",4,"RW",null,254,0),
    DVPSA2_D("DVPSA2","D",4,"RW",null,9999,0),
    DVPSA2_D_Bit("DVPSA2","D_Bit",1,"R",null,9999,15),

    //DVPSC
    DVPSC_X("DVPSC","X",1,"R",null,377,0),
    DVPSC_Y("DVPSC","Y",1,"RW",null,377,0),
    DVPSC_M("DVPSC","M",1,"RW",null,4095,0),
    DVPSC_S("DVPSC","S",1,"RW",null,1023,0),
    DVPSC_T("DVPSC","T",4,"RW",null,255,0),
    DVPSC_C("DVPSC","C",4,"RW",null,254,0),
    DVPSC_D("DVPSC","D",4,"RW",null,9999,0),
    DVPSC_D_Bit("DVPSC","D_Bit",1,"R",null,9999,15),

    //DVPSE
    DVPSE_X("DVPSE","X",1,"R",null,377,0),
    DVPSE_Y("DVPSE","Y",1,"RW",null,377,0),
    DVPSE_M("DVPSE","M",1,"RW",null,4095,0),
    DVPSE_S("DVPSE","S",1,"RW",null,1023,0),
    DVPSE_T("DVPSE","T",4,"RW",null,255,0),
    DVPSE_C("DVPSE","C",4,"RW",null,254,0),
    DVPSE_D("DVPSE","D",4,"RW",null,9999,0),
    DVPSE_D_Bit("DVPSE","D_Bit",1,"R",null,9999,15),

    //DVPSS
    DVPSS_X("DVPSS","X",1,"R",null,377,0),
    DVPSS_Y("DVPSS","Y",1,"RW",null,377,0),
    DVPSS_M("DVPSS","M",1,"RW",null,4095,0),
    DVPSS_S("DVPSS","S",1,"RW",null,1023,0),
    DVPSS_T("DVPSS","T",4,"RW",null,255,0),
    DVPSS_C("DVPSS","C",4,"RW",null,254,0),
    DVPSS_D("DVPSS","D",4,"RW",null,9999,0),
    DVPSS_D_Bit("DVPSS","D_Bit",1,"R",null,9999,15),

    //DVPSS2
    DVPSS2_X("DVPSS2","X",1,"R",null,377,0),
    DVPSS2_Y("DVPSS2","Y",1,"RW",null,377,0),
    DVPSS2_M("DVPSS2","M",1,"RW",null,4095,0),
    DVPSS2_S("DVPSS2","S",1,"RW",null,1023,0),
    DVPSS2_T("DVPSS2","T",4,"RW",null,255,0),
    DVPSS2_C("DVPSS2","C",4,"RW",null,254,0),
    DVPSS2_D("DVPSS2","D",4,"RW",null,9999,0),
    DVPSS2_D_Bit("DVPSS2","D_Bit",1,"R",null,9999,15),

    //DVPSV
    DVPSV_X("DVPSV","X",1,"R",null,377,0),
    DVPSV_Y("DVPSV","Y",1,"RW",null,377,0),
    DVPSV_M("DVPSV","M",1,"RW",null,4095,0),
    DVPSV_S("DVPSV","S",1,"RW",null,1023,0),
    DVPSV_T("DVPSV","T",4,"RW",null,255,0),
    DVPSV_C("DVPSV","C",4,"RW",null,254,0),
    DVPSV_D("DVPSV","D",4,"RW",null,9999,0),
    DVPSV_D_Bit("DVPSV","D_Bit",1,"R",null,9999,15),

    //DVPSV2
    DVPSV2_X("DVPSV2","X",1,"R",null,377,0),
    DVPSV2_Y("DVPSV2","Y",1,"RW",null,377,0),
    DVPSV2_M("DVPSV2","M",1,"RW",null,4095,0),
    DVPSV2_S("DVPSV2","S",1,"RW",null,1023,0),
    DVPSV2_T("DVPSV2","T",4,"RW",null,255,0),
    DVPSV2_C("DVPSV2","C",4,"RW",null,254,0),
    DVPSV2_D("DVPSV2","D",4,"RW",null,9999,0),
    DVPSV2_D_Bit("DVPSV2","D_Bit",1,"R",null,9999,15),

    //DVPSX
    DVPSX_X("DVPSX","X",1,"R",null,377,0),
    DVPSX_Y("DVPSX","Y",1,"RW",null,377,0),
    DVPSX_M("DVPSX","M",1,"RW",null,4095,0),
    DVPSX_S("DVPSX","S",1,"RW",null,1023,0),
    DVPSX_T("DVPSX","T",4,"RW",null,255,0),
    DVPSX_C("DVPSX","C",4,"RW",null,254,0),
    DVPSX_D("DVPSX","D",4,"RW",null,9999,0),
    DVPSX_D_Bit("DVPSX","D_Bit",1,"R",null,9999,15),

    //DVPSX2
    DVPSX2_X("DVPSX2","X",1,"R",null,377,0),
    DVPSX2_Y("DVPSX2","Y",1,"RW",null,377,0),
    DVPSX2_M("DVPSX2","M",1,"RW",null,4095,0),
    DVPSX2_S("DVPSX2","S",1,"RW",null,1023,0),
    DVPSX2_T("DVPSX2","T",4,"RW",null,255,0),
    DVPSX2_C("DVPSX2","C",4,"RW",null,254,0),
    DVPSX2_D("DVPSX2","D",4,"RW",null,9999,0),
    /**
     * The last constant; the semicolon on the next line ends the constant list before the fields.
     */
    DVPSX2_D_Bit("DVPSX2","D_Bit",1,"R",null,9999,15)
    ;

    /**
     * Compared with equals against the caller's protocol in every lookup; many constants share one
     * protocol and are told apart by Register.
     */
    private String Protocol;
    /**
     * Second half of the lookup key; a lookup matches only when both this and Protocol are equal
     * to the inputs.
     */
    private String Register;
    /**
     * Length basis that getMaxLengthByDataType rounds down to a power of two and scales by data
     * type; null selects a basis of 4.
     */
    private Integer MaxLength;
    /**
     * checkRwMode and getDefaultRwType compare this with the literals "RW", "R" and "W"; any other
     * text matches none of their branches.
     */
    private String RWType;//R只读 W只写 RW读写
    /**
     * Lower register bound for getRegNo; null means no lower check, and most entries pass null.
     */
    private Integer MinRegNo;
    /**
     * Upper register bound for getRegNo; null means no upper check.
     */
    private Integer MaxRegNo;
    /**
     * Highest bit number accepted by getBitNo; it stays null for entries made with the
     * six-argument constructor.
     */
    private Integer MaxBitNo;

    /**
     * Leaves MaxBitNo unassigned, so it keeps the default null and disables the bit check for
     * these entries.
     */
    PlcAddressLengthEnums(String Protocol, String Register, Integer MaxLength, String RWType,Integer MinRegNo, Integer MaxRegNo){
        this.Protocol = Protocol;
        this.Register = Register;
        this.MaxLength = MaxLength;
        this.RWType = RWType;
        this.MinRegNo=MinRegNo;
        this.MaxRegNo=MaxRegNo;
    }

    /**
     * Same as the six-argument form, plus the highest bit number that getBitNo compares against.
     */
    PlcAddressLengthEnums(String Protocol, String Register, Integer MaxLength, String RWType,Integer MinRegNo, Integer MaxRegNo, Integer MaxBitNo){
        this.Protocol = Protocol;
        this.Register = Register;
        this.MaxLength = MaxLength;
        this.RWType = RWType;
        this.MinRegNo=MinRegNo;
        this.MaxRegNo=MaxRegNo;
        this.MaxBitNo=MaxBitNo;
    }

    // 不大于num的最大2的幂
    private Integer GetNPower(Integer num){
        // Without this early return, a value under 1 would never satisfy GetFlag and the loop
        // would keep decrementing.
        if (num<=0)
            return 0;

        // Steps down one at a time until a power of two is reached; for example 6 goes to 5, then
        // 4, and 4 is returned. Positive input stops at 1 at the latest.
        while (!GetFlag(num)){
            num-=1;
        }

        return num;
    }
    /**
     * Tests whether num is a power of two, returning false for anything under 1.
     */
    private Boolean GetFlag(Integer num)
    {
        if(num < 1)
        {
            return false;
        }
        // Subtraction binds tighter than &, so this is num & (num - 1), which clears the lowest
        // set bit; zero means one bit was set, as in 8 & 7 = 0, while 6 & 5 = 4.
        return (num & num - 1) == 0;
    }

    /**
     * Builds a new map on each call that gives, for each data-type code string, the factor
     * getMaxLengthByDataType multiplies the length basis by; it holds 14 codes from "0" to "14",
     * with no "5".
     */
    private Map<String,Integer> getDataTypeLengthMap()
    {
        Map<String,Integer> result = new HashMap<>();
        result.put("0",1);
        result.put("1",8);
        result.put("2",8);
        result.put("3",8);
        result.put("4",16);
        result.put("6",1);
        result.put("7",1);
        result.put("8",2);
        result.put("9",2);
        result.put("10",4);
        result.put("11",4);
        result.put("12",4);
        result.put("13",8);
        result.put("14",16);
        return result;
    }
    /**
     * Returns true as soon as any constant's protocol equals the argument; a null argument equals
     * none and gives false.
     */
    public static Boolean isPlc(String Protocol){
        for(PlcAddressLengthEnums item : PlcAddressLengthEnums.values()){
            if(item.Protocol.equals(Protocol)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the requested length if no matching constant forbids it, and returns 1 for a null
     * request or one above the allowed length.
     */
    public static Integer getMaxLength(String Protocol,String Register,String AddressDataType,Integer currMaxLength){
        // A missing length defaults to 1 before any lookup.
        if(currMaxLength==null){
            return 1;
        }
        for(PlcAddressLengthEnums item : PlcAddressLengthEnums.values()){
            // Every matching constant is checked; the loop does not stop at the first match.
            if(item.Protocol.equals(Protocol) && item.Register.equals(Register)){
                //字长检查
                Integer maxLength = item.getMaxLengthByDataType(AddressDataType);
                if(maxLength==null){
                    return currMaxLength;
                }
                // An over-long request is reset to 1 rather than cut to the limit: for FX3U D with
                // data type "10" the limit is 4 / 8 * 4 = 2, so 3 gives 1 and 2 gives 2.
                if(currMaxLength>maxLength){
                    return 1;
                }
            }
        }
        // Reached when no constant matches or every matching limit was met, so the request comes
        // back unchanged.
        return currMaxLength;
    }

    /**
     * Checks a register number against the matching constants' bounds, returning 0 for null, 1
     * when a bound is broken, and the number itself otherwise.
     */
    public static Integer getRegNo(String Protocol,String Register,Integer RegNo){
        if(RegNo==null){
            return 0;
        }
        for(PlcAddressLengthEnums item : PlcAddressLengthEnums.values()){
            if(item.Protocol.equals(Protocol) && item.Register.equals(Register)){
                //寄存器地址检查
                if(item.MaxRegNo!=null){
                    // Breaking the upper bound gives 1, not the bound itself: FX0N X has maximum
                    // 177, so 178 returns 1.
                    if(RegNo > item.MaxRegNo){
                        return 1;
                    }
                }
                if(item.MinRegNo!=null){
                    // Breaking the lower bound also gives 1, even though 1 is itself below a bound
                    // such as 200.
                    if(RegNo < item.MinRegNo){
                        return 1;
                    }
                }
            }
        }
        // No match, or all bounds met, leaves the register number as given.
        return RegNo;
    }

    /**
     * Checks a bit number against the highest bit of the matching constants, returning 0 for null
     * or for a bit above that limit.
     */
    public static Integer getBitNo(String Protocol,String Register,Integer BitNo){
        if(BitNo==null){
            return 0;
        }
        for(PlcAddressLengthEnums item : PlcAddressLengthEnums.values()){
            if(item.Protocol.equals(Protocol) && item.Register.equals(Register)){
                //位号检查
                if(item.MaxBitNo!=null){
                    // Only the upper limit is checked, so negative bit numbers come back
                    // unchanged.
                    if(BitNo > item.MaxBitNo){
                        return 0;
                    }
                }
            }
        }
        // Constants without a highest bit, and unmatched lookups, pass the bit number through.
        return BitNo;
    }
    /**
     * Validates a read/write code against the access letters of the matching constants and throws
     * AppException on a conflict; it returns normally when nothing is wrong.
     */
    public static void checkRwMode(String Protocol,String Register,String currRwType){
        // A null code is not checked at all.
        if(currRwType==null){
            return;
        }
        List<String> allRwModeList = Arrays.asList("0","1","2");
        // Any code other than "0", "1" or "2" is rejected before the lookup, and the message shows
        // the raw code.
        if(!allRwModeList.contains(currRwType)){
            throw new AppException("暂不支持读写类型【"+currRwType+"】");
        }
        // Turns the code into its name for the messages below; after the check above it is always
        // one of the three names.
        String rwTypeName = getRwTypeName(currRwType);
        for(PlcAddressLengthEnums item : PlcAddressLengthEnums.values()){
            if(item.Protocol.equals(Protocol) && item.Register.equals(Register)){
                // Any of the three codes fits a read-write register, and all have passed the
                // earlier check, so this branch never throws.
                if(item.RWType.equals("RW")){
                    List<String> rwModeList = Arrays.asList("0","1","2");
                    if(!rwModeList.contains(currRwType)){
                        throw new AppException("暂不支持读写类型【"+rwTypeName+"】");
                    }
                }
                else if(item.RWType.equals("R")){
                    // Read-only registers accept only code "1".
                    if(!"1".equals(currRwType)){
                        throw new AppException("该协议，该寄存器暂不支持该读写类型【"+rwTypeName+"】,仅支持【ReadOnly】");
                    }
                }
                else if(item.RWType.equals("W")){
                    // Write-only registers accept only code "2".
                    if(!"2".equals(currRwType)){
                        throw new AppException("该协议，该寄存器暂不支持该读写类型【"+rwTypeName+"】, 仅支持【WriteOnly");
                    }
                }
            }
        }
    }

    /**
     * Maps the access letters of the first matching constant to a code: "RW" gives "0", "R" gives
     * "1" and "W" gives "2".
     */
    public static String getDefaultRwType(String Protocol,String Register){
        for(PlcAddressLengthEnums item : PlcAddressLengthEnums.values()){
            if(item.Protocol.equals(Protocol) && item.Register.equals(Register)){
                if(item.RWType.equals("RW")){
                    return "0";
                }
                else if(item.RWType.equals("R")){
                    return "1";
                }
                else if(item.RWType.equals("W")){
                    return "2";
                }
            }
        }
        // Null when no constant has this protocol and register, or when the first match has other
        // letters.
        return null;
    }

    /**
     * Gives the display name for a read/write code, for use in error messages.
     */
    private static String getRwTypeName(String rwType){
        if("0".equals(rwType)){
            return "ReadWrite";
        }
        if("1".equals(rwType)){
            return "ReadOnly";
        }
        if("2".equals(rwType)){
            return "WriteOnly";
        }
        // An unknown code is returned as it is, so messages still show what was passed.
        return rwType;
    }

    /**
     * Works out the longest length allowed for this entry and data-type code; AddressDataType must
     * not be null, since equals is called on it.
     */
    private Integer getMaxLengthByDataType(String AddressDataType)
    {
        // Code "4" gets a fixed limit of 128 whatever the length basis.
        if (AddressDataType.equals("4")){
            return 128;
        }

        // Code "0" is limited to 1, before the basis or the map is used.
        if(AddressDataType.equals("0"))
        {
            return 1;
        }
        Integer maxLength=null;
        // Rounds the basis down to a power of two; the table's bases of 1, 2, 4 and 8 come through
        // unchanged.
        if(MaxLength!=null){
            maxLength = GetNPower(MaxLength);
        }
        else{
            // A null basis is treated as 4.
            maxLength = 4;
        }

        Map<String,Integer> dataTypeLengthMap = getDataTypeLengthMap();
        // Bases above 8 are capped at the map value times 8; smaller ones use the ratio below.
        if(maxLength>8)
        {
            // Only lowers the limit: with basis 16 and code "8" (map value 2), 2 * 8 = 16 is not
            // less than 16, so 16 is kept.
            if (dataTypeLengthMap.get(AddressDataType)*8 < maxLength)
            {
                maxLength = dataTypeLengthMap.get(AddressDataType) * 8;
            }
        }
        else
        {
            // Scales the map value by basis / 8 in floating point: basis 4 with code "14" (map
            // value 16) gives 4 / 8.0 * 16 = 8.0.
            Double tmp = (double)maxLength / 8.0 *(dataTypeLengthMap.get(AddressDataType));
            // Results of 1 or less become 1, so even basis 1 with code "6" (1 / 8 * 1 = 0.125)
            // allows length 1.
            if (tmp <= 1)
            {
                maxLength = 1;
            }else {
                // Larger results are truncated to an int; 8.0 gives 8.
                maxLength=tmp.intValue();
            }
        }
        return maxLength;
    }

}
