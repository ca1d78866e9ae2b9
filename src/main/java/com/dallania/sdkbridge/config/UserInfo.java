package com.dallania.sdkbridge.config;

/**
 * The role that Unity reports with callCreateRole, callEnterGame, callEnterServer and
 * callRoleLevelUp.
 */
public class UserInfo {
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String serverId;
    public String serverName;
}
