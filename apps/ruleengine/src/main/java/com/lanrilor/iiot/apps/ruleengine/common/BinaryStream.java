/*
 * Keeps a growable list of Integer values limited to 0..255 and converts it to and from byte
 * arrays, hex text, JSON arrays and decoded strings. Every overridden insert or replace path calls
 * validateValue before touching the underlying ArrayList, so elements added through them obey the
 * range rule that the byte and histogram code depends on. Bytes come in through a 0xFF mask and go
 * out through a plain cast, so a stored 200 pairs with the signed byte -56. Derived streams such
 * as subStream, concat, distinct, filter, map and reverse are new instances built through the same
 * validating paths, and they leave the source unchanged.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 二进制流
 * 
 * <p>专门处理二进制数据的集合类，元素类型为int但仅限0-255范围。
 * 该类确保所有存储的值都符合二进制数据规范，提供灵活的访问方式，
 * 同时简化二进制数据的处理过程。</p>
 * 
 * <p>二进制流主要功能：</p>
 * <ul>
 *   <li>确保存储的数据范围在0-255之间，符合二进制规范</li>
 *   <li>提供灵活的无符号/有符号数据访问方式</li>
 *   <li>支持多种数据格式的转换和解析</li>
 *   <li>提供二进制数据的分析和处理方法</li>
 *   <li>简化二进制数据的创建、修改和查询操作</li>
 * </ul>
 * 
 * <p>使用场景：</p>
 * <ul>
 *   <li>处理协议数据：读取、解析和生成通信协议数据</li>
 *   <li>编码/解码操作：进行各种编码格式的转换操作</li>
 *   <li>二进制数据分析：分析二进制数据的特征和模式</li>
 * </ul>
 */
public class BinaryStream extends ArrayList<Integer> {
    
    /**
     * 序列化版本ID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 二进制最小值
     */
    public static final int MIN_VALUE = 0;
    
    /**
     * 二进制最大值 (255)
     */
    public static final int MAX_VALUE = 255;
    
    /**
     * 创建空的二进制流
     */
    public BinaryStream() {
        super();
    }
    
    /**
     * 创建指定容量的二进制流
     * 
     * @param initialCapacity 初始容量
     */
    public BinaryStream(int initialCapacity) {
        super(initialCapacity);
    }
    
    /**
     * 从集合创建二进制流，自动验证数据范围
     * 
     * @param c 源集合
     */
    public BinaryStream(Collection<? extends Integer> c) {
        // Only the capacity is taken from the source. The elements go through the overridden
        // addAll so each one is range-checked, which the ArrayList copy constructor would skip.
        super(c.size());
        addAll(c);
    }
    
    /**
     * 从数组创建二进制流，自动验证数据范围
     * 
     * @param array int数组
     */
    public BinaryStream(int[] array) {
        super(array.length);
        for (int value : array) {
            // Each int is boxed and sent through add(Integer), so a value such as 256 or -1 throws
            // IllegalArgumentException partway through construction.
            add(value);
        }
    }

    /**
     * 从字节数组创建二进制流
     * @param bytes 字节数组
     */
    public BinaryStream(byte[] bytes) {
        super(bytes.length);
        for (byte b : bytes) {
            // The mask turns the signed byte back into its unsigned value: (byte) 0xC8, which Java
            // holds as -56, becomes 200. Without it, negative bytes would fail validation.
            add(b & 0xFF);
        }
    }

    /**
     * 验证二进制值的有效性
     * 
     * @param value 要验证的值
     * @throws IllegalArgumentException 值超出0-255范围时抛出
     */
    private void validateValue(int value) {
        // This check is the single gate for the 0..255 rule, and histogram relies on it to index
        // its 256-slot array directly.
        if (value < MIN_VALUE || value > MAX_VALUE) {
            throw new IllegalArgumentException(
                String.format("无效的二进制值: %d, 必须在 %d ~ %d 之间", 
                value, MIN_VALUE, MAX_VALUE)
            );
        }
    }
    
    @Override
    public boolean add(Integer value) {
        validateValue(value);
        return super.add(value);
    }
    
    @Override
    public void add(int index, Integer value) {
        validateValue(value);
        super.add(index, value);
    }
    
    @Override
    public boolean addAll(Collection<? extends Integer> c) {
        // 预先验证所有元素
        for (Integer value : c) {
            // All elements are checked before any is inserted, so one bad value leaves the list
            // unchanged instead of half-filled.
            validateValue(value);
        }
        return super.addAll(c);
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends Integer> c) {
        // 预先验证所有元素
        for (Integer value : c) {
            validateValue(value);
        }
        return super.addAll(index, c);
    }
    
