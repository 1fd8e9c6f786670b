package com.seldetor.trace.network;

/**
 * A failed config server call. code is the server's status, or 1007 when the system denies the app
 * network access, or -1 for any other failure.
 */
public class ApiException extends RuntimeException {

    public int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public static ApiException from(Throwable t) {
        if (t instanceof ApiException) {
            return (ApiException) t;
        }
        ApiException e = new ApiException(isNetworkDenied(t) ? 1007 : -1, String.valueOf(t.getMessage()));
        e.initCause(t);
        return e;
    }

    /**
     * A socket refused for lack of permission fails with EPERM/EACCES ("Permission denied").
     */
    private static boolean isNetworkDenied(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            String msg = c.getMessage();
            if (c instanceof SecurityException
                    || (msg != null && (msg.contains("EPERM") || msg.contains("EACCES") || msg.contains("Permission denied")))) {
                return true;
            }
        }
        return false;
    }
}
