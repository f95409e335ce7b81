/*
 * Holds a course title fixed at construction and a download flag that SetDownload can change
 * later.
 */
package se.zalvetix.protracer;

public class NewCourseInfo
{
    public NewCourseInfo(String t, boolean d)
    {
        title = t;
        download = d;
    }

    public boolean Download()
    {
        return download;
    }

    public void SetDownload(boolean v)
    {
        download = v;
    }

    public String GetTitle()
    {
        return title;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private String title;

    private boolean download;
}
