package com.cymetia;

/** 角色上报信息 */
public class CymeTiaRole {
    public enum Gender { unknown }

    /** 上报类型 */
    public enum Event { create, online, levelUp, offline, other, unknown }

    public String roleId;
    public String roleName;
    public String roleLevel;
    public String serverId;
    public String serverName;
    public String fightingCapacity;
    public String roleVip;
    public String profession;
    public Gender gender;
    public Event uploadType;
}
