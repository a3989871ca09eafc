package com.fennotix.mirror.basic.log;

/**
 * One unit of logged work (a request, a job run, a task) on the current thread.
 */
public class ActionLog {

    private final String requestId;
    private final String clientIp;
    private final String type;
    private final long startTime = System.currentTimeMillis();
    /**
     * The log that was current when this one started; it becomes current again at the end.
     */
    private final ActionLog parent;
    private String action;

    ActionLog(String requestId, String clientIp, String type, String action, ActionLog parent) {
        this.requestId = requestId;
        this.clientIp = clientIp;
        this.type = type;
        this.action = action;
        this.parent = parent;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    /**
     * Milliseconds since the log started.
     */
    public Long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    String getRequestId() {
        return this.requestId;
    }

    ActionLog getParent() {
        return this.parent;
    }

    @Override
    public String toString() {
        return "action=" + action + ", requestId=" + requestId + ", type=" + type + ", clientIp=" + clientIp
                + ", elapsed=" + getElapsedTime() + "ms";
    }
}
