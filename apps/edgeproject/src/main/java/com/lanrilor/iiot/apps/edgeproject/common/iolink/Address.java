/*
 * Plain data holder with public int and string fields and no logic; unset ints read as 0 and unset
 * strings as null.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

public class Address {
    public int Cycle;

    public int Length;

    public String BitNo;

    public int DataType;

    public String RegNo;

    public String Register;

    public int RwMode;

}
