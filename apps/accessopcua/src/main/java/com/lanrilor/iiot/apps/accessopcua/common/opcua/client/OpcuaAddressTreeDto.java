/*
 * Holds one address tree node, linked to its parent through parent_id.
 */
package com.lanrilor.iiot.apps.accessopcua.common.opcua.client;

public class OpcuaAddressTreeDto {
    public String id;
    public String name;
    public String parent_id;
    public String display_name;
}
