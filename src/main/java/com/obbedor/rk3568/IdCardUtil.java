/*
 * Reads identity cards through a USB reader SDK and hands the card number to a RecognizeListener.
 * connect creates a main-thread Handler and the driver. A successful init, or message code 1, sets
 * m_Con and calls autoRead, which starts a polling thread that runs while m_Auto is true. That
 * thread authenticates and reads in a loop, posting codes to the handler. On code 10 the handler
 * picks a number by certificate type, stops polling and notifies the listener. disconnect stops
 * the loop, waits, then releases the driver.
 */
package com.obbedor.rk3568;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.example.base.util.Global;
import com.peltavel.usb.sdk.HkIDCardInfo;
import com.peltavel.usb.sdk.HkOtgApi;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

public class IdCardUtil {
    private static IdCardUtil instance;

    public static synchronized IdCardUtil getInstance() {
        if (instance == null) {
            instance = new IdCardUtil();
        }
        return instance;
    }


    boolean m_Con = false;// 连接状态
    /**
     * Volatile because the polling thread reads it while the main thread clears it.
     */
    volatile boolean m_Auto = false;// 自动读取ID信息线程状态

    HkOtgApi api = null; // 驱动对象
    /**
     * Built once on the first connect and reused; codes handled are 1, -99, -10 and 10.
     */
    Handler messageHandler; // 消息循环

    RecognizeListener listener;

    public interface RecognizeListener{
        void onSuccess(String idCard);
    }



    public boolean connect() {
        if (messageHandler == null) {
            messageHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    // Code 1 is handled like a successful init: mark connected and start polling.
                    if (msg.what == 1) {
                        m_Con = true;
                        autoRead(null);// 尝试开始读二代证
                    }

                    if (msg.what == -99) { // 连接失败
                        TSPLUtil.show( "连接失败");
                    }

                    if (msg.what == -10) {
                        TSPLUtil.show( "认证失败,重新读取...");
                    }

                    // 自动读卡返回的身份证
                    if (msg.what == 10) {
                        // A card result that arrives after polling stopped is dropped.
                        if (m_Auto == false) return;

                        String idcard = "";
                        HkIDCardInfo idCardInfo = (HkIDCardInfo) msg.obj;// 获取数据结构
                        // A blank type and "I" both use getIDCard, and "J" uses getPassCheckID.
                        // Any other type leaves idcard empty, so polling continues.
                        if (Objects.equals(idCardInfo.getcertType(), " ")) {
                            try {
                                byte temp[] = idCardInfo.getPeopleName().getBytes("UTF-8");
                                idCardInfo.getPeopleName().getBytes();
                                byte td = temp[1];
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            idcard= idCardInfo.getIDCard();

                        } else if (Objects.equals(idCardInfo.getcertType(), "J")) {
                            idcard= idCardInfo.getPassCheckID();
                        } else if (Objects.equals(idCardInfo.getcertType(), "I")) {
                            idcard= idCardInfo.getIDCard();
                        }

                        // Polling stops before the listener runs, so one autoRead session delivers
                        // at most one number.
                        if(!TextUtils.isEmpty(idcard)){
                            m_Auto = false;
                            if(listener!=null){
                                listener.onSuccess(idcard);
                            }
                        }

                    }
                }
            };
        }

        // 连接驱动
        api = new HkOtgApi(messageHandler, Global.getAppContext());

        // Only a return of 1 counts as connected; the driver object is kept either way.
        if (api.init() == 1) {// 连接成功函数
            m_Con = true;// 连接成功
            autoRead(null);// 尝试开始读二代证
        } else m_Con = false;
        return m_Con;// 如果连接失败,直接返回
    }


    /**
     * Reconnect budget used by autoRead when not connected. With 2, the first unconnected call
     * drops it to 1 and tries connect. The next one drops it to 0, shows the failure toast and
     * returns. It is never reset, so later calls go to -1, -2 and try connect again.
     */
    int count = 2;
    // 开始自动读取ID信息，检测连接
    public void autoRead(RecognizeListener listener) {


        // connect calls this with null, which keeps the listener given by an earlier caller.
        if (listener != null) {
            this.listener = listener;
        }

        if (m_Con == false) {
            count--;
            if(count==0){
                TSPLUtil.show( "连接失败");
                return;
            }
            connect(); // 连接
            return;
        }
        // Calling while polling acts as a toggle: it stops the running thread instead of starting
        // a second one.
        if (m_Auto) {// 自动读卡时停止
            m_Auto = false;
            return;
        }
        m_Auto = true;
        // CPUThread is used only as a Runnable here; its loop runs on the new Thread.
        new Thread(new CPUThread()).start();// 启动线程
    }

    public class CPUThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (m_Auto) {
                // An authentication result other than 1 posts code -10 and skips the read for this
                // pass.
                if (api.NotAuthenticate(200, 200) != 1) {
                    Message message = Message.obtain();
                    message.what = -10;
                    messageHandler.sendMessage(message);
                } else {
                    // 读取文字信息
                    HkIDCardInfo idCardInfo = new HkIDCardInfo();
                    int ret = api.ReadCard(idCardInfo, 200, 1300);
                    if (ret == 1) {
                        Message message = Message.obtain();
                        message.obj = idCardInfo;
                        message.what = 10;
                        messageHandler.sendMessage(message);
                    }
                }
                // Every pass also posts -10 and sleeps 300 ms twice, so each pass takes at least
                // 600 ms plus SDK time.
                SystemClock.sleep(300);
                Message message = Message.obtain();
                message.what = -10;
                messageHandler.sendMessage(message);
                SystemClock.sleep(300);
            }
        }
    }


    // 断开链接
    public void disconnect() {
        if (m_Con == false) return;
        if (m_Auto) {
            m_Auto = false;
            // Waits 1500 ms so the polling thread can see m_Auto false and leave its loop before
            // unInit releases the driver; this blocks the calling thread.
            SystemClock.sleep(1500);
        }
        if (api != null) {
            api.unInit();
            api = null;

        }
        m_Con = false;
    }

}
