/*
 * Holds one course's title, file name and size together with its download progress, a fraction
 * that GetNormalizedProgress scales for a progress bar.
 */
package se.zalvetix.protracer;

/**
 * Class for storing course name together with the download progress to UI.
 *
 */
public class CourseInfo {
    private float progress;
    private String title;
    private String filename;
    private int size;

    public CourseInfo(float progress, String title, String filename, int size) {
        this.progress = progress;
        this.title = title;
        this.filename = filename;
        this.size = size;
    }

    /**
     * Scales progress by maxValue, truncates it and clamps it to 0..maxValue. For example, 0.456
     * with 100 gives 45, 1.5 gives 100 and -0.2 gives 0.
     */
    public int GetNormalizedProgress(int maxValue) {
        return Math.max(0, Math.min(maxValue, (int) (progress * maxValue)));
    }

    public void SetProgress(float progress) {
        this.progress = progress;
    }

    public String GetTitle() {
        return title;
    }

    public String GetFilename() {
        return filename;
    }

    public int GetSize() {
        return size;
    }
}
