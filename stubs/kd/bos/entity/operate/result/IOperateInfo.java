// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.operate.result;

/** One message of an operation; toString() gives the message. */
public interface IOperateInfo {
    String getMessage();
}
