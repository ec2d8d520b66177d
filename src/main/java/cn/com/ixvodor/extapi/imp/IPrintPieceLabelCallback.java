/*
 * Callback given the index of each label piece that printed successfully.
 */
package cn.com.ixvodor.extapi.imp;

public interface IPrintPieceLabelCallback {
    void OnPrintPieceSuccessEvent(int LabelPieceIndex);
}
