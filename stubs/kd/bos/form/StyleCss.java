// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "width=" + width + " height=" + height;
    }
}
