/* Stand-in for the aggregation framework's role: the fields that the game fills and Manager reads. */
package com.norriria.proxy;

public class ProxyRole {
    public String serverid, servername, rolename, roleid, rolelevel, viplevel,
            rolepower, profession, eventname;

    public String getServerid() { return serverid; }
    public String getServername() { return servername; }
    public String getRolename() { return rolename; }
    public String getRoleid() { return roleid; }
    public String getRolelevel() { return rolelevel; }
    public String getViplevel() { return viplevel; }
    public String getRolepower() { return rolepower; }
    public String getProfession() { return profession; }
    public String getEventname() { return eventname; }

    @Override
    public String toString() {
        return "ProxyRole{" + serverid + "/" + roleid + " " + rolename + " event=" + eventname + "}";
    }
}
