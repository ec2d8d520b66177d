/*
 * Exposes the printer library's public operations, including connecting over Bluetooth, Bluetooth
 * BLE, Wi-Fi or serial port, searching for devices, printing, checking status, setting the date,
 * updating firmware and configuring print options, and declares the enums and callback interfaces
 * those operations use. Each overriding method hands its arguments straight to the same method of
 * ixvodorPrinterOperateHelper and returns that result, so behaviour and state live in the parent
 * and this class fixes the callable surface. One shared instance comes from getInstance, and
 * getOperatePrinterType reads the parent's operatePrinterType field directly. Callers register the
 * callback interfaces declared here through the setIPrinter...Interface methods.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;

import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ixvodorPrinterOperateAPI extends ixvodorPrinterOperateHelper {

    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, which the double-checked locking relies on.
     */
    private volatile static ixvodorPrinterOperateAPI instance;

    public static ixvodorPrinterOperateAPI getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check, made while
        // holding the class lock, stops two threads that both saw null from each constructing an
        // instance.
        if (instance == null) {
            synchronized (ixvodorPrinterOperateAPI.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterOperateAPI(context);
                }
            }
        }
        // Every call, not only the first, hands its context to setContext, so the shared instance
        // is given the most recent caller's context.
        instance.setContext(context);

        return instance;
    }

    /**
     * The constructor is public, so code can create an instance outside getInstance; such an
     * object is separate from the shared one and never replaces it.
     */
    public ixvodorPrinterOperateAPI(Context context) {
        super(context);
    }

    /**
     * 获取当前打印机操作类型
     *
     * @return 返回你当前操作打印机的类型
     */
    public ixvodorPrinterOperatePrinterType getOperatePrinterType() {
        // Reads the parent's field directly instead of delegating to a parent method.
        return operatePrinterType;
    }

    /**
     * 开启打印机连接（参数说明：打印机操作类型、要连接的打印机设备对象、蓝牙通道转换下标）
     *
     * @param oppt                     打印机设备操作类型（蓝牙、无线、串口）
     * @param deviceObject             打印机设备对象
     * @param bluetoothIndexBytesIndex 蓝牙通道转换下标
     */
    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType oppt, Object deviceObject, int bluetoothIndexBytesIndex) {
        // Forwards all three arguments unchanged; the three doOpenConnection overloads differ only
        // in how many arguments they pass on.
        super.doOpenConnection(oppt, deviceObject, bluetoothIndexBytesIndex);
    }

    /**
     * 开启打印机连接（参数说明：打印机操作类型、要连接的打印机设备对象、蓝牙通道转换下标、默认静态对象）
     *
     * @param oppt                     打印机设备操作类型（蓝牙、无线、串口）
     * @param deviceObject             打印机设备对象
     * @param bluetoothIndexBytesIndex 蓝牙通道转换下标
     * @param defaultStaticObject      是否默认静态对象
     */
    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType oppt, Object deviceObject, int bluetoothIndexBytesIndex, boolean defaultStaticObject) {
        super.doOpenConnection(oppt, deviceObject, bluetoothIndexBytesIndex, defaultStaticObject);
    }

    /**
     * 开启打印机连接（参数说明：打印机操作类型、要连接的打印机设备对象）
     *
     * @param oppt         打印机设备操作类型（蓝牙、无线、串口）
     * @param deviceObject 打印机设备对象
     */
    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType oppt, Object deviceObject) {
        super.doOpenConnection(oppt, deviceObject);
    }

    /**
     * 关闭打印机连接（无参数）
     */
    @Override
    public void doCloseConnection() {
        super.doCloseConnection();
    }

    /**
     * 停止连接
     */
    @Override
    public void doStopConnection() {
        super.doStopConnection();
    }

    /**
     * 开启蓝牙功能
     */
    @Override
    public void doOpenBluetooth() {
        super.doOpenBluetooth();
    }

    /**
     * 关闭蓝牙功能
     */
    @Override
    public void doCloseBluetooth() {
        super.doCloseBluetooth();
    }

    /**
     * 开启WIFI功能
     */
    @Override
    public void doOpenWifi() {
        super.doOpenWifi();
    }

    /**
     * 关闭WIFI功能
     */
    @Override
    public void doCloseWifi() {
        super.doCloseWifi();
    }

    /**
     * 设置蓝牙BLE的MTU传输值（字节）
     *
     * @param mtu MTU传输值（字节）
     */
    @Override
    public void setBluetoothBleMtu(int mtu) {
        // The MTU is forwarded as given, with no range check at this layer.
        super.setBluetoothBleMtu(mtu);
    }

    /**
     * 停止搜索打印机
     */
    @Override
    public void doStopSearch() {
        super.doStopSearch();
    }

    /**
     * 扫描搜索蓝牙设备
     *
     * @param context:  活动对象
     * @param observer: 搜索回调
     */
    @Override
    public void doSearchBluetooth(Context context, BluetoothSearchHelper.SearchBluetoothListener observer) {
        super.doSearchBluetooth(context, observer);
    }

    /**
     * 扫描搜索蓝牙BLE设备
     *
     * @param context:  活动对象
     * @param observer: 搜索回调
     */
    @Override
    public void doSearchBluetoothBLE(Context context, BluetoothBLESearchHelper.SearchBluetoothBLEListener observer) {
        super.doSearchBluetoothBLE(context, observer);
    }

    /**
     * 扫描搜索无线设备
     *
     * @param context:  活动对象
     * @param listener: 搜索回调
     */
    @Override
    public void doSearchWifi(Context context, WifiSearchHelper.SearchWifiListener listener) {
        super.doSearchWifi(context, listener);
    }

    /**
     * 开启操作打印机界面
     *
     * @param context: 活动界面
     */
    @Override
    public void doOperatePrinter(Context context) {
        super.doOperatePrinter(context);
    }

    /**
     * 设置操作打印机对话框销毁通知
     *
     * @param runnable 销毁时执行的内容
     */
    @Override
    public void setDismissRunnable(Runnable runnable) {
        super.setDismissRunnable(runnable);
    }

    /**
     * 设置操作打印机对话框取消通知
     *
     * @param runnable 取消时执行的内容
     */
    @Override
    public void setCancalRunnable(Runnable runnable) {
        super.setCancalRunnable(runnable);
    }

    /**
     * 关闭操作打印机界面（无参数）
     */
    @Override
    public void doStopOperatePrinter() {
        super.doStopOperatePrinter();
    }

    /**
     * 暂停自动打印（无参数）
     */
    @Override
    public void doPauseOperatePrinter() {
        super.doPauseOperatePrinter();
    }

    /**
     * 恢复自动打印（无参数）
     */
    @Override
    public void doRestoreOperatePrinter() {
        super.doRestoreOperatePrinter();
    }

    /**
     * 操作打印机命令
     *
     * @param opt       操作打印机命令类型
     * @param intoSpeed 进纸速度
     * @return 返回对应命令发送的数据
     */
    @Override
    public byte[] doOperatePrinterCommand(OperatePrinterType opt, int intoSpeed) {
        // Returns the parent's byte array unchanged; intoSpeed is forwarded for every command
        // type, not only for paper feeding.
        return super.doOperatePrinterCommand(opt, intoSpeed);
    }

    /**
     * 获取打印的横向dpi
     */
    @Override
    public PrinterDPI getPrinterHorizontalDPI() {
        return super.getPrinterHorizontalDPI();
    }

    /**
     * 获取打印的纵向dpi
     */
    @Override
    public PrinterDPI getPrinterVerticalDPI() {
        return super.getPrinterVerticalDPI();
    }

    /**
     * 固件升级
     *
     * @param deviceName         要升级的打印机名称
     * @param file               固件升级文件
     * @param iPrinterUpdateFirmwareInterface 固件升级的相关进度回调
     */
    @Override
    public void doUpdatePrinterFirmware(String deviceName, byte[] file, IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        super.doUpdatePrinterFirmware(deviceName, file, iPrinterUpdateFirmwareInterface);
    }

    /**
     * 设置打印机日期
     *
     * @param date                设置的日期
     * @param type                日期的格式类型
     * @param iPrinterSetDateInterface 打印机日期设置是否成功回调
     */
    @Override
    public void doOperatePrinterSetDate(Date date, DateType type, IPrinterSetDateInterface iPrinterSetDateInterface) {
        super.doOperatePrinterSetDate(date, type, iPrinterSetDateInterface);
    }

    /**
     * 设置是否保存调试图像
     *
     * @param isSaveDebugImage true保存调试图像，false关闭该功能
     */
    @Override
    public void setSaveDebugImage(boolean isSaveDebugImage) {
        super.setSaveDebugImage(isSaveDebugImage);
    }

    /**
     * 设置是否输出调试信息
     *
     * @param isOutputDebugMessage true则输出调试信息，false则不输出调试信息
     */
    @Override
    public void setOutputDebugMessage(boolean isOutputDebugMessage) {
        super.setOutputDebugMessage(isOutputDebugMessage);
    }

    /**
     * 设置标签名称
     *
     * @param labelName 标签名称
     */
    @Override
    public void setLabelName(String labelName) {
        super.setLabelName(labelName);
    }

    //标签打印份数
    @Override
    public void setPrintCounts(int labelPrintCounts) {
        super.setPrintCounts(labelPrintCounts);
    }

    //打印方向
    @Override
    public void setPrintDirect(int printDirect) {
        super.setPrintDirect(printDirect);
    }

    //标签DDF偏移参数
    @Override
    public void setDdfGap(int ddfGap) {
        super.setDdfGap(ddfGap);
    }

    //标签打印浓度
    @Override
    public void setDarkness(int darkness) {
        super.setDarkness(darkness);
    }

    //标签裁剪类型
    @Override
    public void setLabelCutType(int labelCutType) {
        super.setLabelCutType(labelCutType);
    }

    //标记打印的标签的历史保存类型
    @Override
    public void setLabelSaveType(SaveLabelType labelSaveType) {
        super.setLabelSaveType(labelSaveType);
    }

    //设置列表循环打印数量 列表行数
    @Override
    public void setPrintListCount(int printListCount) {
        super.setPrintListCount(printListCount);
    }

    //设置纸张厚度模式
    @Override
    public void setCardThickMode(int cardThickMode) {
        super.setCardThickMode(cardThickMode);
    }

    //设置点到每英寸数的转换值
    @Override
    public void setDotConvertValue(int dotConvertValue) {
        super.setDotConvertValue(dotConvertValue);
    }

    //设置是否隐藏底部打印按钮
    @Override
    public void setHiddenPrintButton(boolean isHiddenPrintButton) {
        super.setHiddenPrintButton(isHiddenPrintButton);
    }

    /**
     * 设置是否弹出打印提示信息
     */
    @Override
    public void setPopupToastMessage(boolean isPopupToastMessage) {
        super.setPopupToastMessage(isPopupToastMessage);
    }

    /**
     * 设置标签Clearance类型（透光，黑标，DDF，无）
     * @param labelClearanceType 标签Clearance类型
     */
    @Override
    public void setLabelClearanceType(LableClearanceType labelClearanceType){
        super.setLabelClearanceType(labelClearanceType);
    }

    /**
     * 获取当前连接的打印机的名称
     */
    @Override
    public String getPrinterName() {
        return super.getPrinterName();
    }

    /**
     * 是否正在扫描
     */
    @Override
    public boolean isScanning() {
        return super.isScanning();
    }

    /**
     * 连接打印机是否成功
     */
    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    /**
     * 是否正在连接打印机
     */
    @Override
    public boolean isConnecting() {
        return super.isConnecting();
    }

    /**
     * 串口是否正在引用
     */
    @Override
    public boolean isSerialWorking() {
        return super.isSerialWorking();
    }

    /**
     * 是否正在打印
     */
    @Override
    public boolean isPrinting() {
        return super.isPrinting();
    }

    /**
     * 当前已经打印的份数
     *
     * @return 打印的张数
     */
    @Override
    public int getCurrPrintNum() {
        return super.getCurrPrintNum();
    }

    /**
     * 当前打印机是否为RFID打印机
     */
    @Override
    public boolean isRFIDPrinter() {
        return super.isRFIDPrinter();
    }

    /**
     * 判断当前是否处于固件更新过程中
     */
    @Override
    public boolean isUpdatingFirmware() {
        return super.isUpdatingFirmware();
    }

    /**
     * 立即检查打印机状态并获取结果（该方法会等待一定时间）
     *
     * @param operateCheckStatusList 要检查的状态列表
     * @return 各状态类型对应的状态值
     */
    @Override
    public HashMap<OperateCheckStatus, Object> doOperateCheckPrinter(List<OperateCheckStatus> operateCheckStatusList) {
        // This blocking overload returns the map itself, while the overload below delivers the
        // same map type through IPrinterCheckStatusInterface instead of returning it.
        return super.doOperateCheckPrinter(operateCheckStatusList);
    }

    /**
     * 检查打印机状态，结果通过回调返回
     *
     * @param operateCheckStatusList                检查的打印机状态列表（类型）
     * @param iPrinterStatusCheckInterface 检查完之后的回调
     */
    @Override
    public void doOperateCheckPrinter(List<OperateCheckStatus> operateCheckStatusList, IPrinterCheckStatusInterface iPrinterStatusCheckInterface) {
        super.doOperateCheckPrinter(operateCheckStatusList, iPrinterStatusCheckInterface);
    }

    /**
     * 立即检查打印机固件信息并获取结果
     *
     * @return 固件信息列表
     */
    @Override
    public List<String> doOperateCheckPrinterFirmware() {
        return super.doOperateCheckPrinterFirmware();
    }

    /**
     * 显示语言模式
     * 0：默认
     * 1：简体中文
     * 2：繁体中文
     * 3：英文
     * 4：日文
     */
    @Override
    public LanguageType getShowLanguageType() {
        // The numbers listed match LanguageType.getValue; for example, English gives 3 and Default
        // gives 0.
        return super.getShowLanguageType();
    }

    /**
     * 显示语言模式
     * 0：默认
     * 1：简体中文
     * 2：繁体中文
     * 3：英文
     * 4：日文
     */
    @Override
    public void setShowLanguageType(LanguageType showLanguageType) {
        super.setShowLanguageType(showLanguageType);
    }

    /**
     * 设置标签打印内容回调
     */
    @Override
    public void setIPrinterSetLabelParamInterface(IPrinterSetLabelParamInterface iPrinterSetLabelParamInterface) {
        super.setIPrinterSetLabelParamInterface(iPrinterSetLabelParamInterface);
    }

    /**
     * 设置打印机操作回调
     */
    @Override
    public void setIPrinterOperationInterface(IPrinterOperationInterface iPrinterOperationInterface) {
        super.setIPrinterOperationInterface(iPrinterOperationInterface);
    }

    /**
     * 设置打印机自动暂停回调
     */
    @Override
    public void setIPrinterAutoPauseInterface(IPrinterAutoPauseInterface iPrinterAutoPauseInterface) {
        super.setIPrinterAutoPauseInterface(iPrinterAutoPauseInterface);
    }

    /**
     * 设置打印机连接回调
     */
    @Override
    public void setIPrinterConnectionInterface(IPrinterConnectionInterface iPrinterConnectionInterface) {
        super.setIPrinterConnectionInterface(iPrinterConnectionInterface);
    }

    /**
     * 设置自动查看打印机状态回调
     */
    @Override
    public void setIPrinterCheckStatusInterface(IPrinterAutoCheckStatusInterface iPrinterStatusCheckInterface) {
        super.setIPrinterCheckStatusInterface(iPrinterStatusCheckInterface);
    }

    /**
     * 通过代码使用wewin打印机操作类型
     */
    public enum OperatePrinterType {
        /**
         * These constants are the values accepted as the opt argument of doOperatePrinterCommand.
         */
        operateIntoPaper,//进纸
        operateBackPaper,//退纸
        operateDarkness,//设置打印机浓度
        operateShakeHand,//握手
        operateCheck,//检查打印机状态
        operatePrinterName,//打印机名称
        operatePrinterCharge,//打印机充电
        operateCheckCuttingPaperType,//检查打印机切刀类型
        operateTearPaper,//撕纸
        operateManualCuttingPaper,//手动切纸模式
        operateAutoCuttingPaper,//自动切纸模式
        operateSendModelId,//下发型号代码
        operatePrinterFirmware,//查看打印机固件信息
    }

    /**
     * 检查打印机状态类型
     */
    public enum OperateCheckStatus {
        /**
         * These constants key the maps returned by doOperateCheckPrinter and passed to
         * OnPrinterCheckStatusEvent and OnPrinterAutoCheckStatusEvent; the map values are typed
         * Object, so a reader must cast each value according to its key.
         */
        printerStatus,//打印机状态
        electricityPercent,//打印机电量百分比
        printerBlackness,//打印机浓度
        labelThickness,//标签厚度
        printerShearMode,//切刀模式
        isCharging,//是否正在充电
        labelRemainingCount,//打印机标签剩余张数
        labelTotalCount,//打印机标签总张数
        labelRemainingLength,//打印机标签剩余长度
        labelTotalLength,//打印机标签总长度
        labelHeight,//打印机标签高度
        labelTypeNumber,//打印机标签类型
        ribbonNumber,//打印机碳带尺寸
        printSpeed,//打印机打印速度
        hasCutter,//打印机是否有切刀
        hasBluetooth,//打印机是否有蓝牙
        hasWifi,//打印机是否有Wifi
        hasRfid,//打印机是否有RFID
        hasM2M,//打印机是否有M2M
        printerHorizontalDpi,//打印机DPI(横向)
        printerVerticalDpi,//打印机DPI(纵向)
        printerType,//打印机类型
    }

    /**
     * 日期类型
     */
    public enum DateType {
        /**
         * Passed as the type argument of doOperatePrinterSetDate.
         */
        Hours_24,//24小时格式
        Hours_12//12小时格式
    }

    /**
     * 打印机连接回调接口（连接变化、断开原因、获取dpi）
     */
    public interface IPrinterConnectionInterface {
        public void OnPrinterConnectionChangeListener(boolean isPrinterOpenNow, Object printerNameObject);

        /**
         * Both resolutions arrive together in a single byte array rather than as PrinterDPI
         * values.
         */
        public void OnPrinterGetDPIListener(byte[] horizontalAndVertiaclDpi);

        /**
         * Receives one of the PrinterDisconnectReason constants declared below.
         */
        public void OnPrinterDisconnectChangeListener(PrinterDisconnectReason printerDisconnectReason);
    }

    public enum PrinterDisconnectReason {
        /**
         * 断电关机
         */
        power_off,
        /**
         * 打印机被占用
         */
        occupied,
        /**
         * 其他原因
         */
        others,
    }

    /**
     * 设置打印机日期时回调接口
     */
    public interface IPrinterSetDateInterface {
        /**
         * Success carries an int code, while the failure callback carries no detail.
         */
        public void OnPrinterSetDateSuccessEvent(int code);

        public void OnPrinterSetDateFailedEvent();
    }

    /**
     * 固件升级进度更新操作状态
     */
    public enum UpdateFirmwareStatus {
        /**
         * Delivered through OnPrinterUpdateFirmwareFailedEvent; success has its own callback, so
         * none of these constants means success.
         */
        Failed,//升级失败
        SwitchModeFailed,//切换固件升级模式失败
        DisConnected,//升级过程中断开连接
        ReConnectFailed,//重新连接打印机失败
        NoResponse,//下发升级命令没有响应
        FileNameError,//固件文件名错误
        FileError,//固件数据错误
        PrinterError,//打印机错误
    }

    /**
     * 升级固件接口
     */
    public interface IPrinterUpdateFirmwareInterface {
        /**
         * Progress arrives as a done count against a total, both long; a percentage is doNum * 100
         * / totalNum, so 512 of 2048 gives 25, and a zero totalNum would cause a division by zero.
         */
        public void OnPrinterUpdateFirmwareProgressEvent(long totalNum, long doNum);

        public void OnPrinterUpdateFirmwareSuccessEvent();

        public void OnPrinterUpdateFirmwareFailedEvent(UpdateFirmwareStatus failedStatus);
    }

    /**
     * 检查打印机状态接口
     */
    public interface IPrinterCheckStatusInterface {
        /**
         * Receives the same map type that the blocking doOperateCheckPrinter returns.
         */
        public void OnPrinterCheckStatusEvent(HashMap<OperateCheckStatus, Object> checkStatusValueList);
    }

    /**
     * 设置打印机参数接口
     */
    public interface IPrinterSetLabelParamInterface {
        public void SetLabelParamThread(ixvodorPrinterLabelParamHelper labelParam, int labelIndex);
    }

    //打印机分辨率
    public enum PrinterDPI {
        /**
         * Ordinal order does not follow resolution: DPI_203 has ordinal 4 while DPI_300 has
         * ordinal 2, so compare by constant rather than by ordinal. ixvodorPrinterLabelParamHelper
         * uses DPI_203 as its default on both axes.
         */
        DPI_203_FontArea,
        DPI_300_FontArea,
        DPI_300,
        DPI_600,
        DPI_203,
        DPI_180,
        DPI_288,
    }

    /**
     * 打印成功、失败、结束回调接口
     */
    public interface IPrinterOperationInterface {
        public void OnPrinterOperateSuccessEvent(int currentPrinterNum);

        /**
         * Reports the failure as an int type, the print count reached so far, and a message
         * string.
         */
        public void OnPrinterOperateFailedEvent(int failedType, int currentPrinterNum, String onPrinterFailedMessage);

        public void OnPrinterOperateOverEvent();
    }

    /**
     * 打印机自动暂停、恢复回调接口
     */
    public interface IPrinterAutoPauseInterface {
        /**
         * Temperatures arrive as plain ints, alongside an error message string.
         */
        public void OnPrinterPausedEvent(int temperatureNow, int temperatureLeastRun, String printerPausedError);

        public void OnPrinterRestoredEvent();
    }

    /**
     * 打印机自动检测回调接口
     */
    public interface IPrinterAutoCheckStatusInterface {
        /**
         * Receives the same map type that doOperateCheckPrinter produces, keyed by
         * OperateCheckStatus.
         */
        public void OnPrinterAutoCheckStatusEvent(HashMap<OperateCheckStatus, Object> currPrinterStatus);
    }

    /**
     * 标签间隙类型
     */
    public enum LableClearanceType {
        /**
         * 透光
         */
        translucent,
        /**
         * 黑标
         */
        blackmark,
        /**
         * DDF
         */
        ddf,
        /**
         * 无
         */
        none,
    }

    /**
     * 标签保存类型
     */
    public enum SaveLabelType {
        /**
         * Each constant carries an explicit number read through getValue; here it equals the
         * ordinal, but reordering the constants would change the ordinal and not getValue.
         */
        none(0),
        answer_label(1),
        today_label(2);

        private final int type;

        SaveLabelType(int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }

    }

    /**
     * 显示语言模式
     */
    public enum LanguageType {
        /**
         * 默认
         */
        Default(0),
        /**
         * 简体中文
         */
        Chinese_Simplified(1),
        /**
         * 繁体中文
         */
        Chinese_Traditional(2),
        /**
         * 英文
         */
        English(3),
        /**
         * 日语
         */
        Japanese(4),
        /**
         * The lone semicolon ends the constant list, which Java requires before the field and
         * constructor that follow.
         */
        ;

        private final int value;

        LanguageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * RFID存储区域类型
     */
    public enum RFIDStorageLocation {
        /**
         * ixvodorPrinterLabelParamHelper starts with epc unless setRFIDStorageLocation changes it.
         */
        reserved,// 保留数据
        epc,// EPC数据
        tid,// TID数据
        user,// 用户数据
    }

    /**
     * RFID存储区域数据类型
     */
    public enum RFIDStorageByteType {
        /**
         * single_byte is the default in ixvodorPrinterLabelParamHelper.
         */
        single_byte, // 单字节数据
        double_byte,  //双字节数据
    }

    /**
     * 打印机类型的枚举
     */
    public enum ixvodorPrinterOperatePrinterType {
        /**
         * Passed as oppt to doOpenConnection and read back through getOperatePrinterType.
         */
        none,// 空
        bluetooth,// 蓝牙
        bluetooth_ble,// 蓝牙BLE
        wifi,// WIFI
        serialport,// 串口
    }
}