    @Override
    public Integer set(int index, Integer value) {
        validateValue(value);
        return super.set(index, value);
    }
    
    /**
     * 从int数组添加元素
     * @param values 要添加的int数组
     */
    public void addAll(int[] values) {
        for (int value : values) {
            add(value);
        }
    }
    
    /**
     * 从字节数组添加元素
     * @param bytes 要添加的字节数组
     */
    public void addAll(byte[] bytes) {
        for (byte b : bytes) {
            // Same unsigned mask as the byte-array constructor, so every Java byte maps into
            // 0..255 and passes validation.
            add(b & 0xFF);
        }
    }
    
    /**
     * 转换为byte数组
     * @return byte数组
     */
    public byte[] toByteArray() {
        // Values above 127 come out negative because the cast keeps only the low eight bits, e.g.
        // 255 becomes -1 and 128 becomes -128.
        byte[] result = new byte[size()];
        for (int i = 0; i < size(); i++) {
            // 直接转换，保留有符号特性
            result[i] = (byte) get(i).intValue();
        }
        return result;
    }
    
    /**
     * 转换为int数组，保持原有值(0-255)
     * @return int数组
     */
    public int[] toIntArray() {
        int[] result = new int[size()];
        for (int i = 0; i < size(); i++) {
            result[i] = get(i);
        }
        return result;
    }
    
    /**
     * 获取指定索引位置的无符号字节值(0~255)
     * @param index 索引位置
     * @return 无符号字节值
     */
    public int getUnsignedByte(int index) {
        return get(index);
    }

    /**
     * 获取指定索引位置的有符号字节值(-128~127)
     * @param index 索引位置
     * @return 有符号字节值
     */
    public byte getSignedByte(int index) {
        // Same cast as toByteArray: a stored 200 reads as -56 here, while getUnsignedByte returns
        // 200.
        return (byte) get(index).intValue();
    }
    
    /**
     * 获取子流
     * @param fromIndex 起始索引（包含）
     * @param toIndex 结束索引（不包含）
     * @return 新的二进制流
     */
    public BinaryStream subStream(int fromIndex, int toIndex) {
        // subList is only a view, so copying it into a new stream detaches the result. Equal
        // indices give an empty stream, and out-of-range indices throw from subList.
        return new BinaryStream(subList(fromIndex, toIndex));
    }
    
    /**
     * 连接另一个二进制流
     * @param other 要连接的二进制流
     * @return 新的二进制流
     */
    public BinaryStream concat(BinaryStream other) {
        // The copy is taken first so neither this stream nor other is modified; e.g. [1, 2] concat
        // [3] gives [1, 2, 3].
        BinaryStream result = new BinaryStream(this);
        result.addAll(other);
        return result;
    }
    
