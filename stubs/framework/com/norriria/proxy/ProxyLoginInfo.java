/* Stand-in for the aggregation framework's login result: the uid and ext that Manager sets. */
package com.norriria.proxy;

public class ProxyLoginInfo {
    private String uid;
    private String ext;

    public void setUid(String uid) { this.uid = uid; }
    public void setExt(String ext) { this.ext = ext; }

    @Override
    public String toString() {
        return "uid=" + uid + " ext=" + ext;
    }
}
