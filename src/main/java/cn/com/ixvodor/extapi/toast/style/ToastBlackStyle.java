/*
 * Supplies fixed ARGB colour ints for the background and text of a black toast theme.
 */
package cn.com.ixvodor.extapi.toast.style;

/**
 * desc   : Toast 样式（黑色主题）
 */
public class ToastBlackStyle {

    public int getBackgroundColor() {
        return 0x88000000;
    }

    public int getTextColor() {
        return 0xEEFFFFFF;
    }
}
