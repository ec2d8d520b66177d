/*
 * Callback that receives the result of a printer setting operation.
 */
package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.universal.WwCommon;

public interface IPrintSetCallback {
    void OnSetResultEvent(WwCommon.SetResult setResult);
}
