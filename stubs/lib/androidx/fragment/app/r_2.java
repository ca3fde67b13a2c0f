// Stand-in for androidx.fragment.app.Fragment (shrunk name r_2).
package androidx.fragment.app;

public class r_2 {
}
