// Stand-in for the kd.bos host platform: the start of an operation.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
