/*
 * Callback for a preview's outcome: print with a copy count, or cancel.
 */
package cn.com.ixvodor.extapi.imp;

public interface IPrintPreviewCallback {
    void OnPrintAction(int printCount);
    void OnCancelAction();
}
