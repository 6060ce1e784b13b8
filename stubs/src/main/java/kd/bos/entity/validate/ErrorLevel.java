// Stand-in for the kd.bos host platform: levels of an operation's messages.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
