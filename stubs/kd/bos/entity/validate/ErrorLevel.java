// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
