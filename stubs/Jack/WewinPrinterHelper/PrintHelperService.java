/*
 * Stand-in for the H50 terminal's print-helper app (Jack.WewinPrinterHelper), which PrinterH50
 * binds to with action com.ixvodor.server.Printer. It is a plain Service: each bind intent carries
 * the job (int extras modelWidth, modelHeight, printCount, ddfGap and printHashtable, a list of
 * pages each mapping "image" to [{left, top, rotate, img: PNG bytes}]); it decodes every image and
 * its one IService binder reports what it received, or why it could not print.
 */
package Jack.WewinPrinterHelper;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class PrintHelperService extends Service {

    private volatile String report;

    private final IService.Stub binder = new IService.Stub() {
        @Override
        public String callMethodInService() {
            return report;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        report = print(intent);
        return binder;
    }

    private static String print(Intent intent) {
        Object pages = intent.getSerializableExtra("printHashtable");
        if (!(pages instanceof List)) {
            return "未收到打印内容";
        }
        int images = 0;
        List<?> pageList = (List<?>) pages;
        for (int p = 0; p < pageList.size(); p++) {
            Object list = ((Map<?, ?>) pageList.get(p)).get("image");
            if (!(list instanceof List)) {
                return "第" + (p + 1) + "页没有图片";
            }
            for (Object image : (List<?>) list) {
                Object png = ((Map<?, ?>) image).get("img");
                Bitmap bitmap = png instanceof byte[] ? BitmapFactory.decodeByteArray((byte[]) png, 0, ((byte[]) png).length) : null;
                if (bitmap == null) {
                    return "第" + (p + 1) + "页图片无法解码";
                }
                images++;
            }
        }
        return "打印完成：" + pageList.size() + "页，" + images + "张图片，" + intent.getIntExtra("printCount", 0) + "份，标签"
                + intent.getIntExtra("modelWidth", 0) + "x" + intent.getIntExtra("modelHeight", 0);
    }
}
