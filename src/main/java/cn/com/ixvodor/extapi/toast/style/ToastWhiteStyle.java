/*
 * Supplies a white-theme toast style by overriding only the background and text colours of the
 * black style it extends.
 */
package cn.com.ixvodor.extapi.toast.style;

/**
 * desc   : Toast 样式（白色主题）
 */
public class ToastWhiteStyle extends ToastBlackStyle {

    @Override
    public int getBackgroundColor() {
        return 0xffeaeaea;
    }

    @Override
    public int getTextColor() {
        return 0xbb000000;
    }
}
