/*
 * Records up to one minute of microphone audio into a fixed MP3 file, uploads it, and hands its
 * address back to the caller as the activity result. A Timer ticks once a second on its own thread
 * and only posts a message code to the handler. The handler runs on the main thread and drives a
 * three-second countdown, then the recording clock with a volume image, then the stop. Either the
 * sixtieth second or the confirm button stops the timer and recorder and calls loadToken, whose
 * callback passes a token to uploadVoice. A successful upload sets RESULT_OK with a "voiceUrl"
 * extra and finishes.
 */
package com.example.gw.print.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.czt.mp3recorder.MP3Recorder;
import com.example.gw.print.R;
import com.example.gw.print.common.base.BaseActivity;
import com.example.gw.print.common.base.BaseRequestor;
import com.example.gw.print.common.http.CommnAction;
import com.example.gw.print.common.utils.AppUtil;
import com.example.gw.print.task.Task_LoadToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VoiceRecordActivity extends BaseActivity implements View.OnClickListener {

    TextView tvTitle1;
    TextView tvTitle2;
    ImageView ivVoice;
    ImageButton ibCancle;
    ImageButton ibConfirm;

    /**
     * Writes to the myvoice.mp3 file that onCreate recreates empty; uploadVoice later reads the
     * same path.
     */
    private MP3Recorder mRecorder;
    private Timer timer;
    private TimerTask task;
    private String imgUrl;
    private String voiceUrl;
    /**
     * Countdown ticks handled so far; once it reaches 3, the timer task switches from countdown
     * messages to recording messages.
     */
    private int count;
    /**
     * Seconds recorded, raised once per recording tick; the timer task sends the stop message once
     * it reaches 60.
     */
    private int time;
    private int volume;

    /**
     * Created on the thread that builds the activity, so messages posted from the timer thread are
     * handled on that thread and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Shows 3, 2, then 1 as count goes 0, 1, 2.
                    tvTitle2.setText((3 - count) + "秒后开始录音");
                    count++;
                    // On the third tick count becomes 3, so recording starts right after the "1"
                    // is shown, and later ticks no longer send code 1.
                    if (count > 2) {
                        try {
                            mRecorder.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the recorder cannot start, the timer is stopped before finishing
                            // so no further ticks reach the handler; the toast asks the user to
                            // enable the recording permission.
                            timer.cancel();
                            task.cancel();
                            Toast.makeText(VoiceRecordActivity.this,"请打开录音权限",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    break;
                case 2:
                    time++;
                    tvTitle1.setText("开始录音");
                    // Pads to two digits, so the fifth second shows 00:05.
                    tvTitle2.setText("00:" + String.format("%02d",time));

                    volume = mRecorder.getVolume();
                    // Confirm becomes enabled from the fourth recorded second, so a clip must pass
                    // three seconds before it can be sent.
                    if (time > 3) {
                        ibConfirm.setEnabled(true);
                    }

                    // Picks one of four images by volume: below 500, 500 to 999, 1000 to 1499, and
                    // 1500 or more; a reading of 1200 shows voice3.
                    if (volume < 500) {
                        Glide.with(getActivity())
                                .load(R.drawable.voice1)
                                .dontAnimate()
                                .into(ivVoice);
                    } else if (volume >= 500 && volume < 1000) {
                        Glide.with(getActivity())
                                .load(R.drawable.voice2)
                                .dontAnimate()
                                .into(ivVoice);
                    } else if (volume >= 1000 && volume < 1500) {
                        Glide.with(getActivity())
                                .load(R.drawable.voice3)
                                .dontAnimate()
                                .into(ivVoice);
                    } else {
                        Glide.with(getActivity())
                                .load(R.drawable.voice4)
                                .dontAnimate()
                                .into(ivVoice);
                    }
                    break;
                // Same steps as the confirm button: stop ticking, finish the MP3, then fetch an
                // upload token.
                case 3:
                    timer.cancel();
                    task.cancel();
                    mRecorder.stop();
                    loadToken();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.voice_record_activity);
        tvTitle1 = (TextView) findViewById(R.id.tvTitle1);
        tvTitle2 = (TextView) findViewById(R.id.tvTitle2);
        ivVoice = (ImageView) findViewById(R.id.ivVoice);
        ibCancle = (ImageButton) findViewById(R.id.ibCancle);
        ibConfirm = (ImageButton) findViewById(R.id.ibConfirm);
        getNbBar().hide();

        // Deleting and recreating the file makes each visit record into an empty file rather than
        // onto an earlier clip; a failure to create it is only logged.
        File voiceFile = new File(AppUtil.getStoragePath() + "/myvoice.mp3");
        if (voiceFile.exists()){
            voiceFile.delete();
        }
        try {
            voiceFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRecorder = new MP3Recorder(voiceFile);

        initUI();
        voiceTime();
    }

    private void initUI() {

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = (int) (display.getHeight() * 0.6); //设置对话框高度为屏幕高度的60%
        params.width = (int) (display.getWidth() * 0.8); //设置对话框宽度为屏幕宽度的80%
        params.alpha = 1; //设置对话框的透明度，1为完全不透明，0为完全透明
        params.dimAmount = 0.8f;    //设置对话框的背景暗度

        getWindow().setAttributes(params);
        ibCancle.setOnClickListener(this);
        ibConfirm.setOnClickListener(this);
        // Stays disabled until the handler's recording clock passes three seconds.
        ibConfirm.setEnabled(false);
    }

    /**
     * Each tick picks its message code from count and time: below 3 it counts down, then it
     * records until time reaches 60, then it stops.
     */
    private void voiceTime() {
        timer = new Timer();
        task = new TimerTask() {//创建一个新的计时器任务。
            @Override
            public void run() {
                Message message = new Message();
                if (count < 3) {
                    message.what = 1;
                } else {
                    if (time < 60) {
                        message.what = 2;
                    } else {
                        message.what = 3;
                    }
                }
                handler.sendMessage(message);
            }
        };
        timer.schedule(task, 0, 1000);//立即执行，之后每1000毫秒执行一次。
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key down returns false before super.onKeyDown, so the superclass back handling does
        // not run; other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //拦截back键
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before pending messages are removed and the handler is cleared,
        // so scheduled ticks stop posting first.
        if (null != timer) {
            timer.cancel();
        }
        if (null != task) {
            task.cancel();
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        mRecorder.stop();
    }

    @Override
    public void onClick(View v) {
        if (v == ibCancle) {
            finish();
        } else if (v == ibConfirm) {
            // Stopping the recorder before loadToken finishes writing the file that uploadVoice
            // sends.
            timer.cancel();
            task.cancel();
            mRecorder.stop();
            loadToken();
        }
    }

    /**
     * Requests an upload token of type "round". Only when CommnAction.CheckY accepts the response
     * does it read data.url into imgUrl and pass data.token to uploadVoice.
     */
    private void loadToken() {
        Task_LoadToken task = new Task_LoadToken();
        task.type = "round";
        task.refreshHandler = new BaseRequestor.RefreshHandler() {
            @Override
            public void refresh(Object data) {
                if (CommnAction.CheckY(data, VoiceRecordActivity.this)) {
                    JsonObject responseObj = new JsonParser().parse(data.toString()).getAsJsonObject();
                    JsonObject retData = responseObj.get("data").getAsJsonObject();
                    imgUrl = retData.get("url").getAsString();
                    String token = retData.get("token").getAsString();
                    uploadVoice(token);
                }
            }
        };
        task.start();
    }

    private void uploadVoice(String token) {
        showLoading();
        UploadManager uploadManager = new UploadManager();
        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMddHHmmssSSS");//取时间用于文件名称
        String timestamp = sdf3.format(new Date());
        // The key is voice_, then a 17-digit millisecond timestamp, an underscore, a random number
        // from 0 to 1000, and .mp3.
        String fileName = "voice_" + timestamp + "_" + Math.round(Math.random() * 1000) + ".mp3";
        uploadManager.put(AppUtil.getStoragePath() + "/myvoice.mp3" , fileName, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String k, ResponseInfo info, JSONObject response) {
                        hideLoading();
                        // On failure only the loading view is hidden; the activity stays open with
                        // no result set.
                        if (info.isOK()) {
                            // Joins the base url from the token response and the key reported by
                            // the upload, with a slash between them.
                            voiceUrl = imgUrl + "/" + k;
                            Intent intent = new Intent();
                            intent.putExtra("voiceUrl",voiceUrl);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    }
                }, null);
    }
}
