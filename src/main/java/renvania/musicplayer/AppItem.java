/*
 * An immutable entry for one app. The constructor sets the icon resource id, the label and the
 * package name, and they are only read through the getters afterward.
 */
package renvania.musicplayer;

/**
 * One app of the About screen's grid: its icon, its name and its store package.
 */
public class AppItem {
    private int iconRes;
    private String label, packageName;

    public AppItem(int iconRes, String label, String packageName) {
        this.iconRes = iconRes;
        this.label = label;
        this.packageName = packageName;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }
}