    /**
     * 检查所有元素是否有效(0-255范围内)
     * @return 如果所有元素都有效返回true，否则返回false
     */
    public boolean isValid() {
        // Returns true for an empty stream; otherwise it stops at the first value outside 0..255.
        for (int value : this) {
            if (value < MIN_VALUE || value > MAX_VALUE) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 查找字节首次出现的位置
     * @param value 要查找的字节值
     * @return 索引位置，未找到返回-1
     */
    public int indexOf(byte value) {
        // Masking maps the signed argument to the stored unsigned form, e.g. (byte) -1 is looked
        // up as 255. The int result is boxed to Integer and reaches the inherited indexOf(Object).
        return indexOf((int)value & 0xFF);
    }
    
    /**
     * 查找字节最后出现的位置
     * @param value 要查找的字节值
     * @return 索引位置，未找到返回-1
     */
    public int lastIndexOf(byte value) {
        // Same masking as indexOf(byte), but the search runs from the end, so for [255, 1, 255]
        // the byte -1 gives index 2.
        return lastIndexOf((int)value & 0xFF);
    }
    
    /**
     * 统计每个可能的字节值(0-255)在流中出现的次数
     * @return 包含每个值统计结果的数组，索引即为字节值
     */
    public int[] histogram() {
        // One slot per possible value; e.g. [7, 7, 0] yields hist[7] == 2 and hist[0] == 1, with
        // every other slot 0.
        int[] hist = new int[256];
        for (int value : this) {
            hist[value]++; // value即为0-255的无符号值
        }
        return hist;
    }

    /**
     * 返回一个去重后的新流，保持原有顺序
     * @return 去重后的新BinaryStream
     */
    public BinaryStream distinct() {
        // Stream.distinct on an ordered list keeps the first occurrence of each value, so [5, 3,
        // 5, 1] becomes [5, 3, 1].
        return new BinaryStream(stream()
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * 根据条件过滤元素，返回满足条件的新流
     * @param predicate 过滤条件
     * @return 过滤后的新BinaryStream
     */
    public BinaryStream filter(IntPredicate predicate) {
        // predicate::test adapts the IntPredicate to the boxed stream by unboxing each element
        // before testing it.
        return new BinaryStream(stream()
                .filter(predicate::test)
                .collect(Collectors.toList()));
    }

    /**
     * 逐个处理元素并返回统一的新流
     * @param mapper 元素映射函数
     * @return 映射后的BinaryStream
     */
    public BinaryStream map(IntUnaryOperator mapper) {
        BinaryStream result = new BinaryStream(this.size());
        for (int value : this) {
            // Each mapped value is validated by add, so a mapper such as v -> v + 1 applied to 255
            // throws IllegalArgumentException instead of producing 256.
            result.add(mapper.applyAsInt(value));
        }
        return result;
    }

    /**
     * 返回一个反转顺序的新流（不修改原流）
     * @return 反转后的新BinaryStream
     */
    public BinaryStream reverse() {
        BinaryStream result = new BinaryStream(this.size());
        // Reading from the last index down fills the presized result front to back, e.g. [1, 2, 3]
        // becomes [3, 2, 1].
        for (int i = this.size() - 1; i >= 0; i--) {
            result.add(this.get(i));
        }
        return result;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(get(i));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 将二进制流转换为HEX字符串（无分隔符）
     * @return 紧凑格式的HEX字符串（每个字节2字符）
     */
    public String toHexString() {
        StringBuilder sb = new StringBuilder();
        for (int value : this) {
            // %02X pads to two uppercase digits, e.g. 10 becomes 0A and 171 becomes AB, so the
            // text length is always twice the size.
            sb.append(String.format("%02X", value));
        }
        return sb.toString();
    }

    /**
     * 将连续的HEX字符串转换为BinaryStream
     * @param hexStr 紧凑格式的HEX字符串（每个字节2字符）
     * @return 转换后的BinaryStream
     * @throws RuleEngineException 如果输入格式无效
     */
    public static BinaryStream fromHexString(String hexStr) {
        // Null, empty or whitespace-only input yields an empty stream rather than an error.
        if (StringUtils.isBlank(hexStr)) 
            return new BinaryStream(); 

        // Each byte needs exactly two hex digits, so an odd-length input such as ABC is rejected
        // before parsing.
        if (hexStr.length() % 2 != 0) {
            throw new RuleEngineException(String.format("输入参数【%s】长度【%s】非2的整数倍", hexStr, hexStr.length()));
        }
        
        byte[] data = new byte[hexStr.length() / 2];

        for (int i = 0; i < hexStr.length(); i += 2) {
            String byteStr = hexStr.substring(i, i + 2);
            // A pair like FF parses to 255, the cast stores it as -1, and the byte-array
            // constructor masks it back to 255. A pair that is not hex throws
            // NumberFormatException unwrapped.
            data[i / 2] = (byte) Integer.parseInt(byteStr, 16);
        }
        return new BinaryStream(data);
    }

    /**
     * 使用自定义分隔符转换为HEX字符串
     * @param delimiter 分隔符（如空格、逗号等）
     * @return 带分隔符的HEX字符串
     */
    public String toHexString(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            // The delimiter goes only between bytes, so [1, 171] with a space gives 01 AB and an
            // empty stream gives an empty string.
            sb.append(String.format("%02X", get(i)));
        }
        return sb.toString();
    }

    // 按UTF-8解码为字符串
    public String decodeAsUTF8() {
        // The stored values are decoded as raw bytes, and this String constructor replaces
        // malformed UTF-8 sequences instead of rejecting them.
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }

    // 按指定字符集解码为字符串
    public String decodeAsString(String charsetName) {
        try {
            // The name-based String constructor declares UnsupportedEncodingException, which is
            // wrapped here in an unchecked exception for unknown charset names.
            return new String(toByteArray(), charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("不支持的字符集: " + charsetName, e);
        }
    }

    /**
     * 从JSON字符串生成二进制流
     * 
     * @param jsonStr JSON字符串，可以是数组或包含数组的对象
     * @param fieldName 可选的字段名，当JSON是对象时指定要提取的数组字段
     * @return 基于JSON数组生成的二进制流
     * @throws RuleEngineException 如果JSON格式无效、元素超出范围或类型错误
     */
    public static BinaryStream fromJson(String jsonStr, String fieldName) {
        if (jsonStr == null || jsonStr.trim().isEmpty()) {
            throw new RuleEngineException("JSON字符串不能为空");
        }

        try {
            // A non-null fieldName means the top level must be an object holding the array;
            // otherwise the top level must itself be the array.
            Object jsonObj = JSON.parse(jsonStr);
            JSONArray jsonArray;

            // 处理不同结构的JSON
            if (fieldName != null) {
                // 从对象中获取指定字段的数组
                JSONObject obj = (JSONObject) jsonObj;
                // The cast above throws ClassCastException when the top level is not an object,
                // and the catch below turns it into a RuleEngineException. getJSONArray returns
                // null when the field is absent.
                jsonArray = obj.getJSONArray(fieldName);
                if (jsonArray == null) {
                    throw new RuleEngineException("字段 '" + fieldName + "' 不存在或不是数组");
                }
            } else {
                // 直接处理JSON数组
                if (!(jsonObj instanceof JSONArray)) {
                    throw new RuleEngineException("JSON不是数组格式");
                }
                jsonArray = (JSONArray) jsonObj;
            }

            // 创建二进制流并添加元素
            BinaryStream stream = new BinaryStream(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                Object element = jsonArray.get(i);
                // parseJsonElement enforces 0..255 with the element position in the message, so
                // range errors are reported before add's own check is reached.
                int value = parseJsonElement(element, i);
                stream.add(value);
            }
            return stream;

        } catch (JSONException e) {
            throw new RuleEngineException("无效的JSON格式: " + e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new RuleEngineException("JSON格式不符合要求: " + e.getMessage(), e);
        }
    }

    /**
     * 解析JSON元素为有效的二进制值
     */
    private static int parseJsonElement(Object element, int index) {
        if (element == null) {
            throw new RuleEngineException("位置 " + index + ": 元素不能为null");
        }

        if (element instanceof Number) {
            // 数字类型处理
            Number num = (Number) element;
            // Checking the double catches both fractions and out-of-range values: 12.0 is accepted
            // as 12, while 12.5 and 256 are rejected.
            double value = num.doubleValue();

            // 检查范围和整数性
            if (value < MIN_VALUE || value > MAX_VALUE || Math.floor(value) != value) {
                throw new RuleEngineException(
                    String.format("位置 %d: 值 %s 不是有效的%d-%d整数",
                    index, value, MIN_VALUE, MAX_VALUE)
                );
            }
            return num.intValue();

        } else if (element instanceof String) {
            // 字符串类型处理（支持十进制、十六进制等）
            try {
                String str = (String) element;
                // Non-numeric text or an invalid prefix raises NumberFormatException, which is
                // caught below and reported with the element position.
                int value = parseNumberString(str);
                if (value < MIN_VALUE || value > MAX_VALUE) {
                    throw new RuleEngineException(
                        String.format("位置 %d: 值 %d 超出%d-%d范围",
                        index, value, MIN_VALUE, MAX_VALUE)
                    );
                }
                return value;
            } catch (NumberFormatException e) {
                throw new RuleEngineException(
                    String.format("位置 %d: 无法解析为数字: %s", index, element), e
                );
            }

        } else {
            // Booleans, nested objects and nested arrays end up here and are rejected with their
            // type name.
            throw new RuleEngineException(
                String.format("位置 %d: 不支持的JSON类型: %s",
                index, element.getClass().getSimpleName())
            );
        }
    }

    /**
     * 解析字符串形式的数字（支持多种进制）
     */
    private static int parseNumberString(String str) throws NumberFormatException {
        // Lowercasing lets 0X, 0B and a trailing H match the checks below, e.g. 1FH is read as 1f
        // in base 16, giving 31.
        str = str.trim().toLowerCase();

        // 处理十六进制（0x前缀或h后缀）
        if (str.startsWith("0x")) {
            return Integer.parseInt(str.substring(2), 16);
        } else if (str.endsWith("h")) {
            return Integer.parseInt(str.substring(0, str.length() - 1), 16);
        }

        // 处理二进制（0b前缀）
        if (str.startsWith("0b")) {
            // E.g. 0b101 gives 5; the range check is left to the caller.
            return Integer.parseInt(str.substring(2), 2);
        }

        // 处理八进制（0前缀）
        if (str.startsWith("0") && str.length() > 1 && !str.startsWith("0x") && !str.startsWith("0b")) {
            // A leading zero means octal, so 010 gives 8 and 09 throws NumberFormatException. A
            // lone 0 has length 1 and falls through to decimal.
            return Integer.parseInt(str, 8);
        }

        // 默认解析为十进制
        return Integer.parseInt(str);
    }

}
