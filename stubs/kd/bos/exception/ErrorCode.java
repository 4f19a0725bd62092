// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    /**
     * The code is dropped in this stub; only the message is kept.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
