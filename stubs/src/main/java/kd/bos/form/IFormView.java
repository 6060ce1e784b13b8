// Stand-in for the kd.bos host platform: the form a user works in.
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String text);
}
