/*
 * Holds six log-level switches in one byte, one bit each from 0x80 for Trace down to 0x04 for
 * Fatal, with the two lowest bits unused. Instances read and toggle bits of their own byte, and
 * the static builder turns level names into the same layout.
 */
package com.lanrilor.iiot.apps.node.common;

/**
 * 二进制日志格式示例说明，使用1个字节（8位）来表示这6个日志级别的开关状态：
 * <p>
 * 日志级别 -> 二进制位
 * Trace  -> 第7位 (0b10000000)
 * Debug  -> 第6位 (0b01000000)
 * Info   -> 第5位 (0b00100000)
 * Warn   -> 第4位 (0b00010000)
 * Error  -> 第3位 (0b00001000)
 * Fatal  -> 第2位 (0b00000100)
 * 假设当前状态为 Trace 和 Info 开启，其他关闭，则二进制表示为：
 * <p>
 * 0b10100000 -> 十进制 160
 */
public class LogLevelConfigBinary {

    // 日志级别掩码
    public static final int TRACE_MASK = 0b10000000;
    public static final int DEBUG_MASK = 0b01000000;
    public static final int INFO_MASK = 0b00100000;
    public static final int WARN_MASK = 0b00010000;
    public static final int ERROR_MASK = 0b00001000;
    public static final int FATAL_MASK = 0b00000100;

    /**
     * Signed byte: with the Trace bit set the value is negative, e.g. 0b10100000 reads as -96
     * rather than 160.
     */
    private byte flags;

    public LogLevelConfigBinary(byte flags) {
        this.flags = flags;
    }

    // 判断某个日志级别是否开启
    public boolean isTraceEnabled() {
        // Sign extension to int only adds bits above 0x80, so each mask still tests just its own
        // bit.
        return (flags & TRACE_MASK) != 0;
    }

    public boolean isDebugEnabled() {
        return (flags & DEBUG_MASK) != 0;
    }

    public boolean isInfoEnabled() {
        return (flags & INFO_MASK) != 0;
    }

    public boolean isWarnEnabled() {
        return (flags & WARN_MASK) != 0;
    }

    public boolean isErrorEnabled() {
        return (flags & ERROR_MASK) != 0;
    }

    public boolean isFatalEnabled() {
        return (flags & FATAL_MASK) != 0;
    }

    // 设置某个日志级别的状态
    public void setTrace(boolean enable) {
        // OR sets the bit and AND with the inverted mask clears it, leaving the others; the cast
        // back to byte keeps the low eight bits.
        flags = (byte) (enable ? (flags | TRACE_MASK) : (flags & ~TRACE_MASK));
    }

    public void setDebug(boolean enable) {
        flags = (byte) (enable ? (flags | DEBUG_MASK) : (flags & ~DEBUG_MASK));
    }

    public void setInfo(boolean enable) {
        flags = (byte) (enable ? (flags | INFO_MASK) : (flags & ~INFO_MASK));
    }

    public void setWarn(boolean enable) {
        flags = (byte) (enable ? (flags | WARN_MASK) : (flags & ~WARN_MASK));
    }

    public void setError(boolean enable) {
        flags = (byte) (enable ? (flags | ERROR_MASK) : (flags & ~ERROR_MASK));
    }

    public void setFatal(boolean enable) {
        flags = (byte) (enable ? (flags | FATAL_MASK) : (flags & ~FATAL_MASK));
    }

    // 获取当前配置的二进制表示
    public byte getFlags() {
        // Returned raw and signed; mask with 0xFF to get the 0–255 value.
        return flags;
    }

    /**
     * 日志级别数组转二进制
     */
    public static byte generateLogLevelByte(String[] enabledLevels) {
        int flags = 0; // 初始所有日志级别都关闭

        // Names must match exactly, case included. Repeating a name sets the same bit again, and
        // an empty array yields 0. Any other name aborts the whole call with
        // IllegalArgumentException.
        for (String level : enabledLevels) {
            switch (level) {
                case "Trace":
                    // The shifts give the same bits as the *_MASK constants: 1 << 7 is 0x80 for
                    // Trace, down to 1 << 2, which is 0x04 for Fatal.
                    flags |= (1 << 7); // 第7位，Trace
                    break;
                case "Debug":
                    flags |= (1 << 6); // 第6位，Debug
                    break;
                case "Info":
                    flags |= (1 << 5); // 第5位，Info
                    break;
                case "Warn":
                    flags |= (1 << 4); // 第4位，Warn
                    break;
                case "Error":
                    flags |= (1 << 3); // 第3位，Error
                    break;
                case "Fatal":
                    flags |= (1 << 2); // 第2位，Fatal
                    break;
                default:
                    throw new IllegalArgumentException("无效的日志级别: " + level);
            }
        }
        // Example: {"Trace","Info"} gives 128 | 32 = 160, which the cast turns into -96.
        return (byte) flags;
    }

    /**
     * string 数组转二进制
     */
    public static byte getBinaryLevel(String[] levels) {
        // Same result and exceptions as generateLogLevelByte.
        return LogLevelConfigBinary.generateLogLevelByte(levels);
    }

   }
