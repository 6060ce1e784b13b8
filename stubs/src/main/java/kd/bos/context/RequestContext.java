// Stand-in for the kd.bos host platform: the current user of this process.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private String userName = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUser(long userId, String userName) {
        this.currUserId = userId;
        this.userName = userName;
    }
}
